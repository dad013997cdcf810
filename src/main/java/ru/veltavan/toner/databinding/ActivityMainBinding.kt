/*
 * Wraps the inflated main layout and looks up each control once, so callers reach the widgets as
 * typed properties instead of calling findViewById themselves. The private constructor leaves
 * inflate as the only way to build one. The property initializers then run in declaration order
 * against that root. If the layout's root is not a LinearLayout, the cast throws
 * ClassCastException. An id that is missing from the layout makes construction throw instead of
 * yielding a null property.
 */
package ru.veltavan.toner.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.Spinner
import ru.veltavan.toner.R

/**
 * View binding for res/layout/activity_main.xml, written by hand in place of the class that
 * Gradle's view binding generates.
 */
class ActivityMainBinding private constructor(val root: LinearLayout) {
    val spinner: Spinner = root.findViewById(R.id.spinner)
    val but05tup: Button = root.findViewById(R.id.but05tup)
    val but05tdown: Button = root.findViewById(R.id.but05tdown)
    val buttonup: Button = root.findViewById(R.id.buttonup)
    val buttondown: Button = root.findViewById(R.id.buttondown)
    val rgDuration: RadioGroup = root.findViewById(R.id.rgDuration)
    val butT: Button = root.findViewById(R.id.butT)
    val butT35: Button = root.findViewById(R.id.butT35)
    val butT6: Button = root.findViewById(R.id.butT6)
    val butT46: Button = root.findViewById(R.id.butT46)
    val butTD35: Button = root.findViewById(R.id.butTD35)
    val butD7: Button = root.findViewById(R.id.butD7)
    val butTD7: Button = root.findViewById(R.id.butTD7)
    val butt35: Button = root.findViewById(R.id.butt35)
    val butt6: Button = root.findViewById(R.id.butt6)
    val butt46: Button = root.findViewById(R.id.butt46)
    val buttD35: Button = root.findViewById(R.id.buttD35)
    val butHelp: Button = root.findViewById(R.id.butHelp)

    companion object {
        // The layout is inflated with a null parent and attachToRoot false, so the root's own
        // layout attributes have no parent to apply to, and the view stays detached until a caller
        // adds root somewhere.
        fun inflate(inflater: LayoutInflater): ActivityMainBinding =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as LinearLayout)
    }
}
