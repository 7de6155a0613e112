/*
 * Checks under Robolectric that every activity declared in the manifest can be set up without a
 * missing resource, a wrong view type or an inflation error, and that each theme gives
 * LoginActivity its own colours. The first test reads the activity list from the package manager,
 * builds each activity by class name and searches each failure's cause chain. The second test
 * stores each theme before building a new screen.
 */
package com.alroro.dinotv

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.view.InflateException
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** The guides and the player tune the shared player, which must not outlive this test's application. */
    @After
    fun releaseSharedPlayer() = PlayerSession.release()

    @Test
    fun everyActivityInTheManifestInflatesItsScreen() {
        val activities = context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES).activities!!
        // This pins the manifest at 30 activities, so adding or removing an activity means
        // changing the number here.
        assertEquals(30, activities.size)
        val broken = activities.mapNotNull { info ->
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(info.name) as Class<out Activity>
            // setup() runs the activity up to resumed. Any exception it throws is caught, so one
            // broken screen doesn't stop the others being checked.
            val error = runCatching { Robolectric.buildActivity(cls).setup() }.exceptionOrNull()
            // Missing extras may end a screen early; a missing resource or a wrong view type may not.
            generateSequence(error) { it.cause }
                .firstOrNull { it is Resources.NotFoundException || it is ClassCastException || it is InflateException }
                ?.let { "${cls.simpleName}: $it" }
        }
        assertTrue(broken.joinToString("\n"), broken.isEmpty())
    }

    @Test
    fun eachThemeOverlayRecoloursTheScreens() {
        // Only the id from each THEMES pair is used. It is stored before the activity is built, so
        // the screen is created under that theme.
        val palettes = ThemeManager.THEMES.map { (id, _) ->
            ThemeManager.set(context, id)
            val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            listOf(R.attr.tBg, R.attr.tAccent, R.attr.tTextPrimary).map { activity.themeColor(it) }
        }
        // This fails if two themes give the same background, accent and primary-text colours. For
        // example, five themes yielding only four distinct colour sets would fail.
        assertEquals(ThemeManager.THEMES.size, palettes.toSet().size)
    }
}
