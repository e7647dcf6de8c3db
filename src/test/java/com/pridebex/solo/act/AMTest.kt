/*
 * Drives the main screen under Robolectric through the same path as the launcher, with state
 * seeded in MMKV before each launch. The helpers build on one another: storeServers seeds the
 * import, launch opens a screen and keeps its controller, and connect selects a server and taps
 * connect. Looper time is advanced with idle before UI state is read. After each test closeScreens
 * tears down every screen and resets the core.
 */
package com.pridebex.solo.act

import android.app.Activity
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.net.toUri
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.button.MaterialButton
import com.pridebex.solo.R
import com.pridebex.solo.ng.util.AngConfigManager
import com.pridebex.solo.ng.viewmodel.MainViewModel
import com.tencent.mmkv.MMKV
import libv2ray.V2RayCore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class AMTest {
    /**
     * Fetched on every use rather than once when the test object is built.
     */
    private val prefs get() = MMKV.defaultMMKV()
    /**
     * The store URI that the update and rate tests expect to be opened.
     */
    private val store = "market://details?id=com.pridebex.solo"
    /**
     * Three links, one per line: a vmess Base64 JSON whose port is the string "443", which getInt
     * still reads as 443; a vless link with ws and tls; and a trojan link. Their remarks are Auto,
     * Germany and Sweden.
     */
    private val servers = "vmess://" + base64("""{"ps":"Auto","add":"auto.example.com","port":"443","id":"u1"}""") +
        "\nvless://u2@de.example.com:8443?type=ws&security=tls#Germany\ntrojan://pw@se.example.com:443#Sweden"

    private fun base64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())

    /**
     * Runs queued main-looper tasks and advances its clock by ms, so delayed posts come due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    // The next activity started, past the notification permission request.
    private fun next(activity: Activity) = generateSequence { shadowOf(activity).nextStartedActivity }
        .firstOrNull { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }

    /**
     * Every controller launch() creates, destroyed in closeScreens.
     */
    private val screens = mutableListOf<ActivityController<AM>>()

    // Starts the app as the launcher does: AI, then AM from the intent that AI starts.
    private fun launch(): AM {
        // The intent AM is built from carries the extra from=AI that AI adds; the controller is
        // kept for teardown.
        val ai = Robolectric.buildActivity(AI::class.java).setup().get()
        return Robolectric.buildActivity(AM::class.java, next(ai)).setup().also { screens += it }.get()
    }

    /**
     * The MainViewModel scoped to that screen.
     */
    private fun model(am: AM) = ViewModelProvider(am)[MainViewModel::class.java]

    private fun text(am: AM, id: Int) = am.findViewById<TextView>(id).text.toString()

    private fun tapConnect(am: AM) {
        am.findViewById<View>(R.id.btn_connect).performClick()
        // Lets the work the click posted to the main looper run before the caller checks the
        // screen.
        idle()
    }

    // What AM imports on a first launch from the launcher.
    private fun storeServers(text: String) {
        // Raw text, Base64 or plain, goes under SERVERS; the flag is cleared so the first-launch
        // test can see a launch set it.
        prefs.encode("SERVERS", text)
        prefs.encode("IS_SERVERS_IMPORTED_IN_MAIN", false)
    }

    // Imports the servers on a first launch, selects the second (Germany) and taps connect.
    private fun connect(): AM {
        storeServers(base64(servers))
        val am = launch()
        // Written after launch, once the cache holds the imported servers, and before the wait and
        // tap; de.example.com:8443 is what the connect test finds in the core config.
        prefs.encode("SELECTED_SERVER", model(am).serversCache[1].guid)
        idle(500)
        tapConnect(am)
        return am
    }

    private fun menuItem(am: AM, id: Int) {
        idle()
        // Triggers the toolbar item as if chosen, after pending work has run.
        am.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
    }

    /**
     * The last dialog shown in this test, cast for access to its buttons.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun press(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        idle()
    }

    // The broadcast manager outlives a test, so each test's screens are closed and the core stopped.
    @After
    fun closeScreens() {
        screens.forEach { it.pause().stop().destroy() }
        // Clearing config also makes V2RayCore.isRunning false, since it only tests config for
        // null.
        V2RayCore.config = null
    }

    @Test
    fun mainScreenOpensNotConnected() {
        val am = launch()
        assertEquals(am.getString(R.string.app_name_fa), am.title)
        assertEquals("${am.getString(R.string.your_id)} nil", text(am, R.id.text_view_server_id))
        // One launch leaves the run counter at 2.
        assertEquals(2, prefs.decodeInt("RUN_COUNT", 0))
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(am).lastRequestedPermission.requestedPermissions[0])
        assertEquals(12f, am.findViewById<TextView>(R.id.textview_remain_days).textSize)
        // Connection state is read only after 500 ms of looper time.
        idle(500)
        val connect = am.findViewById<MaterialButton>(R.id.btn_connect)
        assertEquals(am.getString(R.string.notConnected), text(am, R.id.text_connection))
        assertEquals(am.getString(R.string.connect), connect.text)
        assertEquals(R.drawable.power, shadowOf(connect.icon).createdFromResId)
        // With no server selected, the location reads auto_location with the speed icon.
        assertEquals(am.getString(R.string.auto_location), text(am, R.id.text_server_location_name))
        assertEquals(R.drawable.round_speed_24, shadowOf(am.findViewById<ImageView>(R.id.server_flag).drawable).createdFromResId)

        // A second screen launched after PROGRESS is set to 51 shows the larger text and hides the
        // premium button.
        prefs.encode("PROGRESS", 51)
        val premium = launch()
        assertEquals(14f, premium.findViewById<TextView>(R.id.textview_remain_days).textSize)
        assertEquals(View.GONE, premium.findViewById<View>(R.id.button_go_premium).visibility)
    }

    @Test
    fun remainingTimeIsShownInDaysHoursAndMinutes() {
        // TIME read as minutes: 1500 is 25 hours, so 1 day and 1 hour; 90 is 1 hour and 30 mins;
        // 2880 is exactly 48 hours, so no hour part appears.
        for ((time, shown) in listOf(1500 to "1 day and\n1 hour", 90 to "1 hour and\n30 mins", 2880 to "2 days")) {
            prefs.encode("TIME", time)
            assertEquals(shown, text(launch(), R.id.textview_remain_days))
        }
    }

    @Test
    fun copyPutsTheIdOnTheClipboard() {
        prefs.encode("USER_ID", "u-42")
        val am = launch()
        val clipboard = am.getSystemService(ClipboardManager::class.java)
        // Both the button and the card copy USER_ID.
        for (id in intArrayOf(R.id.button_copy_id, R.id.card_user_id)) {
            // Cleared first so that each view's copy is checked on its own.
            clipboard.clearPrimaryClip()
            am.findViewById<View>(id).performClick()
            assertEquals("u-42", clipboard.primaryClip!!.getItemAt(0).text)
            idle()
            assertEquals(am.getString(R.string.id_copied), text(am, com.google.android.material.R.id.snackbar_text))
        }
    }

    @Test
    fun backAndGamepadBMoveTheTaskBack() {
        for (key in intArrayOf(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BUTTON_B)) {
            val am = launch()
            // A down and up of either key moves the task back while the activity is not finishing.
            am.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
            am.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
            assertTrue(shadowOf(am).isTaskMovedToBack)
            assertFalse(am.isFinishing)
        }
    }

    @Test
    fun firstLaunchImportsTheStoredServersOnce() {
        storeServers(base64(servers))
        val remarks = listOf("Auto", "Germany", "Sweden")
        assertEquals(remarks, model(launch()).serversCache.map { it.config.remarks })
        assertTrue(prefs.decodeBool("IS_SERVERS_IMPORTED_IN_MAIN", false))
        // A second launch still lists three servers, so the import doesn't run twice.
        assertEquals(remarks, model(launch()).serversCache.map { it.config.remarks })
    }

    @Test
    fun importTakesPlainLinksAndSkipsUnreadableOnes() {
        // Plain links, not Base64, are imported too.
        storeServers(servers)
        val model = model(launch())
        assertEquals(3, model.serversCache.size)
        // Neither line parses, the vless one for lack of a port, so 0 is returned and nothing is
        // written.
        assertEquals(0, AngConfigManager.importBatchConfig("not a link\nvless://no-port@de.example.com", "", true))
        // The ss credential is Base64 of method:password, split into aes-256-gcm and secret.
        val ss = "ss://" + base64("aes-256-gcm:secret") + "@ss.example.com:8388#SS"
        // append true keeps the three existing servers; after reloading, the ss server is fourth.
        assertEquals(1, AngConfigManager.importBatchConfig(ss, "", true))
        model.reloadServerList()
        val config = model.serversCache.last().config
        assertEquals(listOf(4, "aes-256-gcm", "secret"), listOf(model.serversCache.size, config.method, config.credential))
    }

    @Test
    fun connectStartsTheCoreAndShowsTheServer() {
        val am = connect()
        // The core's JSON carries the selected server's address and port.
        assertTrue(V2RayCore.config!!.contains(""""address":"de.example.com","port":8443"""))
        val connect = am.findViewById<MaterialButton>(R.id.btn_connect)
        assertEquals(am.getString(R.string.youConnected), text(am, R.id.text_connection))
        assertEquals(am.getString(R.string.connected), connect.text)
        assertEquals(R.drawable.done, shadowOf(connect.icon).createdFromResId)
        // The remarks are followed by the list position, 1, and the Germany flag is shown.
        assertEquals("Germany 1", text(am, R.id.text_server_location_name))
        assertEquals(R.drawable.germany__flag, shadowOf(am.findViewById<ImageView>(R.id.server_flag).drawable).createdFromResId)
    }

    @Test
    fun connectNeedsASelectedServerAndShowsPositionZeroAsAuto() {
        storeServers(servers)
        val am = launch()
        idle(500)
        // With no SELECTED_SERVER yet, the core config stays null and the screen stays not
        // connected.
        tapConnect(am)
        assertNull(V2RayCore.config)
        assertEquals(am.getString(R.string.notConnected), text(am, R.id.text_connection))
        // Position 0 shows auto_location rather than its remarks.
        prefs.encode("SELECTED_SERVER", model(am).serversCache[0].guid)
        tapConnect(am)
        assertEquals(am.getString(R.string.youConnected), text(am, R.id.text_connection))
        assertEquals(am.getString(R.string.auto_location), text(am, R.id.text_server_location_name))
    }

    @Test
    fun updateDialogOpensTheStore() {
        prefs.encode("UPDATE_AVAILABLE", true)
        // After connect the update dialog is the latest one; it can't be cancelled and its message
        // is formatted with 5.
        val am = connect()
        val dialog = latestDialog()
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals(am.getString(R.string.updateMessage, 5), dialog.findViewById<TextView>(R.id.text_view_message)!!.text)
        // With activity checking off every intent is recorded, so the first press opens the market
        // URI.
        press(dialog, DialogInterface.BUTTON_POSITIVE)
        assertEquals(store, next(am)?.dataString)

        val web = "https://play.google.com/store/apps/details?id=com.pridebex.solo"
        // Now only a browser resolves the web URL, so the market intent cannot start and the press
        // is expected to fall back to the web address.
        shadowOf(am.application).checkActivities(true)
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        shadowOf(am.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, web.toUri()), browser)
        press(dialog, DialogInterface.BUTTON_POSITIVE)
        assertEquals(web, next(am)?.dataString)
        tapConnect(am)
        assertTrue(latestDialog().isShowing)
    }

    @Test
    fun rateWithFourStarsOpensTheStore() {
        // With RUN_COUNT preset to 2, the rate dialog is the latest one after connect.
        prefs.encode("RUN_COUNT", 2)
        val am = connect()
        val dialog = latestDialog()
        assertEquals(am.getString(R.string.enjoying_s, am.getString(R.string.app_name)), dialog.findViewById<TextView>(R.id.textView2)!!.text)
        // Four stars and rate set RATED and open the store URI.
        dialog.findViewById<RatingBar>(R.id.rating_bar)!!.rating = 4f
        dialog.findViewById<View>(R.id.btn_rate)!!.performClick()
        assertTrue(prefs.decodeBool("RATED", false))
        assertEquals(store, next(am)?.dataString)
    }

    @Test
    fun lowRatingOpensNothingAndNotNowOnlyCloses() {
        prefs.encode("RUN_COUNT", 2)
        val am = connect()
        // Two stars still set RATED, but nothing is started.
        latestDialog().findViewById<RatingBar>(R.id.rating_bar)!!.rating = 2f
        latestDialog().findViewById<View>(R.id.btn_rate)!!.performClick()
        assertTrue(prefs.decodeBool("RATED", false))
        assertNull(next(am))

        // Cleared and reseeded with RUN_COUNT 5 for a second screen.
        prefs.encode("RATED", false)
        prefs.encode("RUN_COUNT", 5)
        val again = connect()
        val dialog = latestDialog()
        // Not now closes the dialog, leaves RATED false and starts nothing.
        dialog.findViewById<View>(R.id.btn_not_now)!!.performClick()
        assertFalse(dialog.isShowing)
        assertFalse(prefs.decodeBool("RATED", false))
        assertNull(next(again))
    }

    @Test
    fun privacyItemShowsThePolicyAsALink() {
        val am = launch()
        menuItem(am, R.id.privacy)
        val dialog = latestDialog()
        assertEquals(am.getString(R.string.app_name), dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        val text = dialog.findViewById<TextView>(R.id.text_more_info)!!.text as Spanned
        // Exactly one clickable span, and it covers the privacyPolicy text.
        val span = text.getSpans(0, text.length, ClickableSpan::class.java).single()
        val policy = am.getString(R.string.privacyPolicy)
        assertEquals(policy, text.substring(text.getSpanStart(span), text.getSpanEnd(span)))
        press(dialog, DialogInterface.BUTTON_POSITIVE)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun channelItemOpensTheStoredChannel() {
        val am = launch()
        // With checking on and no CHANNEL stored, nothing starts and no exception reaches the
        // test.
        shadowOf(am.application).checkActivities(true)
        menuItem(am, R.id.channel)
        assertNull(next(am))
        shadowOf(am.application).checkActivities(false)
        // Once a channel is stored and checking is off, it opens as ACTION_VIEW of that URL.
        prefs.encode("CHANNEL", "https://t.me/some_channel")
        menuItem(am, R.id.channel)
        val intent = next(am)!!
        assertEquals(listOf(Intent.ACTION_VIEW, "https://t.me/some_channel"), listOf(intent.action, intent.dataString))
    }

    @Test
    fun showMessageClosesOnOkAndOpensSupport() {
        val am = launch()
        // showMessage takes the message and a support URL, under the app_name_fa title.
        am.showMessage("No server answered", "https://example.com/support")
        val dialog = latestDialog()
        assertEquals(am.getString(R.string.app_name_fa), dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals("No server answered", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        press(dialog, DialogInterface.BUTTON_POSITIVE)
        assertFalse(dialog.isShowing)
        am.showMessage("No server answered", "https://example.com/support")
        // The neutral button opens the support URL.
        press(latestDialog(), DialogInterface.BUTTON_NEUTRAL)
        assertEquals("https://example.com/support", next(am)?.dataString)
    }
}
