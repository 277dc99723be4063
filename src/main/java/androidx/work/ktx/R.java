package androidx.work.ktx;

public class R {
}
