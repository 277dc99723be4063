package androidx.lifecycle.lifecycle.runtime.compose.anchor;

public class R {
}
