package androidx.compose.material.material.icons.core.anchor;

public class R {}
