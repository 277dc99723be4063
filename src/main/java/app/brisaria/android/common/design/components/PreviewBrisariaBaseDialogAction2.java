/*
 * A do-nothing action shared through a single INSTANCE built when the class loads; every reference
 * points at that one object.
 */
package app.brisaria.android.common.design.components;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * No-op action used by the base dialog preview.
 */
final class PreviewBrisariaBaseDialogAction2 extends Lambda implements Function0 {
    public static final PreviewBrisariaBaseDialogAction2 INSTANCE = new PreviewBrisariaBaseDialogAction2();

    PreviewBrisariaBaseDialogAction2() {
        super(0);
    }

    @Override
    public Object invoke() {
        // Calls the empty body and hands back Unit to satisfy Function0.
        invokeAction();
        return Unit.INSTANCE;
    }

    public final void invokeAction() {
    }
}
