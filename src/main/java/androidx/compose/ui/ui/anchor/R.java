package androidx.compose.ui.ui.anchor;

public class R {}
