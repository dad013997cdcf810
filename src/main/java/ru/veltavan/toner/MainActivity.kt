/*
 * Turns a chosen base note and a chord's frequency ratios into a short run of sine tones, one
 * after another, and plays them through a static AudioTrack. The spinner index picks the base
 * frequency from frequencyVector and the label from notes, which are parallel arrays. Step buttons
 * move that index, and each chord button passes its ratio array to playChord. playChord stops any
 * earlier track, builds the PCM buffer with generateChordData and stores the new track in
 * currentAudioTrack, which both the marker callback and stopPlayback clear. The spinner index and
 * note duration are read from SharedPreferences in onCreate and written back in onPause.
 */
package ru.veltavan.toner

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Bundle
import android.util.Log
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import ru.veltavan.toner.databinding.ActivityMainBinding
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sin

class MainActivity : AppCompatActivity() {

    /**
     * Set true when playChord starts a track and false when its end marker fires or the same
     * button is pressed again; stopPlayback itself leaves it unchanged.
     */
    var isPlaying: Boolean = false
    /**
     * Together with isPlaying, decides whether a chord button press stops the sound or starts a
     * new chord.
     */
    var currentButton: Button? = null
    private lateinit var binding: ActivityMainBinding
    /**
     * Maps each step button to a signed index change; a negative step moves toward index 0, which
     * is the higher note.
     */
    lateinit var spinnerStepButtons: Map<Button, Int>
    /**
     * Length of one tone in milliseconds; the radio group offers only 300, 500 and 900.
     */
    private var currentDuration = 500
    /**
     * Spinner index of the base note; the default 12 is "Соль 1" at 391.9954 Hz.
     */
    private var tonic: Int = 12
    lateinit var preferences: SharedPreferences

    companion object {
        private const val SAMPLE_RATE = 44100
        /**
         * Kept in the companion object, so it is shared by every instance of the activity rather
         * than owned by one.
         */
        private var currentAudioTrack: AudioTrack? = null
        /**
         * Descending by one semitone per index across 25 entries; it must stay the same length and
         * order as notes, because a single spinner position indexes both.
         */
        val frequencyVector = doubleArrayOf( //полные частоты от 783.99 Гц до 195.99 Гц
            783.9909,   // Соль 2
            739.9888,   // Фа♯ 2
            698.4565,   // Фа 2
            659.2551,   // Ми 2
            622.254,   // Ре♯ 2
            587.3295,   // Ре 2
            554.3653,   // До♯  2
            523.2511,   // До 2
            493.8833,    // Си 1
            466.1638,  // Ля♯ 1
            440.0,  // Ля 1
            415.3047,   // Соль♯ 1
            391.9954,   // Соль 1
            369.9944,   // Фа♯ 1
            349.2282,   // Фа 1
            329.6276,   // Ми 1
            311.127,   // Ре♯ 1
            293.6648,   // Ре 1
            277.1826,   // До♯ 1
            261.6256,   // До 1
            246.9417,  // Си м
            233.0819,  // Ля♯ м
            220.0,   // Ля м
            207.6523,  // Соль♯ м
            195.9977    // Соль м
        )

        val notes = arrayOf(
            "Соль 2",   // (частота = 783.99)
            "Фа♯/Соль♭ 2",   // (739.99)
            "Фа 2",   // (698.46)
            "Ми 2",   // (659.26)
            "Ре♯/Ми♭ 2",  // (622.25)
            "Ре 2",   // (587.33)
            "До♯/Ре♭ 2", // (554.36)
            "До 2",   // (523.25)
            "Си 1",   // (493.88)
            "Ля#/Си♭ 1",
            "Ля 1",   // (440.00)
            "Соль#/Ля♭ 1",  // (415.30)
            "Соль 1",   // (391.99)
            "Фа#/Соль♭ 1",   // (369.99)
            "Фа 1",   // (349.23)
            "Ми 1",   // (329.63)
            "Ре#/Ми♭ 1",  // (311.13)
            "Ре 1",   // (293.66)
            "До#/Ре♭ 1",  // (277.18)
            "До 1",   // (261.63)
            "Си м",   // (246.94)
            "Ля#/Си♭ м",  // (233.08)
            "Ля м",   // (220.00)
            "Соль#/Ля♭ м",  // (207.65)
            "Соль м"    // (195.99)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Preferences must be read before initializeSpinner, which selects the stored tonic.
        preferences = getSharedPreferences("my_preferences_toner", Context.MODE_PRIVATE)
        currentDuration = preferences.getInt("duration", 500)
        tonic = preferences.getInt("tonic", 12)

        enableEdgeToEdge()

        // Используем View Binding для доступа к элементам интерфейса
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Keeps the screen on while the activity exists; onDestroy clears the flag.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Pads the root view by the system bar insets, because edge-to-edge drawing would
        // otherwise put content under the bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        initializeSpinner()

        // Must be assigned before setupSpinnerControls, which reads this lateinit map.
        spinnerStepButtons = mapOf(
            binding.but05tup to -1,
            binding.but05tdown to 1,
            binding.buttonup to -2,
            binding.buttondown to 2
        )


        setupSpinnerControls()

        // Инициализация RadioButtons
        when (currentDuration) {
            // A stored duration other than these three values leaves no radio button checked,
            // although currentDuration keeps that value.
            500 -> binding.rgDuration.check(R.id.rbDuration1) // 500
            300 -> binding.rgDuration.check(R.id.rbDuration12) // 300
            900 -> binding.rgDuration.check(R.id.rbDuration2) // 900
        }

        binding.rgDuration.setOnCheckedChangeListener { _, checkedId ->
            currentDuration = when (checkedId) {
                R.id.rbDuration12 -> 300
                R.id.rbDuration1 -> 500
                R.id.rbDuration2 -> 900
                else -> 500
            }
        }

        val buttons =
            mapOf(
                binding.butT6 to ChordConstants.MAJOR_6,
                binding.butT to ChordConstants.TONIC,
                binding.butT35 to ChordConstants.MAJOR_53,
                binding.butT46 to ChordConstants.MAJOR_64,
                binding.butTD35 to ChordConstants.MAJOR_TO_DOMINANT_53,
                binding.butD7 to ChordConstants.DOMINANT_7,
                binding.butt6 to ChordConstants.MINOR_6,
                binding.butt35 to ChordConstants.MINOR_53,
                binding.butt46 to ChordConstants.MINOR_64,
                binding.buttD35 to ChordConstants.MINOR_TO_DOMINANT_53,
                binding.butTD7 to ChordConstants.MAJOR_TO_DOMINANT_7,

                )

        buttons.forEach { (button, chordVector) ->
            button.setOnClickListener {
                // A second press on the button that is still sounding stops it; a press on any
                // other button replaces the current sound, since playChord calls stopPlayback
                // first.
                if (isPlaying && currentButton == button) {
                    stopPlayback()
                    isPlaying = false
                } else {
                    val position = binding.spinner.selectedItemPosition
                    val freq = frequencyVector[position]

                    if (button == binding.butT)
                        // butT alone plays each tone for twice the selected duration, for example
                        // 1000 ms when 500 is chosen.
                        playChord(freq, chordVector, currentDuration * 2)
                    else playChord(freq, chordVector, currentDuration)

                    currentButton = button
                }

            }
        }

        binding.butHelp.setOnClickListener {
            val message = getString(R.string.help)

            showScrollableDialog(
                "Справка", message
            )
        }
    }

    private fun initializeSpinner() {
        binding.spinner.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_item, notes
        ).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        binding.spinner.setSelection(tonic)
    }

    private fun changeSpinnerPosition(step: Int) {
        val currentPos = binding.spinner.selectedItemPosition
        val itemCount = binding.spinner.count

        // Without this guard an empty spinner would call coerceIn(0, -1), which throws because the
        // range is empty.
        if (itemCount == 0) return

        // Clamps at both ends, so from position 1 a step of -2 lands on 0 instead of going out of
        // range.
        val newPos = (currentPos + step).coerceIn(0, itemCount - 1)
        binding.spinner.setSelection(newPos)
    }

    private fun setupSpinnerControls() {
        spinnerStepButtons.forEach { (button, step) ->
            button.setOnClickListener { view ->
                changeSpinnerPosition(step)

                // Анимация нажатия
                view.animate().scaleX(0.9f).scaleY(0.9f).setDuration(100)
                    .withEndAction {
                        view.animate().scaleX(1f).scaleY(1f).setDuration(100).start()
                    }.start()
            }
        }

    }

    /**
     * The buffer size is the sample count times 2 because each 16-bit mono sample takes two bytes.
     * In MODE_STATIC the whole buffer has to be written before play().
     */
    private fun playChord(baseFreq: Double, coefficients: DoubleArray, durationMs: Int) {
        stopPlayback()

        val audioData = generateChordData(baseFreq, coefficients, durationMs)
        val audioTrack = AudioTrack.Builder().setAudioAttributes(
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
        ).setAudioFormat(
            AudioFormat.Builder().setSampleRate(SAMPLE_RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()
        ).setBufferSizeInBytes(audioData.size * 2)
            .setTransferMode(AudioTrack.MODE_STATIC).build()
        isPlaying = true
        Log.d("MainActivity", "isPlaying: ${isPlaying}")
        audioTrack.write(audioData, 0, audioData.size)
        audioTrack.setVolume(1f) // Устанавливаем громкость ДО play()
         audioTrack.play()
        // With mono 16-bit audio one frame equals one short, so the marker at audioData.size falls
        // on the last sample. The callback then releases the track and clears the shared state.
        audioTrack.setNotificationMarkerPosition(audioData.size)
        audioTrack.setPlaybackPositionUpdateListener(object : AudioTrack.OnPlaybackPositionUpdateListener {
            override fun onMarkerReached(track: AudioTrack) {
                track.release()
                currentAudioTrack = null
                isPlaying = false
                Log.d("MainActivity", "isPlaying: ${isPlaying}")
            }

            override fun onPeriodicNotification(track: AudioTrack) {}
        })

        currentAudioTrack = audioTrack
    }


    /**
     * Each ratio gives one tone, placed one after another rather than mixed, after a leading gap
     * of SAMPLE_RATE/20 samples. Example at 500 ms with three ratios: samples = 22050,
     * totalSamples = 3*22050 + 2205 = 68355, and the last tone fills indices 46305 to 68354,
     * ending exactly at the buffer's end.
     */
    private fun generateChordData(
        baseFreq: Double, coefficients: DoubleArray, durationMs: Int
    ): ShortArray {
        val samples = SAMPLE_RATE * durationMs / 1000
        val totalSamples = coefficients.size * samples + (SAMPLE_RATE/20)//добавляем 1/20 секунды запаса
        val data = ShortArray(totalSamples)
        // Capped at half a tone so the fade-in and fade-out never overlap; at 500 ms it is
        // min(4410, 11025) = 4410 samples.
        val fadeLength = minOf((SAMPLE_RATE/10), samples/2) // 0,1 секунды fade in/out

        coefficients.forEachIndexed { index, ratio ->
            val offset = index * samples+(SAMPLE_RATE/20) //добавляем 1/20 секунды запаса
            val freq = baseFreq * ratio

            for (i in 0 until samples) {
                // Time restarts at zero for every tone, so each tone begins at phase zero.
                val timeSec = i.toDouble() / SAMPLE_RATE
                val value = sin(2 * PI * freq * timeSec)

                // Применяем плавное затухание
                val amplitude = when {
                    i < fadeLength -> gaussWindow(i, fadeLength*2) // Fade In
                    // Mirrors the fade-in by counting down from the tone's end. At i = samples - 1
                    // the window gets x = 1, close to its lowest value.
                    i > samples - fadeLength -> gaussWindow(samples - i, fadeLength*2) // Fade Out
                    else -> 1.0
                }


                data[offset + i] =
                    (value * 0.8 * amplitude * Short.MAX_VALUE).toInt().toShort()
            }
        }
        return data
    }


    /**
     * A Gaussian curve that equals 1 at x = length/2. Called with length = 2*fadeLength, sigma is
     * 0.4*fadeLength, so x = 0 gives exp(-3.125), about 0.044, rising to 1 at x = fadeLength.
     */
    private fun gaussWindow(x: Int, length: Int): Double {
        val center = length / 2.0
        val sigma = length / 5.0 // Чем меньше, тем резче сглаживание
        return exp(-0.5 * ((x - center) / sigma).pow(2))
    }

    private fun stopPlayback() {
        currentAudioTrack?.apply {
            // The listener is removed first so the old track's marker callback cannot run after
            // release and clear isPlaying or currentAudioTrack for a newer track.
            setPlaybackPositionUpdateListener(null) // Сбрасываем слушатель
            if (playState == AudioTrack.PLAYSTATE_PLAYING) stop()
            release()
        }
        currentAudioTrack = null
    }

    override fun onDestroy() {
        super.onDestroy()
        stopPlayback()
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onPause() {
        super.onPause()

        // Stores what onCreate reads back on the next launch; apply() writes asynchronously.
        preferences.edit().putInt("tonic", binding.spinner.selectedItemPosition).apply()
        preferences.edit().putInt("duration", currentDuration).apply()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Сохраняем выбор Spinner
        outState.putInt("SPINNER_POSITION", binding.spinner.selectedItemPosition)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        // Восстанавливаем выбор Spinner
        binding.spinner.setSelection(savedInstanceState.getInt("SPINNER_POSITION", 7)) //сетим до
        //7 по умолчанию

    }

    /**
     * Puts the message in a TextView inside a ScrollView so long help text can scroll. The padding
     * values are in pixels, not dp.
     */
    fun showScrollableDialog(title: String, message: String) {
                val dialog = AlertDialog.Builder(this)
                    .setTitle(title)
                    .setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
                    .create()

                // Создаём ScrollView + TextView
                val scrollView = ScrollView(this).apply {
                    addView(TextView(this@MainActivity).apply {
                        text = message
                        setPadding(32, 16, 32, 16)
                        textSize = 16f
                    })
                }
                dialog.setView(scrollView)
                dialog.show()
            }
        }
