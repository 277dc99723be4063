package androidx.compose.ui.ui.util.anchor;

public class R {}
