package androidx.compose.animation.animation.core.anchor;

public class R {}
