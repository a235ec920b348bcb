/*
 * Builds one round swatch per palette entry into a grid when the dialog is created. Each swatch
 * reports its hex code and dismisses the dialog. Sizes are given in dp and turned into pixels with
 * the screen density. The title, which may be null, goes into the dialog's own title view, because
 * the window title is removed.
 */
package com.ralbelor.v2.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.GridLayout
import android.widget.TextView
import com.ralbelor.R

/**
 * Lets the user pick an event colour from a fixed palette. The colour is handed to onColorSelected
 * as hex without '#', e.g. "FF0000", and the dialog closes.
 */
class SelectColorDialog(context: Context, private val title: String?, private val onColorSelected: (String) -> Unit) :
    Dialog(context) {

    /**
     * Hex codes without '#', the form passed to onColorSelected; the '#' is added only when a code
     * is parsed for drawing.
     */
    private val colors = arrayOf(
        "F44336", "E91E63", "9C27B0", "673AB7",
        "3F51B5", "2196F3", "03A9F4", "00BCD4",
        "009688", "4CAF50", "8BC34A", "CDDC39",
        "FFEB3B", "FFC107", "FF9800", "795548"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_select_color)
        findViewById<TextView>(R.id.tvDialogTitle).text = title

        val grid = findViewById<GridLayout>(R.id.grdColors)
        val density = context.resources.displayMetrics.density
        // Math.round of a Float gives an Int. At a density of 2.0, the 40 dp swatch is 80 px and
        // the 6 dp margin is 12 px.
        val size = Math.round(40 * density)
        val margin = Math.round(6 * density)
        for (color in colors) {
            val view = View(context)
            val circle = GradientDrawable()
            circle.shape = GradientDrawable.OVAL
            circle.setColor(Color.parseColor("#$color"))
            // The stroke is 1 dp wide in light grey, so each circle has a visible edge.
            circle.setStroke(Math.round(density), Color.LTGRAY)
            view.background = circle
            // The hex code also serves as the accessibility description.
            view.contentDescription = color
            view.setOnClickListener {
                onColorSelected(color)
                dismiss()
            }
            val params = GridLayout.LayoutParams()
            params.width = size
            params.height = size
            params.setMargins(margin, margin, margin, margin)
            grid.addView(view, params)
        }
        findViewById<View>(R.id.btnCancel).setOnClickListener { dismiss() }
    }
}
