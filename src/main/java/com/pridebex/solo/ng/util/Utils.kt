package com.pridebex.solo.ng.util

import android.content.Context
import android.content.res.Configuration
import android.util.Base64

object Utils {

    fun getDarkModeStatus(context: Context) =
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    // The folder for the core's asset files, made when missing.
    fun userAssetPath(context: Context): String = context.getDir("assets", Context.MODE_PRIVATE).absolutePath

    // Base64, standard or URL-safe, padding optional, to UTF-8 text; "" when the text isn't Base64.
    fun decode(text: String) = try {
        String(Base64.decode(text.replace('-', '+').replace('_', '/'), Base64.DEFAULT))
    } catch (e: IllegalArgumentException) {
        ""
    }
}
