package androidx.slidingpanelayout;

public class R {
}
