package ru.veltavan.toner

import android.app.Activity
import android.widget.Button
import android.widget.RadioButton
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val Activity.spinner: Spinner get() = findViewById(R.id.spinner)

    @Test
    fun startsFromTheManifestWithSolOneAnd500Ms() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()

        assertEquals(25, activity.spinner.count)
        assertEquals("Соль 1", activity.spinner.selectedItem)
        assertTrue(activity.findViewById<RadioButton>(R.id.rbDuration1).isChecked)
        assertEquals("Т5/3", activity.findViewById<Button>(R.id.butT35).text)
        assertEquals("t5/3", activity.findViewById<Button>(R.id.butt35).text)
    }
}
