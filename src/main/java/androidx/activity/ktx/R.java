package androidx.activity.ktx;

public class R {}
