package androidx.compose.animation.animation.anchor;

public class R {}
