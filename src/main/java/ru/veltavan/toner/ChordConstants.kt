/*
 * Holds constant arrays of frequency ratios, each listing tones as multiples of the tonic
 * frequency.
 */
package ru.veltavan.toner

class ChordConstants {
    // Equal-tempered frequency ratios of chord tones relative to the tonic
    companion object {
        /**
         * Each ratio is 2^(n/12) for n semitones above the tonic: 1.4983 is seven, 1.2599 four.
         */
        val MAJOR_6: DoubleArray = doubleArrayOf(2.0,1.4983,1.2599,1.0)
        val DOMINANT_7: DoubleArray = doubleArrayOf(1.1225, 1.3348, 1.1225, 0.7492)
        /**
         * Differs from MAJOR_6 only by 1.1892, the three-semitone minor third.
         */
        val MINOR_6: DoubleArray = doubleArrayOf(2.0,1.4983,1.1892,1.0)
        val MAJOR_53: DoubleArray = doubleArrayOf(1.4983, 1.2599, 1.0)
        val MINOR_53: DoubleArray = doubleArrayOf(1.4983, 1.1892, 1.0)
        val MAJOR_64: DoubleArray = doubleArrayOf(1.0, 1.2599, 1.0, 0.7492, 1.0)
        val MINOR_64: DoubleArray = doubleArrayOf(1.0, 1.1892, 1.0, 0.7492, 1.0)
        /**
         * Ratios below 1.0 lie under the tonic: 0.9439 is one semitone down, 0.7492 five.
         */
        val MAJOR_TO_DOMINANT_53: DoubleArray = doubleArrayOf(1.0, 1.2599, 1.1225, 0.9439, 0.7492)
        val MINOR_TO_DOMINANT_53: DoubleArray = doubleArrayOf(1.0, 1.1892, 1.1225, 0.9439, 0.7492)
        val MAJOR_TO_DOMINANT_7: DoubleArray = doubleArrayOf(1.0, 1.2599, 1.0, 1.1225, 1.3348, 1.1225, 0.9439, 0.7492)
        val MAJOR_TO_DOMINANT_7_v2: DoubleArray = doubleArrayOf(1.0, 1.2599, 1.0, 1.3348, 1.1225, 0.9439, 0.7492)
        val TONIC: DoubleArray = doubleArrayOf(1.0)
    }
}
