/*
 * Draws a red bar across the full width, centred vertically; updateAmplitude stores the level and
 * requests a redraw.
 */
package com.drasavio.scribeq

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

/** A bar whose height follows the microphone's level. */
class WavelengthView(context: Context) : View(context) {
    private val paint = Paint().apply { color = Color.RED }
    private var amplitude = 0f

    fun updateAmplitude(value: Float) {
        amplitude = value
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // With a height of 24, amplitude 0.5 gives half 6, a bar from 6 to 18; amplitude 0 still
        // leaves a 2 px line.
        val half = maxOf(1f, amplitude * height / 2)
        canvas.drawRect(0f, height / 2 - half, width.toFloat(), height / 2 + half, paint)
    }
}
