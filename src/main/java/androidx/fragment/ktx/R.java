package androidx.fragment.ktx;

public class R {
}
