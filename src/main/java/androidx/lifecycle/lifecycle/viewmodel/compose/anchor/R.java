package androidx.lifecycle.lifecycle.viewmodel.compose.anchor;

public class R {
}
