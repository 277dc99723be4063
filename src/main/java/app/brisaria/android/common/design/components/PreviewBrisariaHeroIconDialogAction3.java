/*
 * A no-op zero-argument action; one INSTANCE is created at class load, and every reference uses
 * that same object.
 */
package app.brisaria.android.common.design.components;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * No-op action used by the hero icon dialog preview.
 */
final class PreviewBrisariaHeroIconDialogAction3 extends Lambda implements Function0 {
    public static final PreviewBrisariaHeroIconDialogAction3 INSTANCE = new PreviewBrisariaHeroIconDialogAction3();

    PreviewBrisariaHeroIconDialogAction3() {
        super(0);
    }

    @Override
    public Object invoke() {
        // Delegates to the empty body and returns Unit for the Function0 contract.
        invokeAction();
        return Unit.INSTANCE;
    }

    public final void invokeAction() {
    }
}
