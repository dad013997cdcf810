/*
 * Robolectric tests drive the main activity through its spinner, step buttons, chord buttons,
 * duration radio group and help button, and check what reaches the audio device. Before each test,
 * a listener records every AudioTrack write as its track plus the bytes decoded back into 16-bit
 * little-endian samples. The tests then check buffer sizes and estimate pitch from zero crossings.
 * Sizes such as 3 * 22050 + 2205 mean three 500 ms notes at 44100 Hz plus 2205 samples (50 ms)
 * ahead of the first note, which pitch skips.
 */
package ru.veltavan.toner

import android.app.Activity
import android.content.DialogInterface
import android.media.AudioTrack
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowDialog
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * JUnit makes a new test instance per method, so this list starts empty in every test and
     * fills in the order the writes happen.
     */
    private val writes = mutableListOf<Pair<AudioTrack, ShortArray>>()

    @Before
    fun listenToAudio() {
        ShadowAudioTrack.addAudioDataListener { track, bytes, _ ->
            val samples = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            writes += track to ShortArray(samples.remaining()).also { samples.get(it) }
        }
    }

    /**
     * setup() takes the activity through create, start, postCreate, resume and visible, so its
     * views are laid out and clickable.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun Activity.click(id: Int) = findViewById<Button>(id).performClick()

    private val Activity.spinner: Spinner get() = findViewById(R.id.spinner)

    /** Rising zero crossings per second in the middle half of note [index] of [durationMs]. */
    private fun pitch(samples: ShortArray, index: Int, durationMs: Int): Double {
        // Example: durationMs 500 and index 1 give note = 22050 and from = 2205 + 22050 + 5512 =
        // 29767. Crossings are counted over 11025 samples, so the result is rising * 4 Hz, and 110
        // crossings read as 440 Hz.
        val note = 44100 * durationMs / 1000
        val from = 44100 / 20 + index * note + note / 4
        val rising = (from + 1 until from + note / 2).count { samples[it - 1] < 0 && samples[it] >= 0 }
        return rising * 44100.0 / (note / 2)
    }

    @Test
    fun startsFromTheManifestWithSolOneAnd500Ms() {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails the test if the manifest declares no launcher activity, which is why the
        // activity class is taken from the launch intent.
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

    @Test
    fun chordButtonPlaysItsNotesFromTheTonicAndAnotherReplacesIt() {
        val activity = launch().get()
        // The list runs from high to low pitch: position 0 is Соль 2, 12 is Соль 1 (the default)
        // and 24 is Соль м.
        activity.spinner.setSelection(10) // Ля 1, 440 Hz

        activity.click(R.id.butT35)
        val (first, samples) = writes.single()
        assertEquals(3 * 22050 + 2205, samples.size)
        // The chord sounds from the top down and ends on the tonic. Each note is checked to within
        // 2 %.
        listOf(659.3, 554.4, 440.0).forEachIndexed { note, hz ->
            assertEquals(hz, pitch(samples, note, 500), hz * 0.02)
        }

        activity.click(R.id.butTD35)
        // The next chord must release the earlier track, which leaves it uninitialized, and write
        // a single new five-note buffer.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, first.state)
        assertEquals(5 * 22050 + 2205, writes.last().second.size)
        assertEquals(2, writes.size)
    }

    @Test
    fun secondTapOnTheSoundingButtonStopsIt() {
        val activity = launch().get()
        activity.click(R.id.butt6)
        activity.click(R.id.butt6)

        // A second tap on the same button releases the track and writes nothing new. A third tap
        // starts over with a fresh write.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, writes.single().first.state)
        assertFalse(activity.isPlaying)

        activity.click(R.id.butt6)
        assertEquals(2, writes.size)
    }

    @Test
    fun stepButtonsMoveTheTonicAndStopAtTheEnds() {
        val activity = launch().get()
        // From the default position 12, the expected positions 11, 9, 10 and 12 show that up moves
        // toward 0 by one or two places.
        val steps = listOf(R.id.but05tup to 11, R.id.buttonup to 9, R.id.but05tdown to 10, R.id.buttondown to 12)
        steps.forEach { (id, position) ->
            activity.click(id)
            assertEquals(position, activity.spinner.selectedItemPosition)
        }

        activity.spinner.setSelection(1)
        // From position 1, a whole step up would pass position 0. The expected Соль 2 shows the
        // selection lands on the end item instead.
        activity.click(R.id.buttonup)
        activity.click(R.id.but05tup)
        assertEquals("Соль 2", activity.spinner.selectedItem)

        activity.spinner.setSelection(23)
        // From position 23, a whole step down would pass position 24 and ends on it, Соль м.
        activity.click(R.id.buttondown)
        assertEquals("Соль м", activity.spinner.selectedItem)
    }

    @Test
    fun chosenLengthIsUsedByTheNextChordAndTheTonicSoundsTwiceAsLong() {
        val activity = launch().get()
        activity.click(R.id.rbDuration2)
        activity.click(R.id.butT35)
        // rbDuration2 makes each note 39690 samples, which is 900 ms.
        assertEquals(3 * 39690 + 2205, writes.last().second.size)

        activity.click(R.id.rbDuration12)
        activity.click(R.id.butT)
        assertEquals(2 * 13230 + 2205, writes.last().second.size)
        // With rbDuration12, a note is 13230 samples (300 ms). Measuring index 0 as a 600 ms note
        // therefore covers both slots. One crossing is worth 44100 / 13230, about 3.3 Hz, hence
        // the 8 Hz tolerance around the default tonic.
        assertEquals(391.99, pitch(writes.last().second, 0, 600), 8.0)
    }

    @Test
    fun helpOpensTheTextInAScrollingDialogThatOkCloses() {
        val activity = launch().get()
        activity.click(R.id.butHelp)
        // The dialog is shown through the main looper, so the looper must be idled before the
        // dialog exists.
        shadowOf(activity.mainLooper).idle()

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("Справка", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        // The help text sits in a ScrollView placed in AppCompat's custom panel, not in the
        // dialog's message view.
        val scroll = dialog.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as ScrollView
        assertEquals(activity.getString(R.string.help), (scroll.getChildAt(0) as TextView).text)

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(activity.mainLooper).idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun tonicAndLengthSurvivePauseRelaunchAndRecreate() {
        val controller = launch()
        controller.get().spinner.setSelection(3)
        controller.get().click(R.id.rbDuration2)
        // The values are checked after a full destroy and a fresh launch, so they must outlive
        // saved instance state. recreate() then checks the ordinary restore path.
        controller.pause().stop().destroy()

        val relaunched = launch()
        assertEquals("Ми 2", relaunched.get().spinner.selectedItem)
        assertTrue(relaunched.get().findViewById<RadioButton>(R.id.rbDuration2).isChecked)

        relaunched.get().spinner.setSelection(20)
        relaunched.recreate()
        assertEquals("Си м", relaunched.get().spinner.selectedItem)
    }
}
