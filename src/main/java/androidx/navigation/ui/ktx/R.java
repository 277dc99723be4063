package androidx.navigation.ui.ktx;

public class R {
}
