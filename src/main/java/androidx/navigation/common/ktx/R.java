package androidx.navigation.common.ktx;

public class R {
}
