package androidx.compose.ui.ui.geometry.anchor;

public class R {}
