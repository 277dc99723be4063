package androidx.navigation.fragment.ktx;

public class R {
}
