package app.brisaria.android.presentation.authentication

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.material3.MaterialTheme
import app.brisaria.android.common.design.theme.colors.lightColors
import app.brisaria.android.common.design.theme.shapes.brisariaMaterialShapes
import app.brisaria.android.common.design.theme.typography.brisariaTypography
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowApplication
import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import app.brisaria.android.old.account.BrisariaAccountManager
import com.facebook.soloader.SoLoader
import org.robolectric.Shadows.shadowOf

/** A screen hosted in a ComponentActivity with the app's theme (its light colours, shapes and type; BrisariaTheme
 * itself waits for ThemeControllerImpl, still out of the build), read and driven through its semantics. */
class ScreenNodes(val activity: ComponentActivity) {
    constructor(content: @Composable () -> Unit) : this(pausedFrames().run {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .apply { setContent { MaterialTheme(lightColors, brisariaMaterialShapes, brisariaTypography, content) } }
    })

    /** Every window's root view: the activity's and the dialogs' (a Compose Dialog is a window of its own). */
    @Suppress("UNCHECKED_CAST")
    fun windows() = Class.forName("android.view.WindowManagerGlobal").run {
        getMethod("getWindowViews").invoke(getMethod("getInstance").invoke(null)) as List<View>
    }

    /** The views under [roots], level by level; by default those of the activity's window. */
    fun views(roots: List<View> = listOf(activity.window.decorView)) = generateSequence(roots) { level ->
        level.flatMap { (it as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }.ifEmpty { null }
    }.flatten()

    fun all(): List<SemanticsNode> {
        idle()
        val owners = views(windows()).filterIsInstance<ViewRootForTest>().map { it.semanticsOwner }.toList()
        return generateSequence(owners.map { it.unmergedRootSemanticsNode }) { it.flatMap { n -> n.children }.ifEmpty { null } }.flatten().toList()
    }

    /** Every text on screen, top to bottom; with [described], the descriptions of icons and images too, in brackets. */
    fun texts(described: Boolean = false) = all().flatMap { node ->
        texts(node) + if (described) node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" } else emptyList()
    }

    private fun texts(node: SemanticsNode) =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)

    /** Runs 50 ms of main-thread time; frames come only as the clock moves, so running animations (the
     * progress spinner) can't keep the looper busy for ever. */
    fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10)) }

    fun has(text: String) = all().any { node -> texts(node).any { text in it } }

    /** The node showing text, or (for fields) the editable node holding it as label or placeholder; failing that, the
     * node that text describes (an icon or image). */
    fun node(text: String, action: Boolean = false, needs: SemanticsPropertyKey<*>? = null): SemanticsNode {
        val nodes = all()
        val hits = nodes.filter { n -> texts(n).any { it == text } }
            .ifEmpty { nodes.filter { text in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() } }
        if (hits.isEmpty()) fail("no \"$text\" on screen: ${texts(described = true)}")
        if (!action) return hits.first()
        return hits.firstNotNullOfOrNull { hit ->
            generateSequence(hit) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config || SemanticsActions.SetText in it.config }?.takeIf { needs == null || needs in it.config }
        } ?: fail("\"$text\" has no action") as Nothing
    }

    /** A tap as a finger gives it: a disabled control takes none; a read-only field, which opens on a press rather than
     * on a click, is pressed where it shows, in its own window. */
    fun click(text: String) {
        val node = node(text, true)
        when {
            SemanticsProperties.Disabled in node.config -> Unit
            SemanticsProperties.EditableText in node.config && SemanticsActions.SetText !in node.config -> {
                val root = node.layoutInfo.coordinates.findRootCoordinates()
                val window = views(windows()).filterIsInstance<ViewRootForTest>()
                    .first { it.semanticsOwner.unmergedRootSemanticsNode.layoutInfo.coordinates.findRootCoordinates() === root }
                touch(listOf(node.boundsInWindow.center.x to node.boundsInWindow.center.y), window.view.rootView)
            }
            else -> node.config[SemanticsActions.OnClick].action!!.invoke()
        }
        idle()
    }

    fun type(label: String, value: String) {
        node(label, true, SemanticsActions.SetText).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value)); idle()
    }

    /** A finger's tap at [x], [y] (dp) of the activity's window. */
    fun tapAt(x: Float, y: Float) = with(activity.resources.displayMetrics) { touch(listOf(x * density to y * density)) }

    /** Draws a finger up the screen's (largest) list, half its height at a time, until [text] shows whole there. */
    fun scrollTo(text: String) {
        repeat(30) {
            val nodes = all()
            if (nodes.any { n -> texts(n).any { it == text } && n.boundsInWindow.height >= n.size.height - 1 }) return
            val list = nodes.filter { SemanticsProperties.VerticalScrollAxisRange in it.config }.maxByOrNull { it.size.height }
                ?.boundsInWindow ?: fail("no list on screen") as Nothing
            touch((0..12).map { list.center.x to list.bottom - list.height * (6 + it) / 24 })
        }
        fail("no \"$text\" after scrolling: ${texts()}")
    }

    /** A finger down at the first point, along the others and up at the last, held still there so that nothing flings. */
    private fun touch(points: List<Pair<Float, Float>>, view: View = activity.window.decorView) {
        val down = SystemClock.uptimeMillis()
        (points + points.last()).forEachIndexed { i, (x, y) ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; points.size -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10L + if (i == points.size) 100 else 0, action, x, y, 0))
        }
        idle()
    }

    /** Waits (on the main looper) for a condition set by the app's own background work. */
    fun waitFor(what: String, condition: () -> Boolean) {
        repeat(400) { idle(); if (condition()) return; Thread.sleep(25) }
        fail("timed out waiting for $what")
    }
}

/** Frames come only as the clock moves (see idle); call before the activity is built. */
fun pausedFrames() = org.robolectric.shadows.ShadowChoreographer.setPaused(true)

/** Starts the app as AuthenticationControllerImplTest does (the class runs with @LazyApplication(LazyLoad.ON)) and
 * waits until the password key has come from the local server. */
fun startTheApp() {
    SoLoader.setInTestMode()
    BrisariaAccountManager::class.java.getDeclaredField("accountManager").apply { isAccessible = true }.set(null, null)
    RuntimeEnvironment.getApplication()
    AuthenticationControllerImpl.moveForeground()
    repeat(200) { if (AuthenticationControllerImpl.encryptPassword("x")!!.startsWith("#PWD_ENC:2:")) return else Thread.sleep(25) }
}

/** As on a phone, the app runs in its package's process (WorkManager runs work only there); the app. */
fun inThePackagesProcess() = RuntimeEnvironment.getApplication().apply {
    ShadowApplication.setProcessName(packageName)
    applicationInfo.processName = packageName
}
