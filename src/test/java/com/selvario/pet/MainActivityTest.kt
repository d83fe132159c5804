/*
 * Launches the app's launcher activity under Robolectric and checks the screen it renders against
 * a fresh PetState. It then checks that a screen-off broadcast reaches that state.
 */
package com.selvario.pet

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /** Starts the app as the launcher does and prints what the screen shows. */
    @Test fun start() {
        // Clears the private static inst field so PetState.get builds a new instance from the
        // stored preferences.
        PetState::class.java.getDeclaredField("inst").apply { isAccessible = true }.set(null, null)
        val app = RuntimeEnvironment.getApplication()
        // Resolving the launcher intent from the package checks the manifest's launcher entry as
        // well as the activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<out Activity>
        // setup() drives create, start and resume, so onResume has already rendered the text.
        val activity = Robolectric.buildActivity(cls, launch).setup().get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        val shown = (content.getChildAt(0) as TextView).text.toString()
        println(shown)

        val pet = PetState.get(app)
        assertTrue(shown.startsWith("${pet.petName}  ${pet.statusLabel()}\n"))
        // Only the first four characters of the sleep note are compared, the prefix that
        // identifies which note is shown.
        assertEquals(pet.sleepNote().take(4), shown.lines()[1].take(4))
        // The last line must be a whole dialogue line, not the empty fallback.
        assertTrue(Dialogue.lines.any { shown.endsWith("\n" + it.text) })
        assertEquals("Pet", app.applicationInfo.loadLabel(app.packageManager))

        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        // Broadcasts are delivered on the main looper, so it must be idled before the receiver's
        // effect is visible.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(pet.screenOff)
    }
}
