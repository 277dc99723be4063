package androidx.compose.runtime.runtime.anchor;

public class R {}
