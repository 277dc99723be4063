/*
 * Forwards the placement step of the dialog's constraint layout to the measurer, handing it the
 * placement scope together with the captured measurables and placeable map. All three captured
 * values are fixed at construction, so every placement pass through this object uses the same list
 * and map references.
 */
package app.brisaria.android.common.design.components;

import androidx.compose.ui.layout.Placeable;
import androidx.constraintlayout.compose.Measurer2;

import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Places the measured children of the dialog's constraint layout.
 */
public final class BrisariaDialogLayoutPlacement extends Lambda implements Function1 {
    final Measurer2 $measurer;
    final List $measurables;
    final Map $placeableMap;

    public BrisariaDialogLayoutPlacement(Measurer2 measurer, List measurables, Map placeableMap) {
        // Arity one: the only argument is the placement scope.
        super(1);
        this.$measurer = measurer;
        this.$measurables = measurables;
        this.$placeableMap = placeableMap;
    }

    /**
     * Untyped entry point: casts the argument to a PlacementScope, runs the typed invoke and
     * returns Unit.
     */
    @Override
    public Object invoke(Object layoutScope) {
        invoke((Placeable.PlacementScope) layoutScope);
        return Unit.INSTANCE;
    }

    public final void invoke(Placeable.PlacementScope layoutScope) {
        this.$measurer.performLayout(layoutScope, this.$measurables, this.$placeableMap);
    }
}
