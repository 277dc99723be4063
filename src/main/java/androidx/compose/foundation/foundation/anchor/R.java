package androidx.compose.foundation.foundation.anchor;

public class R {}
