package androidx.constraintlayout.constraintlayout.compose.anchor;

public class R {}
