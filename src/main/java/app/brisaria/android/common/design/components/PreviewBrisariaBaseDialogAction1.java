/*
 * An action that does nothing, exposed as one shared INSTANCE created at class load, so every
 * caller receives the same object.
 */
package app.brisaria.android.common.design.components;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * No-op action used by the base dialog preview.
 */
final class PreviewBrisariaBaseDialogAction1 extends Lambda implements Function0 {
    public static final PreviewBrisariaBaseDialogAction1 INSTANCE = new PreviewBrisariaBaseDialogAction1();

    PreviewBrisariaBaseDialogAction1() {
        super(0);
    }

    @Override
    public Object invoke() {
        // Runs the empty body, then returns Unit as Function0 requires.
        invokeAction();
        return Unit.INSTANCE;
    }

    public final void invokeAction() {
    }
}
