package helper

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.core.net.toUri
import com.google.android.material.R
import com.google.android.material.color.MaterialColors
import com.tencent.mmkv.MMKV

object AppHelper {

    fun mmkv() = MMKV.defaultMMKV()

    fun getProgress() = mmkv().decodeInt("PROGRESS", 0)

    fun locale(context: Context) = context.resources.configuration.locales[0]

    // The tint of icons drawn on a primary-coloured button.
    fun getColor(context: Context) = MaterialColors.getColor(context, R.attr.colorOnPrimary, 0)

    // Each link's text in the view becomes a clickable span that calls its listener.
    fun makeLinks(textView: TextView, vararg links: Pair<String, View.OnClickListener>) {
        val text = SpannableString(textView.text)
        for ((link, listener) in links) {
            val start = text.indexOf(link)
            if (start < 0) continue
            val span = object : ClickableSpan() {
                override fun onClick(view: View) = listener.onClick(view)
            }
            text.setSpan(span, start, start + link.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.text = text
    }

    // A link that no app opens, such as the "NIL" channel when none is stored, opens nothing.
    fun openUrl(context: Context, url: String) = try {
        context.startActivity(Intent(Intent.ACTION_VIEW, url.toUri()))
    } catch (e: ActivityNotFoundException) {
    }
}
