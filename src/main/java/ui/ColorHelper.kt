package ui

import android.content.Context
import com.google.android.material.color.MaterialColors

object ColorHelper {
    // Theme colours by index; 1 is the screen's background, so bars coloured with it match the
    // screen by day and by night.
    private val palette = intArrayOf(android.R.attr.colorPrimary, android.R.attr.colorBackground)

    fun getColor(index: Int, context: Context) = MaterialColors.getColor(context, palette[index], 0)
}
