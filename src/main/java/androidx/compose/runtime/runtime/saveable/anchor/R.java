package androidx.compose.runtime.runtime.saveable.anchor;

public class R {}
