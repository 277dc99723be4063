package androidx.compose.material3.material3.anchor;

public class R {}
