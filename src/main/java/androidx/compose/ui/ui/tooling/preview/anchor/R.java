package androidx.compose.ui.ui.tooling.preview.anchor;

public class R {}
