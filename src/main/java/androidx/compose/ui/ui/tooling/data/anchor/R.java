package androidx.compose.ui.ui.tooling.data.anchor;

public class R {}
