package androidx.compose.ui.ui.unit.anchor;

public class R {}
