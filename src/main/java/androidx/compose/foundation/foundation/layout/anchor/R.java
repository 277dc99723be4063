package androidx.compose.foundation.foundation.layout.anchor;

public class R {}
