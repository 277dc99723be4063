package androidx.compose.ui.ui.tooling.anchor;

public class R {}
