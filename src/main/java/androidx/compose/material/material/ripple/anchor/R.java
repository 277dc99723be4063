package androidx.compose.material.material.ripple.anchor;

public class R {}
