/*
 * Runs as the content lambda of a motion layout, taking the layout scope, composer and change
 * flags and emitting children in a fixed order: title, description, positive label, then the
 * negative label only when its text is non-null. Before any child, it writes the content tracker.
 * If the invalidation strategy has no observed-state callback and the composition source is still
 * Unknown, it marks the source as Content. Click handlers are cached in the composer and rebuilt
 * only when the passed action changes or nothing is stored yet. Replace groups open and close in
 * matched pairs, with an empty group standing in for an absent negative button.
 */
package app.brisaria.android.common.design.components;

import androidx.compose.foundation.BackgroundKt;
import androidx.compose.foundation.ClickableKt;
import androidx.compose.foundation.layout.PaddingKt;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composable;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.draw.ShadowKt;
import androidx.compose.ui.graphics.GraphicsLayerScopeKt;
import androidx.compose.ui.graphics.Shape;
import androidx.compose.ui.layout.LayoutIdKt;
import androidx.compose.ui.node.Ref;
import androidx.compose.ui.text.TextStyle;
import androidx.constraintlayout.compose.CompositionSource;
import androidx.constraintlayout.compose.InvalidationStrategy;
import androidx.constraintlayout.compose.MotionLayoutScope;

import app.brisaria.android.common.design.theme.elevation.ElevationKt;
import app.brisaria.android.common.design.theme.shapes.ShapesKt;
import app.brisaria.android.common.design.theme.spacing.SpacingKt;
import app.brisaria.android.common.design.theme.typography.RefTypographyKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

/**
 * Content of the dialog's constraint layout: title, description, a positive button and an optional
 * negative button, each placed by its layout id.
 */
public final class BrisariaDialogLayoutContent extends Lambda implements Function3 {
    /**
     * Receives Unit at the start of every content pass, before the source check and before any
     * child is emitted.
     */
    final MutableState<Unit> $contentTracker;
    final InvalidationStrategy $invalidationStrategy;
    /**
     * Shared holder for the composition source; this code only ever sets it to Content, and only
     * while it is still Unknown.
     */
    final Ref<CompositionSource> $compositionSource;
    final String $titleText;
    final String $descriptionText;
    final Function0<Unit> $onPositiveAction;
    /**
     * Packed color value painted behind the positive label.
     */
    final long $positiveButtonColor;
    final String $positiveActionText;
    /**
     * Nullable: a null value drops the negative label entirely, and onNegativeAction is then never
     * read.
     */
    final String $negativeActionText;
    final Function0<Unit> $onNegativeAction;
    final int $changed;

    /**
     * Parameter order differs from field order: changed is the fourth argument here, so callers
     * must pass it in that position.
     */
    public BrisariaDialogLayoutContent(MutableState<Unit> contentTracker, InvalidationStrategy invalidationStrategy,
            Ref<CompositionSource> compositionSource, int changed, String titleText, String descriptionText,
            Function0<Unit> onPositiveAction, long positiveButtonColor, String positiveActionText,
            String negativeActionText, Function0<Unit> onNegativeAction) {
        // Declares an arity of three, matching the scope, composer and change-flag arguments of
        // invoke.
        super(3);
        this.$contentTracker = contentTracker;
        this.$invalidationStrategy = invalidationStrategy;
        this.$compositionSource = compositionSource;
        this.$titleText = titleText;
        this.$descriptionText = descriptionText;
        this.$onPositiveAction = onPositiveAction;
        this.$positiveButtonColor = positiveButtonColor;
        this.$positiveActionText = positiveActionText;
        this.$negativeActionText = negativeActionText;
        this.$onNegativeAction = onNegativeAction;
        this.$changed = changed;
    }

    /**
     * Untyped Function3 entry point: casts the scope and composer, unboxes the change flags to an
     * int, runs the typed invoke and always returns Unit.
     */
    @Override
    public Object invoke(Object scope, Object composer, Object changed) {
        invoke((MotionLayoutScope) scope, (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    /**
     * The layout ids set on each child are how the enclosing layout finds it, so renaming an id
     * here breaks that child's placement.
     */
    @Composable
    public final void invoke(MotionLayoutScope scope, Composer composer, int changed) {
        // Records source markers for tooling; these calls do not change which children are
        // emitted.
        ComposerKt.sourceInformation(composer, "C164@7100L9:MotionLayout.kt#fysre8");
        // Tracing runs only while a composition trace is active; this start is matched by the
        // guarded end at the bottom of the method.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(284503157, changed, -1,
                    "androidx.constraintlayout.compose.MotionLayout.<anonymous> (MotionLayout.kt:154)");
        }
        // Writing the tracker first records this content pass in that state each time it runs,
        // before any child is built.
        this.$contentTracker.setValue(Unit.INSTANCE);
        // Both conditions must hold: with an observed-state callback present, or with a source
        // already decided, the source is left untouched.
        if (this.$invalidationStrategy.getOnObservedStateChange() == null
                && this.$compositionSource.getValue() == CompositionSource.Unknown) {
            this.$compositionSource.setValue(CompositionSource.Content);
        }
        int scopeChanged = changed & 0xe;
        // Opens the outer of two nested replace groups; the final endReplaceGroup at the bottom
        // closes it.
        composer.startReplaceGroup(-2075780874);
        ComposerKt.sourceInformation(composer, "C799@33552L9:ConstraintLayout.kt#fysre8");
        int outerChanged = this.$changed >> 15 & 0xe;
        // Opens the inner group, closed by the first of the two endReplaceGroup calls at the
        // bottom.
        composer.startReplaceGroup(-1205809755);
        ComposerKt.sourceInformation(composer,
                "C110@5075L11,108@4989L258,116@5356L11,114@5264L271,122@5647L11,127@5886L22,120@5552L1042:Dialog.kt#vi076m");

        // The title uses the theme's onSurface color with the headline-small style.
        long titleColor = MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.$stable)
                .getOnSurface_0d7_KjU();
        TextStyle titleStyle = RefTypographyKt.getRefTypography().getHeadlineSmall();
        Modifier titleModifier = LayoutIdKt.layoutId((Modifier) Modifier.Companion_3, "title");
        TextKt.Text__4IGK_g(this.$titleText, titleModifier, titleColor, 0L, null, null, null, 0L, null, null, 0L, 0,
                false, 0, 1, null, titleStyle, composer, 48, 24576, 49144);

        // The description shares the title's onSurface color but uses the body style.
        long descriptionColor = MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.$stable)
                .getOnSurface_0d7_KjU();
        TextStyle descriptionStyle = RefTypographyKt.getRefTypography().getBodyMidRegular();
        Modifier descriptionModifier = LayoutIdKt.layoutId((Modifier) Modifier.Companion_3, "description");
        TextKt.Text__4IGK_g(this.$descriptionText, descriptionModifier, descriptionColor, 0L, null, null, null, 0L,
                null, null, 0L, 0, false, 0, 1, null, descriptionStyle, composer, 48, 24576, 49144);

        // The positive label is drawn in the surface color, on top of the positiveButtonColor
        // background applied to its modifier below.
        long positiveTextColor = MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.$stable)
                .getSurface_0d7_KjU();
        TextStyle positiveTextStyle = RefTypographyKt.getRefTypography().getLabelLarge();
        Modifier layoutId = LayoutIdKt.layoutId((Modifier) Modifier.Companion_3, "positive button");
        // The click lambda is cached: it is built again only when onPositiveAction differs from
        // the last composition or when nothing is stored yet, so an unchanged action keeps the
        // same lambda instance.
        ComposerKt.sourceInformationMarkerStart(composer, -1147249205, "CC(remember):Dialog.kt#9igjgp");
        boolean positiveInvalid = composer.changed(this.$onPositiveAction);
        Object positiveRemembered = composer.rememberedValue();
        if (positiveInvalid || positiveRemembered == Composer.Companion_3.getEmpty()) {
            Function0<Unit> positiveAction = () -> {
                this.$onPositiveAction.invoke();
                return Unit.INSTANCE;
            };
            // Storing the new lambda lets the next composition reuse it until the action changes.
            composer.updateRememberedValue(positiveAction);
            positiveRemembered = positiveAction;
        }
        Function0 onPositiveClick = (Function0) positiveRemembered;
        ComposerKt.sourceInformationMarkerEnd(composer);
        // Modifier order matters. Reading inward, it goes layout id, clickable, wrapContentSize, a
        // button-elevation shadow clipped to the small shape, then the background color. Because
        // the padding comes after the background, the fill and clip cover the padding and the tap
        // area covers the whole button.
        Modifier modifier = BackgroundKt.background_bw27NRU$default(
                ShadowKt.shadow_s4CzXII$default(
                        SizeKt.wrapContentSize$default(
                                ClickableKt.clickable_XHw0xAI$default(layoutId, false, null, null, onPositiveClick, 7,
                                        null),
                                null, false, 3, null),
                        ElevationKt.getBrisariaElevation().getButton8_D9Ej5fM(),
                        (Shape) ShapesKt.getBrisariaShapes().getSmall(), true,
                        GraphicsLayerScopeKt.getDefaultShadowColor(), 0L, 16, null),
                this.$positiveButtonColor, null, 2, null);
        // Padding is medium at start and end and small at top and bottom; horizontalPadding fills
        // the start slot and endPadding the end slot.
        float horizontalPadding = SpacingKt.getBrisariaSpacing().getMedium_D9Ej5fM();
        float endPadding = SpacingKt.getBrisariaSpacing().getMedium_D9Ej5fM();
        Modifier modifier2 = PaddingKt.padding_qDBjuR0(modifier, horizontalPadding,
                SpacingKt.getBrisariaSpacing().getSmall_D9Ej5fM(), endPadding,
                SpacingKt.getBrisariaSpacing().getSmall_D9Ej5fM());
        // The positive label is emitted on every pass, whether or not a negative label follows.
        TextKt.Text__4IGK_g(this.$positiveActionText, modifier2, positiveTextColor, 0L, null, null, null, 0L, null,
                null, 0L, 0, false, 0, 1, null, positiveTextStyle, composer, 0, 24576, 49144);

        // A null negative text skips the negative label, its remembered click lambda and its
        // modifier chain together.
        if (this.$negativeActionText != null) {
            composer.startReplaceGroup(-1204220262);
            ComposerKt.sourceInformation(composer, "143@6762L11,148@7013L30,141@6663L493");
            // The negative label uses the onSurface color with no background, unlike the filled
            // positive button.
            long negativeTextColor = MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.$stable)
                    .getOnSurface_0d7_KjU();
            TextStyle negativeTextStyle = RefTypographyKt.getRefTypography().getLabelLarge();
            Modifier negativeLayoutId = LayoutIdKt.layoutId((Modifier) Modifier.Companion_3, "negative button");
            // Same caching rule as the positive action, keyed on onNegativeAction.
            ComposerKt.sourceInformationMarkerStart(composer, -1147213133, "CC(remember):Dialog.kt#9igjgp");
            boolean negativeInvalid = composer.changed(this.$onNegativeAction);
            Object negativeRemembered = composer.rememberedValue();
            if (negativeInvalid || negativeRemembered == Composer.Companion_3.getEmpty()) {
                Function0<Unit> negativeAction = () -> {
                    this.$onNegativeAction.invoke();
                    return Unit.INSTANCE;
                };
                composer.updateRememberedValue(negativeAction);
                negativeRemembered = negativeAction;
            }
            Function0 onNegativeClick = (Function0) negativeRemembered;
            ComposerKt.sourceInformationMarkerEnd(composer);
            // Here clickable wraps the small all-round padding, so the padding is part of the tap
            // area, and the result is sized to its content.
            Modifier negativeModifier = SizeKt.wrapContentSize$default(
                    PaddingKt.padding_3ABfNKs(
                            ClickableKt.clickable_XHw0xAI$default(negativeLayoutId, false, null, null,
                                    onNegativeClick, 7, null),
                            SpacingKt.getBrisariaSpacing().getSmall_D9Ej5fM()),
                    null, false, 3, null);
            TextKt.Text__4IGK_g(this.$negativeActionText, negativeModifier, negativeTextColor, 0L, null, null, null,
                    0L, null, null, 0L, 0, false, 0, 1, null, negativeTextStyle, composer, 0, 24576, 49144);
            composer.endReplaceGroup();
        } else {
            // The empty group keeps this branch parallel to the one above, so toggling the
            // negative text replaces a single group instead of shifting later slots.
            composer.startReplaceGroup(-1203709971);
            composer.endReplaceGroup();
        }
        // Closes the inner group, then the outer one, mirroring the two opens near the top.
        composer.endReplaceGroup();
        composer.endReplaceGroup();
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
