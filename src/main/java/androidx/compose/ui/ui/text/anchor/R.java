package androidx.compose.ui.ui.text.anchor;

public class R {}
