package androidx.compose.ui.ui.graphics.anchor;

public class R {}
