/*
 * Runs the main screen that starts V2Ray through V2RayServiceManager. It sets up the drawer,
 * toolbar and edge-to-edge layout, imports or reloads the server list, and shows the connection
 * state. State changes arrive two ways: as local broadcasts of V2RayServiceManager.ACTION_STATE
 * and as the view model's isRunning LiveData. Both lead to updateConnectionUi, which redraws the
 * connect button and animations and may show an update or rating dialog. Settings are kept in MMKV
 * under string keys such as SELECTED_SERVER, RUN_COUNT and TIME, and several methods read them.
 * The receiver registered in onCreate is unregistered in onDestroy.
 */
package com.pridebex.solo.act

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.navigation.NavigationView
import com.google.android.material.progressindicator.CircularProgressIndicatorSpec
import com.google.android.material.progressindicator.IndeterminateDrawable
import com.google.android.material.snackbar.Snackbar
import com.pridebex.solo.R
import com.pridebex.solo.databinding.AMBinding
import com.pridebex.solo.databinding.PrivacyDialogBinding
import com.pridebex.solo.databinding.RateDialogBinding
import com.pridebex.solo.databinding.UpdateBinding
import com.pridebex.solo.ng.service.V2RayServiceManager
import com.pridebex.solo.ng.util.AngConfigManager
import com.pridebex.solo.ng.util.Utils
import com.pridebex.solo.ng.viewmodel.MainViewModel
import com.tencent.mmkv.MMKV
import helper.AppHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ui.ColorHelper
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Suppresses deprecation warnings for the whole class, which covers the window status bar and
 * navigation bar color setters used in onCreate.
 */
@Suppress("DEPRECATION")
class AM : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    private lateinit var binding: AMBinding

    /**
     * Set by showConnectingState and cleared at the start of every updateConnectionUi call.
     */
    private var isConnecting = false
    /**
     * Limits the rating dialog to one showing per activity instance. It resets when the activity
     * is recreated, unlike the stored RATED flag.
     */
    private var isRateDialogShown = false
    /**
     * Bound to the main looper, so the delayed runnable posted in updateRunStats touches views on
     * the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val prefs: MMKV by lazy { MMKV.defaultMMKV() }

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity reaches STARTED. The grant result is ignored.
     */
    private val activityResultLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted -> }

    private val mainViewModel: MainViewModel by viewModels()
    /**
     * Any ACTION_STATE broadcast triggers a full redraw. The intent's contents are not read; the
     * state comes from mainViewModel.isRunning instead.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            updateConnectionUi()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = AMBinding.inflate(
            layoutInflater
        )
        setContentView(

            binding.root
        )
        // Lets content draw behind the system bars. The insets listener further down pads the root
        // back so that views are not hidden under the bars.
        WindowCompat.setDecorFitsSystemWindows(

            window,

            false
        )
        // Paired with the unregister call in onDestroy.
        LocalBroadcastManager.getInstance(

            this
        ).registerReceiver(

            broadcastReceiver,

            IntentFilter(

                V2RayServiceManager.ACTION_STATE
            )
        )
        window.statusBarColor = ColorHelper.getColor(

            1,

            this
        )
        window.navigationBarColor = ColorHelper.getColor(

            1,

            this
        )
        // Written unconditionally on every create, so the not-running branch of updateConnectionUi
        // shows the automatic location.
        prefs.putBoolean(

            "IS_SMART",

            true
        )
        // Requires the launching intent to carry extras; the !! throws when it has none. A missing
        // "from" key defaults to "AI".
        val bundle = intent.extras!!
        val from = bundle.getString(

            "from",

            "AI"
        )

        // The stored flag defaults to true, so the import runs only when the flag was explicitly
        // saved as false and "from" is "AI". The flag is then set to true, so later launches just
        // reload the list.
        if (from == "AI" && !prefs.decodeBool("IS_SERVERS_IMPORTED_IN_MAIN",true)) {
            importServersFrom(

                prefs.decodeString("SERVERS")
            )
            prefs.putBoolean(

                "IS_SERVERS_IMPORTED_IN_MAIN",

                true
            )
        } else mainViewModel.reloadServerList()
        setTitle(getString(R.string.app_name_fa))
        setSupportActionBar(binding.toolbar)
        val toggle = ActionBarDrawerToggle(
            this,
            binding.drawerLayout,
            binding.toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        binding.drawerLayout.addDrawerListener(
            toggle
        )
        // Called after addDrawerListener so the toolbar icon matches the drawer's current open or
        // closed state.
        toggle.syncState()
        binding.navView.setNavigationItemSelectedListener(
            this
        )
        // Falls back to the literal "nil" when no USER_ID is stored; copyIdToClipboard uses the
        // same fallback.
        binding.textViewServerId.text = "${getString(R.string.your_id)} ${prefs.decodeString("USER_ID", "nil")}"
        WindowCompat.getInsetsController(

            window,

            window.decorView
        ).apply {
            // A light bar appearance means dark icons. It is chosen when the app is not in dark
            // mode so the icons stay visible.
            isAppearanceLightStatusBars = !Utils.getDarkModeStatus(this@AM)
            isAppearanceLightNavigationBars = !Utils.getDarkModeStatus(this@AM)
        }
        // Applies the system bar insets as padding on the root and returns them unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(
            binding.root
        ) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
        binding.btnConnect.setOnClickListener {
            startVpnIfServerSelected()
        }

        updateRunStats()

        binding.buttonCopyId.setOnClickListener {
            copyIdToClipboard()
        }

        binding.cardUserId.setOnClickListener {
            copyIdToClipboard()
        }

        // The navigation header must contain these views; a missing one is reported by its resource name
        val headerView = binding.navView.getHeaderView(0)
        val headerPremiumButton = headerView.findViewById<MaterialButton>(R.id.button_go_premium)
        val missingHeaderViewId = when {
            headerPremiumButton == null -> R.id.button_go_premium
            headerView.findViewById<LinearLayout>(R.id.linearLayout) == null -> R.id.linearLayout
            headerView.findViewById<MaterialCardView>(R.id.materialCardView7) == null -> R.id.materialCardView7
            headerView.findViewById<TextView>(R.id.textView4) == null -> R.id.textView4
            else -> 0
        }
        // 0 is never a valid resource ID, so it marks the case where all four header views were
        // found.
        if (missingHeaderViewId != 0) {
            throw NullPointerException(
                "Missing required view with ID: " + headerView.resources.getResourceName(missingHeaderViewId)
            )
        }
        headerPremiumButton.setOnClickListener { }

        binding.buttonSplitTunneling.setOnClickListener {  }

        binding.buttonGoPremium.setOnClickListener { }

        // Changes to isRunning and local broadcasts both lead to updateConnectionUi, so the same
        // state can be drawn more than once.
        mainViewModel.apply {
            selectServerAction.observe(this@AM) { }
            timerAction.observe(this@AM) { }
            isRunning.observe(this@AM) { updateConnectionUi() }
            startListenBroadcast()
        }

        Utils.userAssetPath(this)
        lifecycleScope.launch(Dispatchers.IO) { }
        lifecycleScope.launch(Dispatchers.IO) { }

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activityResultLauncher.launch(
                Manifest.permission.POST_NOTIFICATIONS
            )
        }
    }

    /**
     * Returning false tells NavigationView not to show the tapped item as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        return false
    }

    /**
     * Builds a fresh dialog on each call. AppHelper.makeLinks turns the privacy-policy phrase
     * inside textMoreInfo into a link.
     */
    fun gotoPolicy(item: MenuItem) {
        val builder = MaterialAlertDialogBuilder(this)
        val privacyBinding = PrivacyDialogBinding.inflate(layoutInflater)
        builder.setTitle(getString(R.string.app_name))
        builder.setView(privacyBinding.root)
        AppHelper.makeLinks(
            privacyBinding.textMoreInfo,
            Pair(getString(R.string.privacyPolicy), View.OnClickListener { })
        )
        builder.setPositiveButton(getString(R.string.ok)) { dialog, _ ->
            dialog.dismiss()
        }
        builder.show()
    }

    fun gotoTel(item: MenuItem) {
        // Opens whatever is stored under CHANNEL, or the literal "NIL" when the key is absent.
        AppHelper.openUrl(this, prefs.decodeString("CHANNEL", "NIL").toString())
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(
            R.menu.menu,
            menu
        )
        return super.onCreateOptionsMenu(
            menu
        )
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(
            this
        ).unregisterReceiver(
            broadcastReceiver
        )
        super.onDestroy(
        )
    }

    /**
     * Back and gamepad B send the task to the background instead of finishing the activity, so
     * onDestroy and the receiver unregistration do not run there. With false passed,
     * moveTaskToBack only acts when this activity is the root of its task.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_BUTTON_B) {
            moveTaskToBack(
                false
            )
            return true
        }
        return super.onKeyDown(
            keyCode,

            event
        )
    }

    override fun onResume() {
        super.onResume(
        )
    }

    /**
     * Imports a batch of server configs and refreshes the list only if at least one config was
     * added.
     */
    private fun importServersFrom(servers: String?) {
        val subid = ""
        // subid is always empty here, so the configs go into the view model's current
        // subscriptionId and append is true.
        val subscriptionId = if (subid.isEmpty()) mainViewModel.subscriptionId else subid
        val append = subid.isEmpty()
        var count = AngConfigManager.importBatchConfig(servers, subscriptionId, append)
        // The raw text is tried first. If it yields zero or fewer configs, the Utils.decode form
        // is tried, which needs servers to be non-null because of the !!.
        if (count <= 0) {
            count = AngConfigManager.importBatchConfig(Utils.decode(servers!!), subscriptionId, append)
        }
        if (count > 0) {
            mainViewModel.reloadServerList()
        }
    }

    private fun setProgressColor(progress: Int) {
        // Animates the indicator to the new value before the colors are picked by range.
        binding.progressRemainDays.setProgressCompat(progress, true)
        // The ranges are checked in order, so exactly 30 takes the first branch and gets red, 31
        // to 70 get the middle color, and anything above 70 gets the last. updateRunStats always
        // passes 0, which gives red.
        binding.progressRemainDays.setIndicatorColor(
            when (progress) {
                in 0..30 -> Color.RED
                in 30..70 -> 0xFFFFBF00.toInt()
                else -> 0xFF509A77.toInt()
            }
        )
        binding.progressRemainDays.setTrackColor(
            when (progress) {
                in 0..30 -> 0xFFFFEBEB.toInt()
                in 30..70 -> 0xFFFFFAEB.toInt()
                else -> 0xFFE4F1EC.toInt()
            }
        )
    }

    private fun copyIdToClipboard() {
        val clipboard = getSystemService(
            CLIPBOARD_SERVICE
        ) as ClipboardManager

        // The copied ID uses the same "nil" fallback as the ID shown in onCreate.
        val clip = ClipData.newPlainText(
            "label",

            prefs.decodeString("USER_ID",  "nil")
        )
        clipboard.setPrimaryClip(
            clip
        )
        // Anchored to the copy button so the confirmation appears near it.
        Snackbar.make(
            binding.buttonCopyId,

            getString(R.string.id_copied),
            Snackbar.LENGTH_SHORT
        ).show(
        )
    }

    private fun updateConnectionUi(

    ) {

        // The in-progress state is dropped first. The icon is cleared here and then set again by
        // one of the branches.
        isConnecting = false
        binding.btnConnect.icon = null

        if (mainViewModel.isRunning.value == true) {
            // The stored GUID is mapped to its index in the view model's list, which
            // updateServerInfo uses to read serversCache.
            val selectedServerGuid = prefs.decodeString("SELECTED_SERVER").toString()
            val position = mainViewModel.getPosition(selectedServerGuid)
            updateServerInfo(
                position
            )
            binding.animeConnecting.visibility = View.INVISIBLE
            binding.animeNotConnected.visibility = View.INVISIBLE
            binding.animeConnected.visibility = View.VISIBLE
            binding.animeConnected.progress = 0f
            binding.textConnection.text = getString(
                R.string.youConnected
            )
            binding.btnConnect.text = getString(
                R.string.connected
            )
            binding.btnConnect.icon = ContextCompat.getDrawable(
                applicationContext,
                R.drawable.done
            )
            binding.btnConnect.iconTint = ColorStateList.valueOf(
                AppHelper.getColor(
                    this
                )
            )

            // The update dialog takes priority over the rating prompt and cannot be cancelled. It
            // appears on every connected redraw while UPDATE_AVAILABLE stays true.
            if (prefs.decodeBool("UPDATE_AVAILABLE",  false)) {
                MaterialAlertDialogBuilder(
                    this
                ).let {
                    // A view can sit in one dialog only, so each update dialog gets its own.
                    val updateBinding = UpdateBinding.inflate(layoutInflater)

                    it.setCancelable(
                        false
                    )
                    it.setView(
                        updateBinding.root
                    )
                    updateBinding.textViewMessage.text = getString(
                        R.string.updateMessage,
                        5
                    )
                    it.setTitle(
                        getString(
                            R.string.update
                        )
                    )

                    it.setPositiveButton(
                        getString(
                            R.string.update
                        )
                    ) { _, _ ->
                        openAppInStore()
                    }
                    it.show(

                    )
                }
            } else if (prefs.decodeInt("RUN_COUNT",  1) % 3 == 0 &&  !prefs.decodeBool("RATED",  false) && !isRateDialogShown) {
                // Reached when RUN_COUNT is a multiple of three (for example 3 or 6, but not 4),
                // the user has not rated, and this instance has not shown the prompt yet.
                isRateDialogShown = true
                MaterialAlertDialogBuilder(

                    this
                ).let {
                    val rateBinding = RateDialogBinding.inflate(
                        layoutInflater
                    )
                    rateBinding.textView2.text = getString(
                        R.string.enjoying_s, getString(
                            R.string.app_name
                        )
                    )

                    it.setView(

                        rateBinding.root
                    )
                    // The dialog is shown first so that the button handlers below can dismiss it.
                    val dialog = it.show()
                    rateBinding.btnNotNow.setOnClickListener {
                        dialog.dismiss()
                    }
                    rateBinding.btnRate.setOnClickListener {
                        // RATED is stored as soon as Rate is pressed, whatever the star count, so
                        // the prompt never returns. Only a rating of 3 stars or more opens the
                        // store.
                        prefs.encode(
                            "RATED",

                            true
                        )
                        if (rateBinding.ratingBar.rating >= 3.0f) {
                            openAppInStore()
                        }
                        dialog.dismiss()
                    }
                }
            }
        } else {
            // Reads the key with a default of true, and onCreate always stores true, so this shows
            // the automatic-location entry.
            if (prefs.decodeBool("IS_SMART",  true)) {
                updateServerInfo(
                    0
                )
            }

            binding.animeConnecting.visibility = View.INVISIBLE
            binding.animeNotConnected.visibility = View.VISIBLE
            binding.animeConnected.visibility = View.INVISIBLE
            binding.animeNotConnected.progress = 0f
            binding.textConnection.text = getString(
                R.string.notConnected
            )
            binding.btnConnect.text = getString(
                R.string.connect
            )
            binding.btnConnect.icon = ContextCompat.getDrawable(
                applicationContext,
                R.drawable.power
            )
            binding.btnConnect.iconTint = ColorStateList.valueOf(
                AppHelper.getColor(
                    this
                )
            )
        }

        // Runs after both branches, so the button always ends enabled, checkable and with its icon
        // at the end.
        binding.btnConnect.isEnabled = true
        binding.btnConnect.isCheckable = true
        binding.btnConnect.iconGravity = MaterialButton.ICON_GRAVITY_END
    }

    /**
     * Tries the market URI first. If no activity handles it, the ActivityNotFoundException leads
     * to the web store page, which is sent without the extra flags.
     */
    private fun openAppInStore() {
        val goToMarket = Intent(

            Intent.ACTION_VIEW, "market://details?id=$packageName".toUri()
        )
        // NO_HISTORY keeps the store out of this task's back stack. MULTIPLE_TASK together with
        // NEW_DOCUMENT opens it as a separate document task.
        goToMarket.addFlags(

            Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
        )

        try {
            startActivity(

                goToMarket
            )
        } catch (e: ActivityNotFoundException) {
            startActivity(

                Intent(
                    Intent.ACTION_VIEW,

                    "https://play.google.com/store/apps/details?id=$packageName".toUri()
                )
            )
        }
    }

    private fun updateRunStats(

    ) {

        // Raises the launch counter by one on each onCreate. With no stored value, the default of
        // 1 makes the first write 2.
        val runCount = AppHelper.mmkv().decodeInt(
            "RUN_COUNT",
            1
        )
        AppHelper.mmkv().encode(
            "RUN_COUNT",

            runCount + 1
        )

        setProgressColor(
            0
        )
        // Redraws the connection UI 500 ms later on the main thread, whether or not any state
        // broadcast has arrived.
        handler.postDelayed({
            updateConnectionUi(
            )
        }, 500)

        // Hidden once AppHelper.getProgress() exceeds 50. The same visibility later decides the
        // text size of the remaining time.
        binding.buttonGoPremium.visibility = if (AppHelper.getProgress() > 50) View.GONE else View.VISIBLE

        // TIME is read as minutes and split into whole days, the hours left over after those days,
        // and the minutes left over after whole hours.
        val timeInMinutes = prefs.decodeInt(
            "TIME", 0
        ).toLong()

        val days = TimeUnit.MINUTES.toDays(
            timeInMinutes
        )
        // For TIME 1500: days is 1, hours is 25 - 24 = 1, and minutes below is 1500 - 25 × 60 = 0.
        val hours = TimeUnit.MINUTES.toHours(
            timeInMinutes
        ) - TimeUnit.DAYS.toHours(

            TimeUnit.MINUTES.toDays(
                timeInMinutes
            )
        )
        val minutes = timeInMinutes - TimeUnit.HOURS.toMinutes(

            TimeUnit.MINUTES.toHours(
                timeInMinutes
            )
        )

        val remainingTimeText: String

        // With 1500 minutes this prints "1 day and" and "1 hour" on two lines. A unit gets an "s"
        // for any value other than 1, unless the locale language is "fa".
        if (days > 0L && hours > 0L) {

            val dayUnit = if (days == 1L) getString(
                R.string.day
            ) else getString(
                R.string.day
            ) + if (AppHelper.locale(
                    this
                ).language ==  "fa") "" else "s"

            val hourUnit = if (hours == 1L) getString(
                R.string.hour
            ) else getString(
                R.string.hour
            ) + if (AppHelper.locale(
                    this
                ).language ==  "fa") "" else "s"
            remainingTimeText = "%d $dayUnit ${getString(R.string.and)}\n%d $hourUnit".format(

                days, hours
            )
        } else if (days ==  0L) {

            // Covers anything under a day. For example, 90 minutes gives hours 1 and minutes 30,
            // shown as hours and minutes.
            val hourUnit = if (hours == 1L) getString(
                R.string.hour
            ) else getString(
                R.string.hour
            ) + if (AppHelper.locale(
                    this
                ).language ==  "fa") "" else "s"

            val minuteUnit = if (minutes == 1L) getString(
                R.string.min
            ) else getString(
                R.string.min
            ) + if (AppHelper.locale(
                    this
                ).language ==  "fa") "" else "s"
            remainingTimeText = "%d $hourUnit ${getString(R.string.and)}\n%d $minuteUnit".format(

                hours, minutes
            )
        } else if (hours == 0L) {

            // Reached with at least one day and no leftover hours. Minutes are dropped, so 1470
            // minutes (days 1, hours 0, minutes 30) shows only the day count.
            val dayUnit = if (days == 1L) getString(
                R.string.day
            ) else getString(
                R.string.day
            ) + if (AppHelper.locale(
                    this
                ).language ==  "fa") "" else "s"
            remainingTimeText = "%d $dayUnit".format(

                days
            )
        } else {
            // Reached only when days is nonzero and hours is negative, which requires a negative
            // stored TIME.
            remainingTimeText = "0"
        }

        binding.textviewRemainDays.text = remainingTimeText

        // The text is set to 12 sp while the premium button is visible and to 14 sp otherwise.
        if (binding.buttonGoPremium.visibility == View.VISIBLE) {
            binding.textviewRemainDays.textSize = 12f
        } else {
            binding.textviewRemainDays.textSize = 14f
        }
    }

    /**
     * Posts to the UI thread, so callers off the main thread can use it. OK only dismisses the
     * dialog; the neutral button opens the support URL passed in.
     */
    fun showMessage(message: String?, support: String) {

        runOnUiThread {
            MaterialAlertDialogBuilder(

                this, R.style.AppCompatAlertDialogStyle
            ).apply {
                setTitle(

                    getString(R.string.app_name_fa)
                )
                setMessage(

                    message
                )
                setPositiveButton(

                    getString(R.string.ok)
                ) { dialog, which ->
                    dialog.dismiss(
                    )
                }
                setNeutralButton(

                    getString(
                        R.string.getConfigManually
                    )
                ){
                        dialog, which ->
                    AppHelper.openUrl(this@AM, support)
                }
            }.show(

            )
        }
    }

    /**
     * Shows the connecting state and clears the view model's bestServerSelected flag, then starts
     * testAllRealPing.
     */
    private fun selectBestServer() {
        binding.textConnection.gravity = Gravity.NO_GRAVITY
        binding.textConnection.text = getString(R.string.selectingBestServer)
        showConnectingState(true)
        mainViewModel.bestServerSelected = false
        mainViewModel.testAllRealPing()
    }

    /**
     * Always shows the connecting animation and a spinner icon. The flag only picks the button
     * text and is stored in isConnecting.
     */
    private fun showConnectingState(connecting: Boolean) {
        isConnecting = connecting
        binding.animeConnecting.visibility = View.VISIBLE
        binding.animeNotConnected.visibility = View.INVISIBLE
        binding.animeConnected.visibility = View.INVISIBLE
        val spec = CircularProgressIndicatorSpec(this, null)
        binding.btnConnect.icon = IndeterminateDrawable.createCircularDrawable(this, spec)
        binding.btnConnect.text = getString(if (connecting) R.string.connecting else R.string.disconnecting)
    }

    private fun updateServerInfo(position: Int) {
        // Position 0 means automatic selection, so serversCache[0] is never shown by name here.
        if (position == 0) {
            binding.serverFlag.scaleType = ImageView.ScaleType.CENTER_INSIDE
            binding.linServerInfo.visibility = View.VISIBLE
            binding.textServerLocationName.text = getString(R.string.auto_location)
            binding.serverFlag.setImageResource(R.drawable.round_speed_24)
        } else {
            val remarks = mainViewModel.serversCache[position].config.remarks
            binding.linServerInfo.visibility = View.VISIBLE
            // The label is the remarks followed by the index, for example "Germany 3".
            binding.textServerLocationName.text = "$remarks $position"
            binding.serverFlag.scaleType = ImageView.ScaleType.CENTER_CROP
            val serverName = remarks.lowercase(Locale.ROOT)
            // Matches against the lowercased remarks in the listed order, and the first match
            // wins. When no name matches, 0 is passed to setImageResource.
            val flag = when {
                serverName.contains("united states") -> R.drawable.us__flag
                serverName.contains("turkey") -> R.drawable.turkey__flag
                serverName.contains("united kingdom") -> R.drawable.uk__flag
                serverName.contains("canada") -> R.drawable.canada__flag
                serverName.contains("germany") -> R.drawable.germany__flag
                serverName.contains("france") -> R.drawable.france__flag
                serverName.contains("italy") -> R.drawable.italy__flag
                serverName.contains("australia") -> R.drawable.australia__flag
                serverName.contains("netherlands") -> R.drawable.netherlands__flag
                serverName.contains("sweden") -> R.drawable.sweden__flag
                else -> 0
            }
            binding.serverFlag.setImageResource(flag)
        }
    }

    /**
     * Does nothing when no server GUID is stored. The button is not changed here;
     * updateConnectionUi redraws it when a state broadcast or an isRunning change arrives.
     */
    private fun startVpnIfServerSelected() {
        val selectedServer = prefs.decodeString("SELECTED_SERVER")
        if (selectedServer.isNullOrEmpty()) {
            return
        }
        V2RayServiceManager.startV2Ray(this)
    }
}
