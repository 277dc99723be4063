/*
 * An action that performs nothing; its single shared INSTANCE is constructed when the class loads
 * and reused wherever it is referenced.
 */
package app.brisaria.android.common.design.components;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * No-op action used by the hero icon dialog preview.
 */
final class PreviewBrisariaHeroIconDialogAction2 extends Lambda implements Function0 {
    public static final PreviewBrisariaHeroIconDialogAction2 INSTANCE = new PreviewBrisariaHeroIconDialogAction2();

    PreviewBrisariaHeroIconDialogAction2() {
        super(0);
    }

    @Override
    public Object invoke() {
        // Calls the empty body and returns Unit, which Function0 requires.
        invokeAction();
        return Unit.INSTANCE;
    }

    public final void invokeAction() {
    }
}
