package androidx.navigation.ktx;

public class R {
}
