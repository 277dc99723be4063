package androidx.lifecycle.runtime.compose;

public class R {
}
