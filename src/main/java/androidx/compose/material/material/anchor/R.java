package androidx.compose.material.material.anchor;

public class R {}
