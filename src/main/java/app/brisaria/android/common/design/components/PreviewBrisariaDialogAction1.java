/*
 * An empty zero-argument action; the single INSTANCE is created once when the class loads and
 * shared by every caller.
 */
package app.brisaria.android.common.design.components;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * No-op action used by the dialog preview.
 */
final class PreviewBrisariaDialogAction1 extends Lambda implements Function0 {
    public static final PreviewBrisariaDialogAction1 INSTANCE = new PreviewBrisariaDialogAction1();

    PreviewBrisariaDialogAction1() {
        super(0);
    }

    @Override
    public Object invoke() {
        // Runs the empty body and returns Unit, as Function0 expects.
        invokeAction();
        return Unit.INSTANCE;
    }

    public final void invokeAction() {
    }
}
