/*
 * A zero-argument action with an empty body, reachable only through its one INSTANCE created at
 * class load, so all uses share it.
 */
package app.brisaria.android.common.design.components;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * No-op action used by the hero icon dialog preview.
 */
final class PreviewBrisariaHeroIconDialogAction1 extends Lambda implements Function0 {
    public static final PreviewBrisariaHeroIconDialogAction1 INSTANCE = new PreviewBrisariaHeroIconDialogAction1();

    PreviewBrisariaHeroIconDialogAction1() {
        super(0);
    }

    @Override
    public Object invoke() {
        // Invokes the empty body, then returns Unit to meet the Function0 contract.
        invokeAction();
        return Unit.INSTANCE;
    }

    public final void invokeAction() {
    }
}
