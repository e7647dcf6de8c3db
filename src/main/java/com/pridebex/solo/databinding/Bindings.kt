/*
 * Wraps four layouts: each companion inflate() inflates its layout with no parent, casts the root
 * to the type its wrapper expects and builds the wrapper, whose properties are all looked up once,
 * in the constructor. A root of another type fails with ClassCastException inside inflate(). An id
 * missing from the layout makes construction fail, because findViewById's result is stored in a
 * non-null property. Screens read only these properties, so an id or root change in a layout needs
 * the matching change here.
 */
package com.pridebex.solo.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.pridebex.solo.R

// View bindings written by hand, since no binding generator runs in this build: one property
// for each view that the code uses, looked up in the inflated layout.

class AMBinding(val root: DrawerLayout) {
    /**
     * The drawer is the root itself, so no lookup is needed.
     */
    val drawerLayout = root
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val navView: NavigationView = root.findViewById(R.id.nav_view)
    val textViewServerId: TextView = root.findViewById(R.id.text_view_server_id)
    val cardUserId: MaterialCardView = root.findViewById(R.id.card_user_id)
    val buttonCopyId: Button = root.findViewById(R.id.button_copy_id)
    val progressRemainDays: CircularProgressIndicator = root.findViewById(R.id.progress_remain_days)
    val textviewRemainDays: TextView = root.findViewById(R.id.textview_remain_days)
    val buttonGoPremium: MaterialButton = root.findViewById(R.id.button_go_premium)
    val buttonSplitTunneling: MaterialButton = root.findViewById(R.id.button_split_tunneling)
    val linServerInfo: LinearLayout = root.findViewById(R.id.lin_server_info)
    val serverFlag: ImageView = root.findViewById(R.id.server_flag)
    val textServerLocationName: TextView = root.findViewById(R.id.text_server_location_name)
    val textConnection: TextView = root.findViewById(R.id.text_connection)
    val animeConnecting: LottieAnimationView = root.findViewById(R.id.anime_connecting)
    val animeNotConnected: LottieAnimationView = root.findViewById(R.id.anime_not_connected)
    val animeConnected: LottieAnimationView = root.findViewById(R.id.anime_connected)
    val btnConnect: MaterialButton = root.findViewById(R.id.btn_connect)

    companion object {
        // With a null parent the root's layout_ attributes are ignored; the caller supplies the
        // parent or window the view goes into.
        fun inflate(inflater: LayoutInflater) = AMBinding(inflater.inflate(R.layout.a_m, null) as DrawerLayout)
    }
}

class UpdateBinding(val root: TextView) {
    /**
     * The update layout is a single TextView, so the message view and the root are one object.
     */
    val textViewMessage = root

    companion object {
        fun inflate(inflater: LayoutInflater) = UpdateBinding(inflater.inflate(R.layout.update, null) as TextView)
    }
}

class PrivacyDialogBinding(val root: TextView) {
    /**
     * Same shape as UpdateBinding: the root is the only view.
     */
    val textMoreInfo = root

    companion object {
        fun inflate(inflater: LayoutInflater) = PrivacyDialogBinding(inflater.inflate(R.layout.privacy_dialog, null) as TextView)
    }
}

/**
 * The root is kept as a plain View, so any root type is accepted; only the four ids below must
 * exist in it.
 */
class RateDialogBinding(val root: View) {
    val textView2: TextView = root.findViewById(R.id.textView2)
    val ratingBar: RatingBar = root.findViewById(R.id.rating_bar)
    val btnRate: Button = root.findViewById(R.id.btn_rate)
    val btnNotNow: Button = root.findViewById(R.id.btn_not_now)

    companion object {
        fun inflate(inflater: LayoutInflater) = RateDialogBinding(inflater.inflate(R.layout.rate_dialog, null))
    }
}
