/*
 * A no-argument action whose body is empty, held in one INSTANCE created at class load and reused
 * by all callers.
 */
package app.brisaria.android.common.design.components;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * No-op action used by the base dialog preview.
 */
final class PreviewBrisariaBaseDialogAction3 extends Lambda implements Function0 {
    public static final PreviewBrisariaBaseDialogAction3 INSTANCE = new PreviewBrisariaBaseDialogAction3();

    PreviewBrisariaBaseDialogAction3() {
        super(0);
    }

    @Override
    public Object invoke() {
        // Delegates to the empty body, then returns Unit for the Function0 contract.
        invokeAction();
        return Unit.INSTANCE;
    }

    public final void invokeAction() {
    }
}
