package com.talnovex.android

import android.Manifest
import android.animation.ValueAnimator
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Animatable2
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewAnimationUtils
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.facebook.react.bridge.Arguments
import com.newrelic.agent.android.background.ApplicationStateMonitor
import java.lang.ref.WeakReference
import kotlin.concurrent.thread
import kotlin.math.hypot
import org.json.JSONObject

class IncomingCallActivity : AppCompatActivity() {

    private var notificationData: String? = null
    internal var countDownAnimator: android.animation.ValueAnimator? = null
    private var isVoiceCall: Boolean = false
    private var astroId: String? = null
    private var wasLaunchedFromForeground: Boolean = false
    private var interRegular: Typeface? = null
    private var interMedium: Typeface? = null
    private var interSemiBold: Typeface? = null
    private var tiroRegular: Typeface? = null
    /**
     * Guards register and unregister of networkQualityReceiver; registration happens only from
     * showOngoingUI().
     */
    private var isNetworkQualityReceiverRegistered: Boolean = false

    // Call state observer - registered to get notified of state changes
    private val callStateObserver = ActivityCallStateObserver(this)
    private var timeObserver: InCallModule.TimeUpdateObserver? = null

    // Remaining call time in seconds
    internal var callEndsInSeconds: Int? = null

    @Volatile
    internal var isCallAccepted: Boolean = false
    private var unreadChatCount: Int = 0

    private var isMuted: Boolean = false
    private var currentAudioRoute: AudioRoute = AudioRoute.HANDSET
    private var stateCheckRunnable: Runnable? = null
    private val stateCheckHandler = Handler(Looper.getMainLooper())

    /**
     * Set only while the microphone permission dialog or prompt is pending for an accept; null
     * otherwise.
     */
    private var pendingAcceptAction: PendingAcceptAction? = null
    private var pendingAgoraToken: String? = null
    private var pendingAgoraChannel: String? = null
    private var pendingInteractionId: String? = null
    private var muteTooltip: View? = null // Cached tooltip reference
    
    // Network quality bars
    private val networkBars = mutableListOf<View>()
    /**
     * Created on first registration and reused for the unregister in onDestroy.
     */
    private var networkQualityReceiver: BroadcastReceiver? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AstroLog.d(TAG_CALL, "🟢 [ACTIVITY] onCreate")

        // Register call state observer
        InCallModule.addCallStateObserver(callStateObserver)
        // Kept in a field so the same instance can be removed in onDestroy.
        timeObserver = ActivityTimeUpdateObserver(this).also {
            InCallModule.addTimeUpdateObserver(it)
        }
        
        // Initialize callEndsInSeconds from existing state (in case timer already started)
        InCallModule.getCurrentRemainingTime()?.let { remainingTime ->
            callEndsInSeconds = remainingTime
            AstroLog.d(TAG, "⏱️ Initialized remaining time: ${remainingTime}s")
        }
        
        // Check if activity was launched programmatically from code
        wasLaunchedFromForeground = intent.getBooleanExtra("launched_from_code", false)

        // Set current instance for real-time updates
        currentInstance = WeakReference(this)

        // Load Inter fonts
        loadInterFonts()
        
        // Initialize unreadChatCount from SharedPreferences
        unreadChatCount = getStoredUnreadCount(this, astroId)
        AstroLog.d(TAG, "onCreate: Loaded stored unreadChatCount=$unreadChatCount for astroId=$astroId")

        // Layout is set after the observers and currentInstance, so callbacks posted from other
        // threads run only after onCreate has finished building the views.
        setContentView(R.layout.activity_incoming_call)

        overridePendingTransition(R.anim.fade_in, R.anim.no_animation)

        // Fade in the content
        val contentRoot = findViewById<View>(android.R.id.content)
        contentRoot?.alpha = 0f
        contentRoot?.animate()
            ?.alpha(1f)
            ?.setDuration(300)
            ?.start()

        // Ensure edge-to-edge layout
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // The window was set not to fit system windows just above; this controller then hides the
        // bars, which come back only transiently on swipe.
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)

        // hide the navigation bar
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())

        // system bars reappear temporarily on swipe
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // Handle edge-to-edge insets for status bar and navigation bar
        val gradientBackground = findViewById<View>(R.id.gradientBackground)
        // Installing a listener replaces the view's default inset handling, and returning CONSUMED
        // stops the insets from reaching its children, so the gradient stays full screen.
        ViewCompat.setOnApplyWindowInsetsListener(gradientBackground) { _, insets ->
            // Consume system insets so gradient fills full screen
            WindowInsetsCompat.CONSUMED
        }
        
        val backgroundDesignImage = findViewById<ImageView>(R.id.backgroundDesignImage)
        ViewCompat.setOnApplyWindowInsetsListener(backgroundDesignImage) { _, insets ->
            // Consume system insets so background design image fills full screen
            WindowInsetsCompat.CONSUMED
        }
        
        val controlsContainer = findViewById<View>(R.id.incomingControls)
        // Only bottom padding is replaced, keeping the layout's other padding. The insets are
        // returned unconsumed so later views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(controlsContainer) { view, windowInsets ->
            // Keep controls above the navigation bar
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, insets.bottom)
            AstroLog.d(TAG, "Applied bottom inset: ${insets.bottom}px for navigation bar")
            windowInsets
        }

        // Resolve the call state from the intent extras
        val cs = intent.getStringExtra("callState")
        val um = intent.getStringExtra("uiMode")
        val mappedState = when {
            // An AUTO in either extra wins over an explicit state in the other (callState
            // "ONGOING" with uiMode "AUTO" resolves as AUTO). Order: connected or ONGOING, then
            // RINGING, then any other synced state, else INCOMING.
            cs == "AUTO" || um == "AUTO" -> {
                // Dynamic based on InCallModule or AgoraCallService
                val synced = InCallModule.getCurrentCallState()
                try {
                    val agoraConnected = AgoraCallService.isConnected
                    when {
                        // If Agora service sees connection or module says ONGOING -> ONGOING
                        agoraConnected || synced == CallState.ONGOING -> {
                            AstroLog.d(TAG, "AUTO mode: ONGOING (syncedState=$synced, connected=$agoraConnected)")
                            CallState.ONGOING
                        }
                        // If module says RINGING -> RINGING
                        synced == CallState.RINGING -> {
                            AstroLog.d(TAG, "AUTO mode: RINGING (syncedState=$synced)")
                            CallState.RINGING
                        }
                        // Fallback to synced when present
                        synced != null -> {
                            AstroLog.d(TAG, "AUTO mode: Using synced state from InCallModule: $synced")
                            synced
                        }
                        else -> {
                            AstroLog.d(TAG, "AUTO mode: Defaulting to INCOMING")
                            CallState.INCOMING
                        }
                    }
                } catch (e: Exception) {
                    AstroLog.e(TAG, "Error reading prefs for call state", e)
                    // If current module state exists, prefer it; else INCOMING
                    if (synced != null) {
                        synced
                    } else {
                        AstroLog.d(TAG, "AUTO mode: Exception reading prefs, using syncedState=$synced or INCOMING")
                        CallState.INCOMING
                    }
                }
            }
            cs == "ONGOING" || um == "ONGOING" -> CallState.ONGOING
            cs == "RINGING" || um == "RINGING" -> CallState.RINGING
            else -> CallState.INCOMING
        }
        // From here on the activity keeps no state of its own: getCurrentState() reads
        // InCallModule each time, falling back to INCOMING when the module holds null.
        InCallModule.updateCallState(mappedState)

        AstroLog.d(TAG, "Activity callState: ${getCurrentState()}")
        
        // Show the end call dialog directly if requested (hangup action button pressed)
        handleShowEndCallDialogIntent(intent)

        // Get UI elements
        val userImage = findViewById<ImageView>(R.id.userImage)
        val userNameText = findViewById<TextView>(R.id.userNameText)
        val titleText = findViewById<TextView>(R.id.titleText)
        val newUserBadge = findViewById<ImageView>(R.id.newUserBadge)
        val userInfoText = findViewById<TextView>(R.id.userInfoText)
        val minimizeButton = findViewById<android.widget.ImageButton>(R.id.minimizeButton)

        // Get data from intent extras (sent from notification)
        notificationData = intent.getStringExtra("notification_data")
        val callerImage = intent.getStringExtra("caller_image")
        astroId = intent.getStringExtra("astro_id")
        val hasExtras = intent.getBooleanExtra("launched_from_code", false)  // true when launched from code (not from notification click)
        
        AstroLog.d(TAG, "📱 Intent extras received: notificationData=$notificationData, callerImage=$callerImage, astroId=$astroId, callState=${intent.getStringExtra("callState")}, channel=${intent.getStringExtra("channel")}")
        
        // Same extra as wasLaunchedFromForeground: true only for launches from code, which never
        // count as a notification click.
        if (!hasExtras) {
            // Conditional tracking based on device lock state
            // If device is locked: FSI automatic launch (user didn't tap, so don't track)
            // If device is unlocked: User clicked notification body (track POPUP_CLICKED)
            val km = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            // An exception counts as unlocked, so the popup click event is still tracked.
            val isLocked = try {
                km.isDeviceLocked
            } catch (e: Exception) {
                AstroLog.e(TAG, "Error checking lock state: ${e.message}")
                false
            }
            
            // An unlocked device means the user tapped the notification body; a locked one means
            // the full-screen intent opened the screen without a tap.
            if (!isLocked) {
                // Device is unlocked = user physically tapped notification body
                AstroLog.d(TAG, "📱 User clicked notification body - tracking POPUP_CLICKED event")
                CleverTapHelper.trackEvent(
                    this,
                    "EVENT_NOTIFICATION_POPUP_CLICKED",
                    mapOf(
                        "SOURCE" to CleverTapHelper.getSource(),
                        "CTA" to "POPUP"
                    )
                )
            } else {
                // Device is locked = FSI automatic launch (user didn't tap)
                AstroLog.d(TAG, "🔒 Device locked - FSI automatic launch, not tracking POPUP click")
            }
        } else {
            AstroLog.d(TAG, "ℹ️  Launched programmatically from code (not from notification click)")
        }

        // Set data from intent if available
        var calleeId: String? = astroId
        // The intent extras win; the payload's isVoiceCall/isCall keys are consulted only when
        // both extras are false.
        isVoiceCall =
            intent.getBooleanExtra("isVoiceCall", false) ||
                    intent.getBooleanExtra("isCall", false) // fallback key if present

        var title = "Astrologer is ready to chat"
        var callerName = "Unknown"
        var age: String? = null
        var gender: String? = null
        var userType: String? = null
        var timeOutSeconds = 30
        // Invalid JSON throws in the constructor and leaves every default above in place; the opt*
        // reads that follow do not throw for missing keys.
        if (notificationData != null && notificationData!!.isNotEmpty()) {
            try {
                val json = JSONObject(notificationData)
                AstroLog.d(TAG, "📋 Notification data: $notificationData")
                AstroLog.d(TAG, "🔑 Available keys: ${json.keys().asSequence().toList().joinToString(", ")}")

                // Extract values
                callerName = when {
                    // "userName" takes precedence over "callerName"; with neither key the name
                    // stays "Unknown".
                    json.has("userName") -> json.optString("userName", "Unknown")
                    json.has("callerName") -> json.optString("callerName", "Unknown")
                    else -> callerName
                }
                title = when {
                    json.has("title") -> json.optString("title", "Astrologer is ready to chat")
                    else -> title
                }
                // Determine call type robustly: prefer explicit key, else fallback to isCall
                if (!isVoiceCall) {
                    isVoiceCall = when {
                        json.has("isVoiceCall") -> json.optBoolean("isVoiceCall", false)
                        else -> json.optBoolean("isCall", false)
                    }
                }
                // Default voice title if missing
                if (isVoiceCall) {
                    title = when {
                        json.has("title") ->
                            if (json.optString("title", "").isBlank()) "Incoming voice call request" else title

                        else -> "Incoming voice call request"
                    }
                }

                // Voice Call payload token/channel
                pendingAgoraToken = json.optString("token", null)
                // "channelName" is preferred over "channel", and "callSessionId" over
                // "interactionId" for the id passed to the join and to cancelCall().
                pendingAgoraChannel = json.optString("channelName", json.optString("channel", null))
                val interactionId = json.optString("interactionId", null)
                pendingInteractionId = json.optString("callSessionId", interactionId)

                // Try multiple possible field names for callEndsInSeconds
                val callEndsInValue = when {
                    json.has("callEndsInSeconds") -> json.optInt("callEndsInSeconds", 0)
                    json.has("callEndsIn") -> json.optInt("callEndsIn", 0)
                    // "duration" is also a fallback for the ring timeout below, so duration = 600
                    // sets callEndsInSeconds to 600 and a timeout clamped to 120.
                    json.has("duration") -> json.optInt("duration", 0)
                    else -> 0
                }
                // A positive payload value replaces the remaining time read from InCallModule
                // during setup; zero or missing keeps that earlier value.
                if (callEndsInValue > 0) {
                    callEndsInSeconds = callEndsInValue
                }
                
                age = when {
                    json.has("age") -> json.optString("age", null)
                    json.has("userAge") -> json.optString("userAge", null)
                    else -> null
                }
                gender = when {
                    json.has("gender") -> json.optString("gender", null)
                    json.has("userGender") -> json.optString("userGender", null)
                    else -> null
                }
                userType = when {
                    // An explicit userType string wins even when isNewUser or newUser is true; the
                    // boolean keys only yield "New" when userType is absent.
                    json.has("userType") -> {
                        val value = json.optString("userType", null)
                        AstroLog.d(TAG, "Found userType: '$value'")
                        value
                    }
                    json.has("isNewUser") && json.optBoolean("isNewUser", false) -> {
                        AstroLog.d(TAG, "Found isNewUser: true, setting userType to 'New'")
                        "New"
                    }
                    json.has("newUser") && json.optBoolean("newUser", false) -> {
                        AstroLog.d(TAG, "Found newUser: true, setting userType to 'New'")
                        "New"
                    }
                    else -> {
                        AstroLog.d(TAG, "No userType found in notification data")
                        null
                    }
                }
                // Log the final userType value
                AstroLog.d(TAG, "Final userType value: '$userType'")
                // Read timeout from notification data
                timeOutSeconds = when {
                    // Keys are tried as "timeOut", "timeout", then "duration". A payload with only
                    // "duration" feeds both the call length above and this timeout.
                    json.has("timeOut") -> json.optInt("timeOut", 30)
                    json.has("timeout") -> json.optInt("timeout", 30) // fallback for variations
                    json.has("duration") -> json.optInt("duration", 30) // fallback
                    else -> 30
                }
                // Validate timeout range (5-120 seconds)
                if (timeOutSeconds < 5) timeOutSeconds = 5
                // Clamps the timeout to 5..120 s together with the line above: a timeout of 2
                // becomes 5, and 300 becomes 120.
                if (timeOutSeconds > 120) timeOutSeconds = 120

                // The payload id is used only when the intent had no astro_id; it is also written
                // back to astroId so the chat deep link and closeIfRinging use it.
                if (calleeId == null) {
                    calleeId = when {
                        json.has("astroId") -> json.optString("astroId", null)
                        json.has("astrologerId") -> json.optString("astrologerId", null)
                        json.has("agentId") -> json.optString("agentId", null)
                        else -> null
                    }
                    astroId = calleeId
                }
            } catch (e: Exception) {
                AstroLog.e(TAG, "Error parsing notification data: ${e.message}")
            }
        }

        AstroLog.d(TAG, "⏱️ Timeout set to: $timeOutSeconds seconds")

        // Load the stored unread count now that astroId is known
        unreadChatCount = getStoredUnreadCount(this, astroId)

        // Runs after payload parsing and overrides it: RINGING always shows an empty title, and
        // voice calls always show the fixed voice text.
        if (getCurrentState() == CallState.RINGING) title = "" // SHOULD BE HIDDEN ON RINGING AS PER DESIGN
        else if (isVoiceCall) title = "Incoming voice call request"
        titleText.text = title

        // Update accept button icon based on call type
        try {
            val acceptButton = findViewById<FrameLayout>(R.id.acceptButton)
            val acceptIcon = acceptButton.getChildAt(0) as? ImageView
            acceptIcon?.setImageResource(if (isVoiceCall) R.drawable.ic_call_accept else R.drawable.ic_chat_accept)
        } catch (e: Exception) {
            AstroLog.e(TAG, "Failed to set accept icon", e)
        }

        // Update texts
        userNameText.text = callerName
        interSemiBold?.let { userNameText.typeface = it }

        // Load caller image if available, or show new user logo for new users
        if (!callerImage.isNullOrEmpty()) {
            AstroLog.d(TAG, "Loading caller image from URL: $callerImage")
            loadImageFromUrl(callerImage, userImage)
            // Handle background for caller image based on user type
            val userTypeLower = userType?.lowercase()
            // Compared in lower case, so "New", "NEW" and "new" all match; any other value, or
            // none, gets no badge and the standard gradient.
            if (userTypeLower == "new") {
                newUserBadge.setImageResource(R.drawable.new_user_logo)
                newUserBadge.visibility = View.VISIBLE
                gradientBackground.setBackgroundResource(R.drawable.gradient_base_background)
                AstroLog.d(TAG, "✅ Using caller image with New User badge and standard gradient")
            } else if (userTypeLower == "premium") {
                newUserBadge.setImageResource(R.drawable.premium_user_logo)
                newUserBadge.visibility = View.VISIBLE
                gradientBackground.setBackgroundResource(R.drawable.gradient_premium_background)
                AstroLog.d(TAG, "✅ Using caller image with Premium badge and premium gradient")
            } else {
                newUserBadge.visibility = View.GONE
                gradientBackground.setBackgroundResource(R.drawable.gradient_base_background)
                AstroLog.d(TAG, "ℹ️ Using caller image with no badge and standard gradient")
            }
        } else {
            // No caller image - check user type for New/Premium user avatars
            val userTypeLower = userType?.lowercase()
            if (userTypeLower == "new") {
                userImage.setImageResource(R.drawable.normal_avatar)
                newUserBadge.setImageResource(R.drawable.new_user_logo)
                newUserBadge.visibility = View.VISIBLE
                gradientBackground.setBackgroundResource(R.drawable.gradient_base_background)
                AstroLog.d(TAG, "✅ Showing New User avatar, badge, and standard gradient")
            } else if (userTypeLower == "premium") {
                userImage.setImageResource(R.drawable.premium_avatar)
                newUserBadge.setImageResource(R.drawable.premium_user_logo)
                newUserBadge.visibility = View.VISIBLE
                gradientBackground.setBackgroundResource(R.drawable.gradient_premium_background)
                AstroLog.d(TAG, "✅ Showing Premium User avatar, badge, and premium gradient")
            } else {
                userImage.setImageResource(R.drawable.normal_avatar)
                newUserBadge.visibility = View.GONE
                gradientBackground.setBackgroundResource(R.drawable.gradient_base_background)
                AstroLog.d(TAG, "ℹ️ Showing normal avatar, no badge, standard gradient")
            }
        }

        // For example age "28" and gender "female" give "Age 28, Female"; gender alone gives
        // "Female", and neither leaves the text empty.
        val infoBuilder = StringBuilder()
        if (!age.isNullOrEmpty()) {
            infoBuilder.append("Age $age")
        }
        if (!gender.isNullOrEmpty()) {
            if (infoBuilder.isNotEmpty()) infoBuilder.append(", ")
            infoBuilder.append(gender.replaceFirstChar { it.uppercase() })
        }
        if (infoBuilder.isEmpty()) infoBuilder.append("")

        // When in Calling State (RINGING), show "Ringing" else show normal info text
        userInfoText.text = if (getCurrentState() == CallState.RINGING) "Ringing" else infoBuilder.toString()
        interMedium?.let { userInfoText.typeface = it }

        val acceptLabel = findViewById<TextView?>(R.id.acceptLabel)
        val declineLabel = findViewById<TextView?>(R.id.declineLabel)
        interRegular?.let {
            acceptLabel?.typeface = it
            declineLabel?.typeface = it
        }

        CleverTapHelper.trackEvent(
            this,
            "EVENT_NOTIFICATION_OVERLAY_VIEW",
            mapOf("SOURCE" to CleverTapHelper.getSource())
        )

        // Position middle content container higher in RINGING/ONGOING state (no animation, just initial position)
        val middleContentContainer = findViewById<View>(R.id.middleContentContainer)
        // Sets the raised position without animation; showOngoingUI() later sees the non-zero
        // translation and skips its slide.
        if (getCurrentState() == CallState.RINGING || getCurrentState() == CallState.ONGOING) {
            val offsetDp = -41.5f
            // Converted per screen density: at density 2.75, -41.5 dp becomes about -114 px.
            val offsetPx = offsetDp * resources.displayMetrics.density
            middleContentContainer?.apply { translationY = offsetPx }
            AstroLog.d(TAG, "📍 Positioned middle container ${-offsetDp}dp higher (starting in ${getCurrentState()} state)")
        }

        // Handle different states
        if (getCurrentState() == CallState.ONGOING) {
            // Show ongoing call UI immediately
            findViewById<View>(R.id.timeoutProgressBar).visibility = View.GONE
            showOngoingUI()
            // Set up minimize button click listener
            minimizeButton?.apply {
                setOnClickListener {
                    minimizeToMainActivity()
                }
            }
        } else {
            // Check if remote user is already connected
            val initialState = getCurrentState()
            try {
                // If this flips the state to ONGOING, the RINGING branch below is skipped and the
                // INCOMING branch runs instead. Its ONGOING check at the end then shows the
                // ongoing UI.
                if (initialState == CallState.RINGING) {
                    val agoraConnected = AgoraCallService.isConnected
                    val syncedState = InCallModule.getCurrentCallState()
                    if (agoraConnected || syncedState == CallState.ONGOING) {
                        // Check via AgoraCallService OR InCallModule state
                        AstroLog.d(TAG, "📲 onCreate: Remote user already connected, transitioning to ONGOING (connected=$agoraConnected, syncedState=$syncedState)")
                        InCallModule.updateCallState(CallState.ONGOING)
                    }
                }
            } catch (e: Exception) {
                AstroLog.e(TAG, "Error checking initial call state", e)
            }
            
            // Show ringing/incoming UI
            if (getCurrentState() == CallState.RINGING) {
                findViewById<View>(R.id.timeoutProgressBar).visibility = View.GONE
                showRingingUI() // SHOW THE RINGING UI
                // The Agora join starts while RINGING only when the payload carried both a token
                // and a channel; otherwise it is skipped.
                ensureAgoraJoinIfPossible()
                // Start caller audio when activity opens in RINGING state (via RingtoneModule)
                try {
                    RingtoneModule.playCallerAudioStatic(this)
                    AstroLog.d(TAG_CALL, "🔊 [AUDIO] Caller audio started (initial RINGING state)")
                } catch (e: Exception) {
                    AstroLog.e(TAG_CALL, "❌ [AUDIO] Failed to start caller audio on activity open: ${e.message}", e)
                }
                // Start expiry timer if expiryTimeMillis is provided
                val expiryTimeMillis = intent.getLongExtra("expiryTimeMillis", 0L)
                if (expiryTimeMillis > 0) {
                    // expiryTimeMillis is an absolute wall-clock time. For example, an expiry 20
                    // 000 ms after now gives delayMillis = 20 000 and the check fires in 20 s; a
                    // past expiry is handled at once below.
                    val delayMillis = expiryTimeMillis - System.currentTimeMillis()
                    if (delayMillis > 0) {
                        AstroLog.d(TAG, "⏱️ Starting expiry timer: ${delayMillis}ms (${delayMillis / 1000}s)")
                        // Cancel any existing expiry timer
                        expiryTimerRunnable?.let { expiryHandler.removeCallbacks(it) }
                        // The state is checked at fire time because the call may have connected
                        // meanwhile. The ONGOING observer also removes this runnable, so an expiry
                        // never closes a connected call.
                        expiryTimerRunnable = Runnable {
                            // Only acts while still RINGING
                            val currentState = getCurrentState()
                            if (currentState == CallState.RINGING) {
                                AstroLog.d(TAG_CALL, "⏰ [EXPIRED] Call expired - closing via closeIfRinging()")
                                IncomingCallNotificationModule.emitCallExpiredEvent(calleeId)
                                if (!closeIfRinging(calleeId)) {
                                    AstroLog.d(TAG_CALL, "⏰ [EXPIRED] closeIfRinging returned false - call no longer in RINGING state")
                                }
                            } else {
                                AstroLog.d(TAG_CALL, "⏰ [EXPIRED] Call expired but state is $currentState (not RINGING) - ignoring expiry")
                            }
                            expiryTimerRunnable = null
                        }
                        expiryHandler.postDelayed(expiryTimerRunnable!!, delayMillis)
                    } else {
                        // Already expired
                        AstroLog.d(TAG_CALL, "⚠️ [EXPIRED] Call already expired (delayMillis=$delayMillis)")
                        // currentInstance was set earlier in onCreate, so closeIfRinging finds
                        // this activity. On the UI thread its runOnUiThread block runs at once,
                        // but finish() does not stop the rest of onCreate from running.
                        IncomingCallNotificationModule.emitCallExpiredEvent(calleeId)
                        if (!closeIfRinging(calleeId)) {
                            AstroLog.d(TAG_CALL, "⏰ [EXPIRED] closeIfRinging returned false - call no longer in RINGING state")
                        }
                    }
                } else {
                    AstroLog.d(TAG, "⚠️ No expiryTimeMillis provided for RINGING call")
                }
            } else {
                // Start smooth countdown timer with dynamic timeout
                startCountdownTimer(timeOutSeconds, findViewById(R.id.timeoutProgressBar))

                // Set up button click listeners - direct View handling
                val acceptButton = findViewById<FrameLayout>(R.id.acceptButton)
                val rejectButton = findViewById<FrameLayout>(R.id.rejectButton)

                // isCallAccepted must be set before countDownAnimator.cancel(): cancelling
                // triggers onAnimationEnd synchronously, and that listener
                // (CountdownAnimatorListener) reads the flag to decide whether to close the screen.
                acceptButton.setOnClickListener {
                    AstroLog.d(TAG, "Accept button clicked")
                    // Set flag to stop callback
                    isCallAccepted = true
                    // Stop the countdown timer since user accepted
                    countDownAnimator?.cancel()
                    AstroLog.d(TAG, "⏸️ Countdown timer cancelled and accept flag set")
                    var callSessionId: String? = null
                    try {
                        // The session id is parsed at click time, so it reflects notification data
                        // replaced by onNewIntent; "callSessionId" wins over "sessionId".
                        notificationData?.let { data ->
                            if (data.isNotEmpty()) {
                                val json = JSONObject(data)
                                callSessionId =
                                    json.optString("callSessionId", json.optString("sessionId", null))
                            }
                        }
                    } catch (e: Exception) {
                        AstroLog.e(TAG, "Failed to extract callSessionId: ${e.message}")
                    }

                    // Check microphone permission for voice calls before proceeding
                    if (isVoiceCall) {
                        // False means the explanation dialog is up and pendingAcceptAction is
                        // stored. The accept then continues from the permission result or turns
                        // into a reject.
                        val hasMicPermission = checkAndRequestMicrophonePermission(callSessionId)
                        if (!hasMicPermission) {
                            // Permission not granted - will proceed after permission is granted/denied
                            return@setOnClickListener
                        }
                    }

                    // Permission granted or not needed (chat calls) - proceed with call flow
                    proceedWithAcceptCall(callSessionId)
                }

                rejectButton.setOnClickListener {
                    AstroLog.d(TAG, "Reject button clicked")
                    var callSessionId: String? = null
                    try {
                        notificationData?.let { data ->
                            if (data.isNotEmpty()) {
                                val json = JSONObject(data)
                                callSessionId =
                                    json.optString("callSessionId", json.optString("sessionId", null))
                            }
                        }
                    } catch (e: Exception) {
                        AstroLog.e(TAG, "Failed to extract callSessionId: ${e.message}")
                    }

                    // Call reject API if callSessionId is available
                    if (!callSessionId.isNullOrEmpty()) {
                        // The status update is made only with a non-empty session id; either way
                        // the flow ends in openApp("reject").
                        UpdateCallStatusModule.updateCallStatusStatic(
                            this,
                            callSessionId!!,
                            "rejected"
                        ) { success, message, timeLeftToChat ->
                            AstroLog.d(
                                TAG,
                                "Reject API callback: success=$success, message=$message"
                            )
                            if (!success) {
                                AstroLog.e(TAG, "❌ Reject API failed, but still proceeding to close call")
                            } else {
                                AstroLog.d(TAG, "✅ Reject API succeeded")
                            }
                            // Always open the app for reject (even if API fails)
                            runOnUiThread {
                                // The callback may arrive off the UI thread; openApp() runs
                                // whether or not the API call succeeded.
                                openApp("reject")
                            }
                        }
                    } else {
                        // No callSessionId, proceed with app opening
                        AstroLog.w(TAG, "⚠️ No callSessionId, skipping API call")
                        openApp("reject")
                    }
                }

                // Inside the non-ONGOING branch this is true only when the connection check above
                // moved the state to ONGOING during onCreate.
                if (getCurrentState() == CallState.ONGOING) {
                    AstroLog.d(TAG, "📱 Activity opened during ONGOING call - showing ongoing UI")
                    showOngoingUI()
                    val endsIn = callEndsInSeconds
                    if (endsIn != null && endsIn > 0) {
                        startOngoingEndsInTimer()
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        AstroLog.d(TAG, "onNewIntent called - re-evaluating state")

        val cs = intent.getStringExtra("callState")
        val um = intent.getStringExtra("uiMode")
        
        // Only AUTO intents re-evaluate the state; an explicit callState or uiMode on a later
        // intent is ignored here. With no synced state the current one is kept.
        if (cs == "AUTO" || um == "AUTO") {
            try {
                val synced = InCallModule.getCurrentCallState()
                val agoraConnected = AgoraCallService.isConnected
                val newState = when {
                    agoraConnected || synced == CallState.ONGOING -> {
                        AstroLog.d(TAG, "onNewIntent AUTO: Should be ONGOING (syncedState=$synced, connected=$agoraConnected)")
                        CallState.ONGOING
                    }
                    synced == CallState.RINGING -> {
                        AstroLog.d(TAG, "onNewIntent AUTO: Should be RINGING (syncedState=$synced)")
                        CallState.RINGING
                    }
                    synced != null -> {
                        AstroLog.d(TAG, "onNewIntent AUTO: Using synced state: $synced")
                        synced
                    }
                    else -> {
                        AstroLog.d(TAG, "onNewIntent AUTO: Keeping current state: ${getCurrentState()}")
                        getCurrentState()
                    }
                }
                // The UI is redrawn only on a real change, and only for ONGOING or RINGING; other
                // new states update the module alone.
                if (newState != getCurrentState()) {
                    AstroLog.d(TAG, "onNewIntent: State transition ${getCurrentState()} -> $newState")
                    InCallModule.updateCallState(newState)
                    
                    when (newState) {
                        CallState.ONGOING -> {
                            showOngoingUI()
                        }
                        CallState.RINGING -> {
                            showRingingUI()
                        }
                        else -> {}
                    }
                }
            } catch (e: Exception) {
                AstroLog.e(TAG, "Error re-evaluating state in onNewIntent", e)
            }
        }
        
        // Update notification data if present in new intent
        val newNotificationData = intent.getStringExtra("notification_data")
        // A missing extra keeps the previous payload instead of clearing it.
        if (newNotificationData != null) {
            notificationData = newNotificationData
        }

        // Handle show_end_call_dialog intent (hangup action button pressed)
        handleShowEndCallDialogIntent(intent)
    }
    
    /**
     * Handle show_end_call_dialog intent from notification hangup action
     */
    private fun handleShowEndCallDialogIntent(intent: Intent?) {
        // Handled from both onCreate and onNewIntent. The 100 ms delay lets the current pass
        // finish, so the dialog reads the state already resolved from the intent.
        if (intent?.getBooleanExtra("show_end_call_dialog", false) == true) {
            Log.d(TAG, "🔔 Notification hangup button pressed - showing end call dialog")
            // Small delay to ensure activity is fully ready
            Handler(Looper.getMainLooper()).postDelayed({
                showEndCallDialog()
            }, 100)
        }
    }

    private fun ensureAgoraJoinIfPossible() {
        val token = pendingAgoraToken
        val channel = pendingAgoraChannel
        val hasToken = !token.isNullOrBlank()
        val hasChannel = !channel.isNullOrBlank()
        // Both values are required; with either missing, no permission request or join is made.
        if (!hasToken || !hasChannel) {
            Log.w(TAG, "Missing token/channel; skipping Agora join (tokenPresent=${hasToken}, channel=${channel})")
            return
        }

        val hasPermission = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED

        // Without the permission the join waits for onRequestPermissionsResult, which starts it
        // only when no accept is pending.
        if (hasPermission) {
            startAgoraJoin(token!!, channel!!, pendingInteractionId)
        } else {
            AstroLog.d(TAG, "🎙️ RECORD_AUDIO not granted; requesting permission")
            requestPermissions(
                arrayOf(Manifest.permission.RECORD_AUDIO),
                REQ_RECORD_AUDIO
            )
        }
    }

    override fun onPause() {
        super.onPause()
        AstroLog.d(TAG_CALL, "🟡 [ACTIVITY] onPause - currentState=${getCurrentState()}")
    }
    
    override fun onResume() {
        super.onResume()
        AstroLog.d(TAG_CALL, "🟡 [ACTIVITY] onResume - currentState=${getCurrentState()}")
        
        // If call is ONGOING, refresh the ongoing-call notification
        if (getCurrentState() == CallState.ONGOING) {
            // Runs on every resume while ONGOING; a failure to reach the service is only logged.
            try {
                val refreshIntent = Intent(this, AgoraCallService::class.java).apply {
                    action = "com.talnovex.android.agora.REFRESH_NOTIFICATION"
                }
                startService(refreshIntent)
            } catch (e: Exception) {
                AstroLog.w(TAG, "Failed to refresh notification: ${e.message}")
            }
        }
        
        // Check if state changed while activity was in background
        if (getCurrentState() == CallState.RINGING) {
            // Re-checks the connection on return so the ongoing UI shows without waiting for the
            // next periodic tick.
            try {
                val agoraConnected = AgoraCallService.isConnected
                val syncedState = InCallModule.getCurrentCallState()
                if (agoraConnected || syncedState == CallState.ONGOING) {
                    AstroLog.d(TAG, "onResume: Detected RINGING→ONGOING transition needed (connected=$agoraConnected, syncedState=$syncedState)")
                    InCallModule.updateCallState(CallState.ONGOING)
                    runOnUiThread { showOngoingUI() }
                }
            } catch (e: Exception) {
                AstroLog.e(TAG, "Error checking state in onResume", e)
            }
        }
        
        // Always refresh badge if call is active (use stored count, not internal count)
        if (getCurrentState() == CallState.ONGOING) {
            // Uses the stored per-astroId count rather than the in-memory one, so counts saved
            // while this screen was in the background show up.
            val storedCount = getStoredUnreadCount(this, astroId)
            AstroLog.d(TAG, "onResume: Refreshing chat badge with stored=$storedCount current=$unreadChatCount astroId=$astroId")
            runOnUiThread {
                setUnreadChatCount(storedCount)
            }
        }
    }

    override fun onStart() {
        // Signal that activity is starting (for foreground detection)
        ApplicationStateMonitor.getInstance().activityStarted()
        super.onStart()
    }

    override fun onStop() {
        // Signal that activity is stopping (for foreground detection)
        ApplicationStateMonitor.getInstance().activityStopped()
        super.onStop()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_RECORD_AUDIO) {
            // An interrupted request gives empty grantResults, which is treated like a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                AstroLog.d(TAG, "✅ Microphone permission granted")
                // If we have a pending accept action, proceed with call flow
                val pending = pendingAcceptAction
                if (pending != null) {
                    AstroLog.d(TAG, "Proceeding with pending accept action after permission granted")
                    // Cleared before proceeding so a repeated result cannot run the accept twice.
                    pendingAcceptAction = null
                    proceedWithAcceptCall(pending.callSessionId)
                } else {
                    // If we have pending Agora join, proceed with that
                    val token = pendingAgoraToken
                    val channel = pendingAgoraChannel
                    if (!token.isNullOrBlank() && !channel.isNullOrBlank()) {
                        startAgoraJoin(token, channel, pendingInteractionId)
                    }
                }
            } else {
                Log.w(TAG, "❌ Microphone permission denied")
                // If we have a pending accept action for a call, reject the call
                val pending = pendingAcceptAction
                // A denial with a pending accept rejects the call through the status API and
                // openApp("reject"); without one, the ringing UI simply stays.
                if (pending != null) {
                    AstroLog.d(TAG, "Permission denied - rejecting call")
                    pendingAcceptAction = null
                    rejectCallDueToPermissionDenied(pending.callSessionId)
                } else {
                    Log.w(
                        TAG,
                        "❌ Mic permission denied; staying in ringing UI without joining Agora",
                    )
                }
            }
        }
    }

    private fun startAgoraJoin(token: String, channel: String, interactionId: String?) {
        try {
            val intent = Intent(this, AgoraCallService::class.java).apply {
                action = "com.talnovex.android.agora.JOIN"
                putExtra("token", token)
                putExtra("channel", channel)
                // A blank interaction id is left out of the intent entirely.
                if (!interactionId.isNullOrBlank()) {
                    putExtra("interactionId", interactionId)
                }

                // Pass notification data and astro_id from Activity intent to Service for FSI
                putExtra("notification_data", notificationData)
                putExtra("astro_id", astroId)
                // Also extract caller_image from notification data if available
                val data = notificationData
                if (data != null) {
                    try {
                        val json = JSONObject(data)
                        // "astrologerImage" is preferred over "caller_image"; a payload that fails
                        // to parse only loses the image extra, not the join.
                        val callerImage =
                            json.optString("astrologerImage", json.optString("caller_image", null))
                        if (!callerImage.isNullOrEmpty()) {
                            putExtra("caller_image", callerImage)
                        }
                    } catch (e: Exception) {
                        AstroLog.w(TAG, "Failed to extract caller image: ${e.message}")
                    }
                }
            }
            // From API 26 the service must be started as a foreground service, and it must then
            // call startForeground within the platform's short time limit.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent)
            } else {
                @Suppress("DEPRECATION") startService(intent)
            }
            AstroLog.d(TAG, "✅ AgoraCallService JOIN started (RINGING)")
        } catch (e: Exception) {
            AstroLog.e(TAG, "❌ Failed to start Agora join", e)
        }
    }

    internal var expiryTimerRunnable: Runnable? = null

    private fun startCountdownTimer(seconds: Int, timeoutProgressBar: ProgressBar) {
        // Multiplied as Long; timeouts are already clamped to 5..120 s, so 30 s gives 30 000 ms.
        val durationMillis = seconds * 1000L

        try {
            // Runs linearly from 100 to 0 over the timeout, so a 30 s timeout drops the bar by
            // about 3.3 points per second.
            val valueAnimator = ValueAnimator.ofInt(100, 0)
            valueAnimator.apply {
                duration = durationMillis
                interpolator = LinearInterpolator()

                addUpdateListener { animator ->
                    timeoutProgressBar.progress = animator.animatedValue as Int
                }

                // cancel() on a running ValueAnimator also delivers onAnimationEnd, so the
                // listener runs on accept and on timeout alike; it closes the screen unless the
                // call was accepted.
                addListener(CountdownAnimatorListener(timeoutProgressBar, this@IncomingCallActivity))

                start()
            }

            // Store reference in instance for cancellation if needed
            countDownAnimator = valueAnimator

            AstroLog.d(TAG, "✅ Started smooth countdown animation for $seconds seconds")
        } catch (e: Exception) {
            AstroLog.e(TAG, "Error starting countdown timer: ${e.message}")
        }
    }

    private fun showRingingUI() {
        AstroLog.d(TAG, "Switching to RINGING call UI")

        // Hide INCOMING layout and show RINGING layout
        findViewById<View>(R.id.incomingControls)?.visibility = View.GONE

        // Hide right-side progress while RINGING
        findViewById<View>(R.id.timeoutProgressBar)?.visibility = View.GONE

        findViewById<View>(R.id.ongoingControlsContainer)?.visibility = View.VISIBLE
        // Hide the minimize button in RINGING
        findViewById<View>(R.id.minimizeButton)?.visibility = View.GONE
        // Hide chat CTA icon
        findViewById<android.widget.ImageButton>(R.id.chatButton)?.visibility = View.GONE
        // Below the circle Show 3-dot animated icon
        findViewById<android.widget.ImageButton>(R.id.ringingBelowCTA)?.apply {
            visibility = View.VISIBLE
            // Posted so the drawable is set after the button is laid out. Each call loads a fresh
            // drawable and registers its own loop callback.
            post {
                val drawable = ContextCompat.getDrawable(this@IncomingCallActivity, R.drawable.ic_more_vert_animated)
                if (drawable is AnimatedVectorDrawable) {
                    setImageDrawable(drawable)
                    // Restart the animation each time it ends
                    drawable.registerAnimationCallback(object : Animatable2.AnimationCallback() {
                        override fun onAnimationEnd(endedDrawable: Drawable?) {
                            // The restart is posted so it runs after the end callback returns
                            // rather than inside it.
                            post { (endedDrawable as? AnimatedVectorDrawable)?.start() }
                        }
                    })
                    drawable.start()
                } else {
                    AstroLog.e(TAG, "❌ Failed to start animation: drawable is not AnimatedVectorDrawable")
                }
            }
        }

        // Ensure mute tooltip is initialized (needed for hideMuteTooltip)
        if (muteTooltip == null) {
            muteTooltip = findViewById(R.id.muteTooltip)
        }
        hideMuteTooltip()

        // Middle title: show blank text as requested
        findViewById<android.widget.TextView?>(R.id.titleText)?.apply { text = "" }

        // Update network quality bars for RINGING state
        val ringingNetworkBars = findViewById<android.widget.LinearLayout>(R.id.ringingNetworkQualityBars)
        ringingNetworkBars?.visibility = View.VISIBLE
        
        // 5 network quality bars: first 3 filled, last 2 empty
        val barIds = listOf(
            R.id.ringingNetworkBar1, R.id.ringingNetworkBar2, R.id.ringingNetworkBar3,
            R.id.ringingNetworkBar4, R.id.ringingNetworkBar5
        )
        
        // In RINGING the bars are fixed at 3 of 5 filled; live quality updates only drive the
        // ONGOING bars.
        barIds.forEachIndexed { index, barId ->
            val bar = findViewById<View>(barId)
            val filledGrey = "#333333" // Dark grey for filled bars
            val emptyGrey = "#D9D9D9" // Light grey for empty bars
            val color = if (index < 3) Color.parseColor(filledGrey) else Color.parseColor(emptyGrey)
            bar?.setBackgroundColor(color)
        }

        // Show Ringing status text
        findViewById<android.widget.TextView?>(R.id.userInfoText)?.apply {
            visibility = View.VISIBLE
            text = "Ringing"
        }

        // Start periodic check to detect RINGING→ONGOING transition
        startPeriodicStateCheck()

        // Set to zero margin here; showOngoingUI() sets 32 dp on the same button, so the margin
        // depends on which UI ran last.
        val audioRouteButton =
            findViewById<android.widget.ImageButton>(R.id.audioRouteButton)
        audioRouteButton?.apply {
            // No start margin in RINGING
            val lp = layoutParams as? LinearLayout.LayoutParams
            lp?.marginStart = 0
            layoutParams = lp

            // Read current audio route from InCallModule (most fresh data) instead of stale intent extras
            val freshAudioRoute = InCallModule.getCurrentAudioRoute()
            // A name that is not an AudioRoute constant makes valueOf throw; the route then stays
            // at its previous value.
            if (freshAudioRoute != null) {
                try {
                    val route = AudioRoute.valueOf(freshAudioRoute)
                    currentAudioRoute = route
                    AstroLog.d(TAG, "🔊 [INIT] Audio route initialized from InCallModule: $currentAudioRoute")
                } catch (e: IllegalArgumentException) {
                    AstroLog.e(TAG, "❌ [INIT] Invalid audio route from InCallModule: $freshAudioRoute", e)
                }
            } else {
                // No fresh data in module, set default based on BT availability
                currentAudioRoute = if (isBluetoothAvailable()) {
                    AstroLog.d(TAG, "🎧 [INIT] Bluetooth available - defaulting to BLUETOOTH")
                    AudioRoute.BLUETOOTH
                } else {
                    AstroLog.d(TAG, "📱 [INIT] No Bluetooth - defaulting to HANDSET")
                    AudioRoute.HANDSET
                }
            }
            updateAudioRouteIcon()
            // Opening the ringing UI re-sends the current route to InCallModule and
            // AgoraCallService, not just the icon.
            updateAudioRoute()
            setOnClickListener {
                // With Bluetooth active a chooser opens. Otherwise the button toggles handset and
                // speaker, and a stale BLUETOOTH route moves to the speaker.
                if (isBluetoothAvailable()) {
                    showAudioRouteDialog()
                    return@setOnClickListener
                }
                val mappedRoute = when (currentAudioRoute) {
                    AudioRoute.HANDSET -> AudioRoute.LOUDSPEAKER
                    AudioRoute.LOUDSPEAKER -> AudioRoute.HANDSET
                    AudioRoute.BLUETOOTH -> AudioRoute.LOUDSPEAKER
                }
                currentAudioRoute = mappedRoute
                updateAudioRoute()
            }
        }

        // Center the two CTA buttons: In RINGING, optionally shift group slightly to center nicely
        findViewById<LinearLayout?>(R.id.ongoingControls)?.apply {
            val startPadDp = 0
            val startPadPx = (startPadDp * resources.displayMetrics.density).toInt()
            // Shifts the controls left to offset the hidden chat button; at density 3, -16 dp is
            // -48 px. showOngoingUI() resets it to 0.
            val translationDp = -16
            val translationPx = translationDp * resources.displayMetrics.density
            setPadding(startPadPx, paddingTop, paddingEnd, paddingBottom)
            translationX = translationPx
            AstroLog.d(TAG, "📐 Reduced container left padding and applied negative translation (chat hidden)")
        }

        // Wire mute button in RINGING layout
        val muteBtn =
            findViewById<android.widget.ImageButton>(R.id.micButton)
        // Initialize from InCallModule (SSOT)
        isMuted = InCallModule.getIsMuted()
        // Update UI to match current state
        updateMuteButtonUI()
        // The module is updated first so every reader sees the new value; the broadcast carries no
        // extra, so the new value lives only in InCallModule.
        muteBtn?.setOnClickListener {
            isMuted = !isMuted
            InCallModule.updateMuteState(isMuted)

            // Send broadcast to AgoraCallService
            val intent = Intent("com.talnovex.android.TOGGLE_MUTE")
            // setPackage limits delivery of the broadcast to receivers in this app.
            intent.setPackage(packageName)
            sendBroadcast(intent)

            AstroLog.d(TAG, "🎤 Mute toggled: $isMuted")
            updateMuteButtonUI()
        }

        val endBtn = findViewById<android.widget.ImageButton>(R.id.endCallButton)
        endBtn?.setOnClickListener {
            showEndCallDialog()
        }
    }

    /**
     * May run several times (observer, periodic check, onResume, onNewIntent). Each step is
     * written to tolerate a repeat: state check stopped, bars rebuilt, receiver guarded.
     */
    internal fun showOngoingUI() {
        AstroLog.d(TAG, "Switching to ONGOING call UI")
        
        // Stop periodic state check since we're already in ONGOING state
        stopPeriodicStateCheck()
        
        val gradientBackground = findViewById<ImageView>(R.id.ongoingGradientBackground)

        val incoming = findViewById<View>(R.id.incomingControls)
        val ongoingContainer = findViewById<View>(R.id.ongoingControlsContainer)
        val minimizeButton = findViewById<android.widget.ImageButton>(R.id.minimizeButton)

        // Ensure mute tooltip is initialized (needed for hideMuteTooltip)
        if (muteTooltip == null) {
            muteTooltip = findViewById(R.id.muteTooltip)
        }
        hideMuteTooltip()

        // Smoothly slide up the middle content container if it's at initial position (0f)
        val middleContentContainer = findViewById<View>(R.id.middleContentContainer)
        // Animates only from the resting position. When onCreate already placed the container for
        // RINGING/ONGOING, or a repeated call finds it moved or mid-animation, no second slide is
        // started.
        if (middleContentContainer?.translationY == 0f) {
            val offsetDp = -41.5f
            val offsetPx = offsetDp * resources.displayMetrics.density
            middleContentContainer?.apply {
                animate()
                    .translationY(offsetPx)
                    .setDuration(500)
                    .setInterpolator(android.view.animation.DecelerateInterpolator())
                    .start()
            }
            AstroLog.d(TAG, "🔼 Animating middle container upward by ${-offsetDp}dp")
        } else {
            AstroLog.d(TAG, "📍 Middle container already positioned (no animation needed)")
        }

        // Circular reveal of the gradient background from the bottom-left corner
        gradientBackground?.post {
            // Posted so the view has its laid-out size. Centre (0, height) is the bottom-left
            // corner and the radius is the diagonal, so the circle covers the whole view; for
            // 1080x2400 px that is about 2632 px.
            val reveal = ViewAnimationUtils.createCircularReveal(
                gradientBackground,
                0,
                gradientBackground.height,
                0f,
                hypot(gradientBackground.width.toDouble(), gradientBackground.height.toDouble()).toFloat()
            )
            reveal.duration = 500
            reveal.interpolator = DecelerateInterpolator()
            gradientBackground.visibility = View.VISIBLE
            reveal.start()
            AstroLog.d(TAG, "🎨 Diagonal gradient reveal animation started")
        }

        // Smooth fade-out of incoming controls
        incoming?.animate()?.alpha(0f)?.setDuration(300)?.start()
        // Hide timeout progress smoothly
        findViewById<View>(R.id.timeoutProgressBar)?.animate()?.alpha(0f)?.setDuration(300)?.start()

        // Smooth fade-in of ongoing container
        ongoingContainer?.apply {
            visibility = View.VISIBLE
            // The 200 ms delay lets the reveal get under way; the container then fades in between
            // 200 ms and 500 ms, ending with the 500 ms reveal.
            alpha = 0f
            animate()
                .alpha(1f)
                .setDuration(300)
                .setStartDelay(200)
                .start()
        }

        // Ensure minimize button is visible (it was hidden in RINGING state)
        minimizeButton?.apply {
            visibility = View.VISIBLE
            alpha = 0f // Start invisible for fade-in animation
            
            // Animate minimize button appearing with the container
            animate()
                .alpha(1f)
                .setDuration(300)
                .setStartDelay(200) // Delay to appear with container
                .start()
        }

        // Hide title
        val contactName = findViewById<android.widget.TextView?>(R.id.titleText)
        contactName?.visibility = View.GONE
        
        // Show call timer section with "Call Ends in" at top
        val callTimerSection = findViewById<View?>(R.id.callTimerSection)
        callTimerSection?.visibility = View.VISIBLE

        // Subtitle contact name
        findViewById<android.widget.TextView?>(R.id.userInfoText)?.visibility = View.GONE
        
        // Hide ringing view and animation in the design area
        val ringingBelowCTA = findViewById<android.widget.ImageButton>(R.id.ringingBelowCTA)
        // Stop animation if it's an AnimatedVectorDrawable
        (ringingBelowCTA?.drawable as? android.graphics.drawable.AnimatedVectorDrawable)?.stop()
        ringingBelowCTA?.visibility = View.GONE
        
        // Hide RINGING network quality bars, show ONGOING network quality bars
        val ringingNetworkBars = findViewById<android.widget.LinearLayout>(R.id.ringingNetworkQualityBars)
        ringingNetworkBars?.visibility = View.GONE
        
        // Initialize ONGOING network quality bars
        networkBars.clear()
        // The list is cleared first so repeated calls keep exactly five entries, which
        // updateNetworkQualityBars relies on for 1..5 filled bars.
        networkBars.add(findViewById(R.id.networkBar1))
        networkBars.add(findViewById(R.id.networkBar2))
        networkBars.add(findViewById(R.id.networkBar3))
        networkBars.add(findViewById(R.id.networkBar4))
        networkBars.add(findViewById(R.id.networkBar5))
        // Starts at 3 filled bars until the first quality broadcast arrives.
        updateNetworkQualityBars(0)
        registerNetworkQualityReceiver()

        // Apply fonts to timer views
        interRegular?.let { tf ->
            findViewById<android.widget.TextView?>(R.id.callEndsInLabel)?.typeface = tf
            findViewById<android.widget.TextView?>(R.id.callTimerText)?.typeface = tf
        }
        // Start the callEndsIn countdown timer
        startOngoingEndsInTimer()

        // Chat CTA - open chat via deeplink
        val mutedIcon = findViewById<android.widget.ImageButton>(R.id.chatButton)
        mutedIcon?.apply {

            visibility = View.VISIBLE
            // finish() runs even when astroId is blank or the deep link fails, so the button
            // always leaves this screen.
            setOnClickListener {
                try {
                    if (!astroId.isNullOrBlank()) {
                        val deepLinkUrl = "talnovex://chat/$astroId"
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(deepLinkUrl)).apply {
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                        }
                        startActivity(intent)
                        AstroLog.d(TAG, "Opening chat via deeplink: $deepLinkUrl")
                    }
                } catch (e: Exception) {
                    AstroLog.e(TAG, "Failed to open chat via deeplink", e)
                }
                finish()
            }
        }

        // Apply left margin for ONGOING: gap 32 dp from mic
        val ringingAudioRouteBtn = findViewById<ImageButton?>(R.id.audioRouteButton)
        ringingAudioRouteBtn?.apply {
            val lp = layoutParams as? LinearLayout.LayoutParams
            // 32 dp gap from the mic button; at density 2 that is 64 px.
            val marginStartDp = 32
            val marginStartPx = (marginStartDp * resources.displayMetrics.density).toInt()
            lp?.marginStart = marginStartPx
            layoutParams = lp

            // Read current audio route from InCallModule (most fresh data) instead of stale intent extras
            val freshAudioRoute = InCallModule.getCurrentAudioRoute()
            if (freshAudioRoute != null) {
                try {
                    val route = AudioRoute.valueOf(freshAudioRoute)
                    currentAudioRoute = route
                    AstroLog.d(TAG, "🔊 [INIT] Audio route initialized from InCallModule: $currentAudioRoute")
                } catch (e: IllegalArgumentException) {
                    AstroLog.e(TAG, "❌ [INIT] Invalid audio route from InCallModule: $freshAudioRoute", e)
                }
            } else {
                // No fresh data in module, set default based on BT availability
                currentAudioRoute = if (isBluetoothAvailable()) {
                    AstroLog.d(TAG, "🎧 [INIT] Bluetooth available - defaulting to BLUETOOTH")
                    AudioRoute.BLUETOOTH
                } else {
                    AstroLog.d(TAG, "📱 [INIT] No Bluetooth - defaulting to HANDSET")
                    AudioRoute.HANDSET
                }
            }
            updateAudioRouteIcon()
            updateAudioRoute()
            setOnClickListener {
                if (isBluetoothAvailable()) {
                    AstroLog.d(TAG, "🎧 Bluetooth available - showing dialog")
                    showAudioRouteDialog()
                } else {
                    AstroLog.d(TAG, "📱 No Bluetooth - toggling between Handset/Speaker")
                    val mappedRoute = when (currentAudioRoute) {
                        AudioRoute.HANDSET -> AudioRoute.LOUDSPEAKER
                        AudioRoute.LOUDSPEAKER -> AudioRoute.HANDSET
                        AudioRoute.BLUETOOTH -> AudioRoute.LOUDSPEAKER
                    }
                    currentAudioRoute = mappedRoute
                    updateAudioRoute()
                }
            }
        }

        // Restore start padding and reset translation for center alignment in ONGOING
        findViewById<LinearLayout?>(R.id.ongoingControls)?.let { controls ->
            val startPadDp = 20
            // 20 dp start padding with translationX back to 0 undoes the RINGING shift of -16 dp.
            val startPadPx = (startPadDp * resources.displayMetrics.density).toInt()
            controls.setPadding(startPadPx, controls.paddingTop, controls.paddingEnd, controls.paddingBottom)
            // Ensure translation resets to 0 so buttons slide to centered position
            controls.translationX = 0f
            AstroLog.d(TAG, "📐 Restored container padding and translation (chat visible)")
        }

        // Mute button
        val mutedBtn = findViewById<android.widget.ImageButton>(R.id.micButton)
        // Initialize from InCallModule (SSOT)
        isMuted = InCallModule.getIsMuted()
        // Update UI to match current state
        updateMuteButtonUI()
        
        mutedBtn?.setOnClickListener {
            isMuted = !isMuted
            InCallModule.updateMuteState(isMuted)

            // Send broadcast to AgoraCallService
            val intent = Intent("com.talnovex.android.TOGGLE_MUTE")
            intent.setPackage(packageName)
            sendBroadcast(intent)

            AstroLog.d(TAG, "🎤 Mute toggled: $isMuted")
            updateMuteButtonUI()
        }

        // End call button
        val endBtn = findViewById<android.widget.ImageButton>(R.id.endCallButton)
        endBtn?.setOnClickListener {
            showEndCallDialog()
        }

        // Minimize button
        val minimizeBtn = findViewById<android.widget.ImageButton>(R.id.minimizeButton)
        minimizeBtn?.setOnClickListener {
            minimizeToMainActivity()
        }
    }

    /**
     * Shows "Connecting..." when the remaining time is unknown or non-positive. Otherwise it hands
     * the countdown to InCallModule, whose ticks reach the text through timeObserver.
     */
    private fun startOngoingEndsInTimer() {
        val timerText = findViewById<android.widget.TextView?>(R.id.callTimerText)

        // Use callEndsInSeconds or 0 when unknown
        val totalSeconds = callEndsInSeconds ?: 0

        AstroLog.d(TAG, "⏱️ startOngoingEndsInTimer called with callEndsInSeconds=$callEndsInSeconds (total=$totalSeconds)")

        // Show the timer
        timerText?.visibility = android.view.View.VISIBLE

        if (totalSeconds <= 0) {
            timerText?.text = "Connecting..."
            AstroLog.d(TAG, "⏱️ No callEndsInSeconds available (is null or <= 0), showing placeholder")
            return
        }

        // Initial immediate display
        timerText?.text = formatTimer(totalSeconds)
        AstroLog.d(TAG, "⏱️ Starting timer with $totalSeconds seconds, display: ${formatTimer(totalSeconds)}")

        // Start countdown via InCallModule (SSOT) - handles the actual timer
        if (totalSeconds > 0) {
            // callEndsInSeconds follows each tick from the time observer, so a repeated call
            // restarts from the latest remaining time rather than the payload value.
            InCallModule.startCountdownTimer(totalSeconds)
        }
        
        // Update UI immediately
        timerText?.text = formatTimer(totalSeconds)
    }

    /**
     * Hours are not capped: 3725 s gives "1h:02m:05s" and 90000 s gives "25h:00m:00s".
     */
    private fun formatTimer(seconds: Int): String {
        val hours = seconds / 3600
        val minutes = (seconds % 3600) / 60
        val secs = seconds % 60
        return String.format("%dh:%02dm:%02ds", hours, minutes, secs)
    }

    /**
     * True only while audio is actually routed over SCO or A2DP, not merely when a device is
     * paired.
     */
    private fun isBluetoothAvailable(): Boolean {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        @Suppress("DEPRECATION")
        return audioManager.isBluetoothScoOn || audioManager.isBluetoothA2dpOn
    }
    
    private fun showAudioRouteDialog() {
        val dialog = AlertDialog.Builder(this).create()

        // Inflate dialog view
        val dialogView = layoutInflater.inflate(R.layout.dialog_audio_route, null)
        val bluetoothOption = dialogView.findViewById<LinearLayout>(R.id.bluetoothOption)
        val handsetOption = dialogView.findViewById<LinearLayout>(R.id.handsetOption)
        val loudspeakerOption = dialogView.findViewById<LinearLayout>(R.id.loudspeakerOption)

        if (!isBluetoothAvailable()) {
            bluetoothOption.visibility = View.GONE
        }
        // Set current selected route colors
        updateDialogSelection(dialogView, currentAudioRoute)

        // single click handlers
        bluetoothOption.setOnClickListener {
            currentAudioRoute = AudioRoute.BLUETOOTH
            updateAudioRoute()
            dialog.dismiss()
        }
        handsetOption.setOnClickListener {
            currentAudioRoute = AudioRoute.HANDSET
            updateAudioRoute()
            dialog.dismiss()
        }
        loudspeakerOption.setOnClickListener {
            currentAudioRoute = AudioRoute.LOUDSPEAKER
            updateAudioRoute()
            dialog.dismiss()
        }

        dialog.setView(dialogView)
        // Transparent so only the inflated layout's own background is drawn.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // Window attributes are changed after show(), so they override the dialog's default
        // layout.
        dialog.show()

        // Position below the audio route button
        dialog.window?.let { window ->
            val layoutParams = window.attributes
            // With BOTTOM gravity, y is measured up from the bottom edge: at density 3 the dialog
            // is 540 px wide and sits 420 px up.
            layoutParams.gravity = android.view.Gravity.BOTTOM
            // Adjust size
            layoutParams.width = (180 * resources.displayMetrics.density).toInt()
            layoutParams.y =
                (140 * resources.displayMetrics.density).toInt() // Offset from bottom
            window.attributes = layoutParams
        }
    }
    
    private fun updateDialogSelection(dialogView: View, selectedRoute: AudioRoute) {
        // Get containers
        val bluetoothIcon = dialogView.findViewById<ImageView>(R.id.bluetoothIcon)
        val bluetoothBackground = dialogView.findViewById<View>(R.id.bluetoothBackground)
        val handsetIcon = dialogView.findViewById<ImageView>(R.id.handsetIcon)
        val handsetBackground = dialogView.findViewById<View>(R.id.handsetBackground)
        val loudspeakerIcon = dialogView.findViewById<ImageView>(R.id.loudspeakerIcon)
        val loudspeakerBackground = dialogView.findViewById<View>(R.id.loudspeakerBackground)
        
        // Reset all to default grey
        bluetoothIcon?.setColorFilter(android.graphics.Color.parseColor("#333333"))
        bluetoothBackground?.setBackgroundResource(R.drawable.circular_button_gray)
        handsetIcon?.setColorFilter(android.graphics.Color.parseColor("#333333"))
        handsetBackground?.setBackgroundResource(R.drawable.circular_button_gray)
        loudspeakerIcon?.setColorFilter(android.graphics.Color.parseColor("#333333"))
        loudspeakerBackground?.setBackgroundResource(R.drawable.circular_button_gray)
        
        // Highlight selected option with black background
        when (selectedRoute) {
            AudioRoute.BLUETOOTH -> {
                bluetoothIcon?.setColorFilter(android.graphics.Color.parseColor("#FFFFFF"))
                bluetoothBackground?.setBackgroundResource(R.drawable.circular_button_black)
            }
            AudioRoute.HANDSET -> {
                handsetIcon?.setColorFilter(android.graphics.Color.parseColor("#FFFFFF"))
                handsetBackground?.setBackgroundResource(R.drawable.circular_button_black)
            }
            AudioRoute.LOUDSPEAKER -> {
                loudspeakerIcon?.setColorFilter(android.graphics.Color.parseColor("#FFFFFF"))
                loudspeakerBackground?.setBackgroundResource(R.drawable.circular_button_black)
            }
        }
    }
    
    /**
     * The module is written first, then AgoraCallService is told; the icon is updated last from
     * the same field.
     */
    private fun updateAudioRoute() {
        AstroLog.d(TAG, "🔊 Sending audio route broadcast: $currentAudioRoute")
        
        // Store route state in InCallModule
        InCallModule.updateAudioRouteState(currentAudioRoute.name)
        
        // Send broadcast to AgoraCallService
        val intent = Intent("com.talnovex.android.CHANGE_AUDIO_ROUTE").apply {
            setPackage(packageName)
            putExtra("route", currentAudioRoute.name)
        }
        sendBroadcast(intent)

        // Update icon
        updateAudioRouteIcon()

        AstroLog.d(TAG, "🔊 Audio route broadcast sent: $currentAudioRoute")
    }
    
    private fun updateAudioRouteIcon() {
        val audioRouteButton = findViewById<ImageButton?>(R.id.audioRouteButton)
        
        // Update icon based on selected route
        when (currentAudioRoute) {
            // HANDSET shows the speaker icon in its off style (grey); LOUDSPEAKER shows the same
            // icon in its on style.
            AudioRoute.HANDSET -> {
                audioRouteButton?.setImageResource(R.drawable.ic_loudspeaker) // Default state
                audioRouteButton?.setBackgroundResource(R.drawable.circular_button_gray) // Grey background
                audioRouteButton?.setColorFilter(android.graphics.Color.parseColor("#333333")) // Dark grey icon
            }
            AudioRoute.LOUDSPEAKER -> {
                audioRouteButton?.setImageResource(R.drawable.ic_loudspeaker) // Speaker icon
                audioRouteButton?.setBackgroundResource(R.drawable.circular_button_black) // Black background
                audioRouteButton?.setColorFilter(android.graphics.Color.parseColor("#FFFFFF")) // White icon
            }
            AudioRoute.BLUETOOTH -> {
                audioRouteButton?.setImageResource(R.drawable.ic_bluetooth) // Change to bluetooth icon
                audioRouteButton?.setBackgroundResource(R.drawable.circular_button_black) // Black background
                audioRouteButton?.setColorFilter(android.graphics.Color.parseColor("#FFFFFF")) // White icon
            }
        }
        
        AstroLog.d(TAG, "🔊 Audio route icon updated to: $currentAudioRoute")
    }

    /**
     * Loads off the UI thread and sets the bitmap back on it. On failure the view keeps whatever
     * image it already had.
     */
    private fun loadImageFromUrl(url: String, imageView: ImageView) {
        thread {
            val bitmap = ImageUtils.loadCircularBitmapFromUrl(url)
            if (bitmap != null) {
                runOnUiThread {
                    imageView.setImageBitmap(bitmap)
                    AstroLog.d(TAG, "✅ Circular image loaded successfully")
                }
            } else {
                AstroLog.w(TAG, "Failed to load caller image, keeping default avatar")
            }
        }
    }

    private fun loadInterFonts() {
        try {
            interRegular = Typeface.createFromAsset(assets, "fonts/Inter-Regular.ttf")
            interMedium = Typeface.createFromAsset(assets, "fonts/Inter-Medium.ttf")
            interSemiBold = Typeface.createFromAsset(assets, "fonts/Inter-SemiBold.ttf")
        } catch (e: Exception) {
            AstroLog.e(TAG, "❌ Failed to load Inter fonts: ${e.message}")
        }
        
        // Load Tiro Devanagari Hindi Regular font
        try {
            // Loaded in its own try so a missing Devanagari font does not drop the Inter fonts,
            // and the reverse.
            tiroRegular = Typeface.createFromAsset(assets, "fonts/TiroDevanagariHindi-Regular.ttf")
        } catch (e: Exception) {
            AstroLog.e(TAG, "❌ Failed to load TiroDevanagariHindi font: ${e.message}")
        }
    }


    /**
     * wasLaunchedFromForeground comes from the launched_from_code extra. That path queues the
     * event for React Native and closes; otherwise a trampoline in a cleared new task carries the
     * action.
     */
    private fun openApp(action: String) {
        AstroLog.d(TAG, "Button clicked: $action")
        
        // Track notification overlay clicked event
        CleverTapHelper.trackEvent(
            this,
            "EVENT_NOTIFICATION_OVERLAY_CLICKED",
            mapOf(
                "SOURCE" to CleverTapHelper.getSource(),
                "CTA" to if (action == "accept") "ACCEPT" else "REJECT"
            )
        )
        
        // Stop timeout animator when user interacts with CTA button
        countDownAnimator?.cancel()
        
        // Check if app was in foreground when notification arrived
        val wasInForeground = wasLaunchedFromForeground
        AstroLog.d(TAG, "App was in foreground when notification arrived: $wasInForeground")

        if (wasInForeground) {
            // App in foreground - store event for React Native and dismiss
            AstroLog.d(TAG, "✅ App was in foreground - storing event and dismissing activity")

            // Dismiss notification
            NotificationHelper.dismissNotification(this)

            // Store event in pending queue for React Native when it mounts
            try {
                // Any action other than "accept" maps to 0, the reject id.
                val actionId = if (action == "accept") 1 else 0
                val dataMap = Arguments.createMap().apply {
                    putInt("actionId", actionId)
                    putString("incomingChatData", notificationData)
                }
                PendingNotificationEventsModule.storePendingEventStatic(dataMap)
                AstroLog.d(TAG, "✅ Event stored in pending queue")

                // Also trigger callback for real-time delivery
                PendingNotificationEventsModule.triggerCallbackStatic()
                AstroLog.d(TAG, "📞 Callback triggered")
            } catch (e: Exception) {
                AstroLog.e(TAG, "⚠️ Failed to notify React Native (RN not ready?): ${e.message}", e)
            }

            // Close this accept/reject activity
            finish()
            // Keep UI stable so app does not visually jump
            overridePendingTransition(R.anim.no_animation, R.anim.fade_out)
        } else {
            // App killed or in background - use CallActionTrampolineActivity
            AstroLog.d(TAG, "📱 App in background/killed - using trampoline activity")

            // Convert action to actionId (1 = accept, 0 = reject)
            val actionId = if (action == "accept") 1 else 0

            // Launch CallActionTrampolineActivity
            val trampolineIntent = Intent(this, CallActionTrampolineActivity::class.java).apply {
                putExtra("actionId", actionId)
                putExtra("notification_data", notificationData)
                putExtra("astro_id", astroId)
                // CLEAR_TASK with NEW_TASK starts the trampoline in a fresh task, removing
                // whatever that task held.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            startActivity(trampolineIntent)

            // Smooth, neutral transition (no fade-to-black)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)

            // Finish this activity (trampoline will handle the rest)
            finish()
            overridePendingTransition(R.anim.no_animation, R.anim.fade_out)
        }
    }

    /**
     * Minimize to MainActivity - moves call chat window to banner in MainActivity.
     * Uses finish() to remove this activity from the back stack.
     */
    private fun minimizeToMainActivity() {
        AstroLog.d(TAG, "⬇️ Minimizing to MainActivity")
        
        // Track chat window call minimized event
        try {
            InCallModule.emitChatWindowCallMinimizedBannerClicked("TAP")
        } catch (e: Exception) {
            AstroLog.e(TAG, "Failed to emit chat window call minimized banner clicked event", e)
        }

        finish()
    }
    
    /**
     * Start periodic check to detect RINGING→ONGOING transition
     * Checks every 500ms while in RINGING state to ensure UI stays in sync
     */
    private fun startPeriodicStateCheck() {
        // Cancel any existing runnable first
        stopPeriodicStateCheck()
        
        // The first check runs 500 ms after start and repeats while RINGING; it stops on its own
        // once the state leaves RINGING.
        val checkInterval = 500L // Check every 500ms
        stateCheckRunnable = object : Runnable {
            override fun run() {
                val currentState = getCurrentState()
                if (currentState == CallState.RINGING) {
                    // Check if state changed
                    try {
                        val agoraConnected = AgoraCallService.isConnected
                        val syncedState = InCallModule.getCurrentCallState()
                        
                        if (agoraConnected || syncedState == CallState.ONGOING) {
                            AstroLog.d(TAG, "🔄 Periodic check: Detected RINGING→ONGOING transition (connected=$agoraConnected, syncedState=$syncedState)")
                            InCallModule.updateCallState(CallState.ONGOING)
                            countDownAnimator?.cancel()
                            // showOngoingUI() removes this runnable, and the return skips the
                            // repost below.
                            showOngoingUI()
                            // showOngoingUI() will call stopPeriodicStateCheck()
                            return
                        }
                    } catch (e: Exception) {
                        // After an exception the check is still rescheduled, as long as the state
                        // is RINGING.
                        AstroLog.e(TAG, "Error in periodic state check", e)
                    }
                    
                    // Continue checking if still RINGING
                    stateCheckHandler.postDelayed(this, checkInterval)
                } else {
                    // State changed out of RINGING, stop the check
                    AstroLog.d(TAG, "Periodic state check stopped (state is no longer RINGING)")
                }
            }
        }
        
        // Start the first check after a short delay
        stateCheckHandler.postDelayed(stateCheckRunnable!!, checkInterval)
        AstroLog.d(TAG, "✅ Started periodic state check (every ${checkInterval}ms)")
    }
    
    /**
     * Stop periodic state check
     */
    private fun stopPeriodicStateCheck() {
        stateCheckRunnable?.let { runnable ->
            stateCheckHandler.removeCallbacks(runnable)
            stateCheckRunnable = null
            AstroLog.d(TAG, "🛑 Stopped periodic state check")
        }
    }
    
    private fun updateMuteButtonUI() {
        val mutedIcon = findViewById<android.widget.ImageButton>(R.id.micButton)
        mutedIcon?.let { button ->
            if (isMuted) {
                // Muted state: red/pink color
                button.setColorFilter(android.graphics.Color.parseColor("#FF8D96"))
                button.setBackgroundResource(R.drawable.circular_button_black)
                // Show tooltip when muted (only in ONGOING/RINGING states)
                showMuteTooltip()
            } else {
                // Unmuted state: dark grey color
                button.setColorFilter(android.graphics.Color.parseColor("#333333"))
                button.setBackgroundResource(R.drawable.circular_button_gray)
                // Hide tooltip when unmuted
                hideMuteTooltip()
            }
            AstroLog.d(TAG, "🎤 Mute button UI updated: isMuted=$isMuted")
        }
    }
    
    /**
     * The tooltip only appears while ONGOING or RINGING; in other states a mute change just
     * recolours the button.
     */
    private fun showMuteTooltip() {
        val currentState = getCurrentState()
        // Show tooltip only in ONGOING or RINGING states
        if (currentState == CallState.ONGOING || currentState == CallState.RINGING) {
            // Cache tooltip reference
            if (muteTooltip == null) {
                muteTooltip = findViewById<View>(R.id.muteTooltip)
            }
            
            muteTooltip?.apply {
                // Set initial state for smooth transition
                alpha = 0f
                // Starts transparent and 10 px up so the post below can fade and slide it into
                // place after positioning.
                translationY = -10f
                visibility = View.VISIBLE
                
                // Calculate and set tooltip position after layout
                post {
                    updateTooltipPosition()
                    
                    // Set arrow visibility immediately to ensure it's visible from the start
                    val arrow = findViewById<View>(R.id.tooltipArrow)
                    arrow?.apply {
                        visibility = View.VISIBLE
                        alpha = 1f
                    }

                    animate()
                        .alpha(1f)
                        .translationY(0f)
                        .setDuration(300)
                        .setInterpolator(DecelerateInterpolator())
                        .start()
                }

                AstroLog.d(TAG, "✅ Mute tooltip shown")
            }
        }
    }
    
    private fun updateTooltipPosition() {
        val micButton = findViewById<android.widget.ImageButton>(R.id.micButton)
        val tooltip = muteTooltip ?: return
        micButton ?: return

        // Wait for button to be laid out
        if (micButton.width == 0 || micButton.height == 0) {
            // Re-posts itself until the mic button has been laid out.
            micButton.post { updateTooltipPosition() }
            return
        }

        // Get button position relative to screen (bounds)
        val buttonLocation = IntArray(2)
        micButton.getLocationOnScreen(buttonLocation)
        val buttonX = buttonLocation[0]
        val buttonY = buttonLocation[1]
        val buttonWidth = micButton.width
        val buttonHeight = micButton.height

        // Get tooltip dimensions
        if (tooltip.width == 0 || tooltip.height == 0) {
            // Measured with UNSPECIFIED when not yet laid out, so measuredWidth/measuredHeight
            // below are usable either way.
            tooltip.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
        }
        val tooltipWidth = tooltip.measuredWidth
        val tooltipHeight = tooltip.measuredHeight

        // Get root view to calculate relative position
        val rootView = window.decorView
        val rootLocation = IntArray(2)
        rootView.getLocationOnScreen(rootLocation)
        val rootX = rootLocation[0]
        val rootY = rootLocation[1]

        // Calculate tooltip position (above button, centered)
        // Offset for the arrow pointing down (approximate: 12dp for arrow)
        val arrowOffset = 12 * resources.displayMetrics.density
        val gapBetweenArrowAndTextBlock = 8 * resources.displayMetrics.density

        // Calculate final position relative to root
        val finalX = (buttonWidth / 2) + (buttonX - rootX) - (tooltipWidth / 2)
        // Centred above the button, relative to the decor view. Example with root at (0,0), button
        // x 400 width 160, tooltip 300x100, density 3: x = 80 + 400 - 150 = 330, y = 2000 - 100 -
        // 36 = 1864 for a button at y 2000.
        val finalY = buttonY - rootY - tooltipHeight - arrowOffset // Arrow points down to button

        // Update tooltip position using LayoutParams exclusively
        (tooltip.layoutParams as? android.widget.FrameLayout.LayoutParams)?.let { params ->
            params.leftMargin = finalX
            // Positions are applied only when the tooltip's parent uses FrameLayout params;
            // otherwise its position is left as is.
            params.topMargin = finalY.toInt()
            params.gravity = Gravity.NO_GRAVITY // Ensure manual positioning (no gravity)
            tooltip.layoutParams = params
        }

        AstroLog.d(TAG, "📍 Tooltip positioned: x=$finalX, y=$finalY (button: x=$buttonX, y=$buttonY, tooltip: w=$tooltipWidth, h=$tooltipHeight)")
        
        // Ensure arrow visibility after positioning
        val arrow = tooltip.findViewById<View>(R.id.tooltipArrow)
        arrow?.let { arrowView ->
            // Ensure arrow is visible
            arrowView.visibility = View.VISIBLE
            arrowView.alpha = 1f
            
            // Force measure and layout if needed
            if (arrowView.width == 0 || arrowView.height == 0) {
                // Forces the arrow to 12x8 dp when it has no size yet, so it is drawn before the
                // next layout pass.
                arrowView.measure(
                    View.MeasureSpec.makeMeasureSpec((12 * resources.displayMetrics.density).toInt(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec((8 * resources.displayMetrics.density).toInt(), View.MeasureSpec.EXACTLY)
                )
                arrowView.layout(
                    arrowView.left,
                    arrowView.top,
                    arrowView.left + arrowView.measuredWidth,
                    arrowView.top + arrowView.measuredHeight
                )
            }
            
            // Log for debugging
            AstroLog.d(TAG, "✅ Arrow visibility set: width=${arrowView.width}, height=${arrowView.height}, visible=${arrowView.visibility == View.VISIBLE}")
        }
    }

    private fun hideMuteTooltip() {
        muteTooltip?.let { tooltip ->
            if (tooltip.visibility == View.VISIBLE) {
                // Runs only when visible. The view is set GONE at the end of the animation, so it
                // still takes touches during the 200 ms fade.
                tooltip.animate()
                    .alpha(0f)
                    .translationY(-10f)
                    .setDuration(200)
                    .setInterpolator(android.view.animation.AccelerateDecelerateInterpolator())
                    .withEndAction {
                        tooltip.visibility = View.GONE
                    }
                    .start()
                
                AstroLog.d(TAG, "✅ Mute tooltip hidden")
            }
        }
    }
    
    /**
     * Check microphone permission for voice calls and request if needed.
     * If not granted, stores the pending accept action and shows the permission dialog.
     * @return true if permission already granted, false if permission dialog shown
     */
    private fun checkAndRequestMicrophonePermission(callSessionId: String?): Boolean {
        // Check if microphone permission is granted
        val hasMicrophonePermission = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED

        if (hasMicrophonePermission) {
            AstroLog.d(TAG, "✅ Microphone permission already granted")
            return true  // Permission granted, can proceed
        } else {
            // Microphone permission not granted - show permission dialog
            AstroLog.d(TAG, "🎙️ Microphone permission not granted - showing permission dialog")
            // isVoiceCall is always true here because this check is only made for voice calls.
            pendingAcceptAction = PendingAcceptAction(
                callSessionId = callSessionId,
                isVoiceCall = true
            )
            showMicrophonePermissionDialog()
            return false  // Permission not granted, waiting for user decision
        }
    }
    
    /**
     * Proceed with accept call flow:
     * - Call accept API with callback
     * - Open App deep link or stay in App for Audio call
     */
    private fun proceedWithAcceptCall(callSessionId: String?) {
        // With a session id the accept waits for the API: on failure the activity finishes without
        // any state change. Voice calls stay here in ONGOING and chat calls go through
        // openApp("accept").
        AstroLog.d(TAG, "Proceeding with accept call flow")
        
        if (!callSessionId.isNullOrEmpty()) {
            // Call updateCallStatusStatic with callback
            UpdateCallStatusModule.updateCallStatusStatic(
                this,
                callSessionId!!,
                "accepted"
            ) { success, message, timeLeftToChat ->
                AstroLog.d(
                    TAG,
                    "Accept API callback: success=$success, message=$message, timeLeftToChat=$timeLeftToChat"
                )
                if (!success) {
                    AstroLog.e(TAG, "❌ Accept API failed, not proceeding with call")
                    runOnUiThread {
                        finish()
                    }
                    // Don't proceed if API failed
                    return@updateCallStatusStatic
                }
                
                AstroLog.d(TAG, "✅ Accept API succeeded, proceeding with call")
                runOnUiThread {
                    // Set callEndsInSeconds from API response (works for both voice and chat calls)
                    if (timeLeftToChat != null && timeLeftToChat > 0) {
                        // Must be set before showOngoingUI() below, which starts the countdown
                        // from callEndsInSeconds; a missing or non-positive timeLeftToChat keeps
                        // the earlier value, and an unset value shows "Connecting...".
                        callEndsInSeconds = timeLeftToChat
                        AstroLog.d(TAG, "📊 Set callEndsInSeconds to $timeLeftToChat from API response")
                    } else {
                        AstroLog.w(TAG, "⚠️ No timeLeftToChat from API, timer will show placeholder")
                    }
                    
                    // The state is moved to ONGOING before the UI switch because the tooltip,
                    // end-call dialog and back-press handling all read it through
                    // getCurrentState().
                    if (isVoiceCall) {
                        // voice call transition (state + service) ---
                        InCallModule.updateCallState(CallState.ONGOING)

                        countDownAnimator?.cancel()
                        showOngoingUI()

                        // Dismiss notification
                        NotificationHelper.dismissNotificationOnly(this)

                        // Notify React Native
                        try {
                            // React Native is told only when the app is in the foreground.
                            val appInForeground = MainApplication.isAppInForeground
                            if (appInForeground) {
                                val dataMap = Arguments.createMap().apply {
                                    putInt("actionId", 1)
                                    putString("incomingChatData", notificationData)
                                }
                                PendingNotificationEventsModule.storePendingEventStatic(dataMap)
                                PendingNotificationEventsModule.triggerCallbackStatic()
                                AstroLog.d(TAG, "✅ Voice call accepted - notified React Native")
                            } else {
                                AstroLog.d(TAG, "ℹ️  App in background - skipping React Native notification (will be handled when app comes to foreground)")
                            }
                        } catch (e: Exception) {
                            AstroLog.e(TAG, "⚠️ Failed to notify React Native: ${e.message}", e)
                        }

                        // Keep activity open for voice call
                        AstroLog.d(TAG, "✅ Voice call accepted - keeping ongoing UI open")
                    } else {
                        // CHAT call: preserve existing behavior (deep link)
                        openApp("accept")
                    }
                }
            }
        } else {
            // Without a session id there is no API call; voice calls still move to ONGOING and
            // chat calls still open the app.
            Log.w(TAG, "⚠️ No callSessionId, skipping API call")
            if (isVoiceCall) {
                // voice call without API - show ongoing UI
                InCallModule.updateCallState(CallState.ONGOING)
                countDownAnimator?.cancel()
                showOngoingUI()
                
                // Notify React Native
                try {
                    val appInForeground = MainApplication.isAppInForeground
                    if (appInForeground) {
                        val dataMap = Arguments.createMap().apply {
                            putInt("actionId", 1)
                            putString("incomingChatData", notificationData)
                        }
                        PendingNotificationEventsModule.storePendingEventStatic(dataMap)
                        PendingNotificationEventsModule.triggerCallbackStatic()
                    } else {
                        AstroLog.d(TAG, "ℹ️  App in background - skipping React Native notification")
                    }
                } catch (e: Exception) {
                    AstroLog.e(TAG, "⚠️ Failed to notify React Native: ${e.message}", e)
                }
                AstroLog.d(TAG, "✅ Voice call ongoing UI shown (no API call)")
            } else {
                // No callSessionId, proceed with app opening for chat
                openApp("accept")
            }
        }
    }
    
    /**
     * Show permission dialog when microphone permission is not granted
     */
    private fun showMicrophonePermissionDialog() {
        AstroLog.d(TAG, "📱 Showing microphone permission dialog")
        try {
            val dialogView = layoutInflater.inflate(R.layout.dialog_mic_permission, null)
            val micPermissionDescription =
                dialogView.findViewById<android.widget.TextView>(R.id.micPermissionDescription)
            val continueButton =
                dialogView.findViewById<android.widget.FrameLayout>(R.id.continueButton)
            val continueButtonText =
                dialogView.findViewById<android.widget.TextView>(R.id.continueButtonText)
            val notNowButton =
                dialogView.findViewById<android.widget.FrameLayout>(R.id.notNowButton)
            val notNowButtonText =
                dialogView.findViewById<android.widget.TextView>(R.id.notNowButtonText)
            val closeButton =
                dialogView.findViewById<android.widget.ImageButton>(R.id.closeButton)

            // fonts
            interRegular?.let { tf ->
                micPermissionDescription?.typeface = tf
                continueButtonText?.typeface = tf
                notNowButtonText?.typeface = tf
            }
            interSemiBold?.let { tf ->
                continueButtonText?.typeface = tf
                notNowButtonText?.typeface = tf
            }

            // Cancelable, so back or an outside tap triggers the cancel listener, which rejects
            // the call like "Not now".
            val dialog = AlertDialog.Builder(this).apply {
                setView(dialogView)
                setCancelable(true)
            }.create()

            // dismiss() does not invoke the cancel listener, so Continue only requests the
            // permission and the accept stays pending.
            continueButton?.setOnClickListener {
                AstroLog.d(TAG, "✅ User clicked Continue - requesting microphone permission")
                dialog.dismiss()
                requestPermissions(
                    arrayOf(Manifest.permission.RECORD_AUDIO),
                    REQ_RECORD_AUDIO
                )
            }

            // Each reject path clears pendingAcceptAction after rejecting, so a later permission
            // result cannot resume the accept.
            notNowButton?.setOnClickListener {
                AstroLog.d(TAG, "❌ User clicked Not Now - rejecting call")
                dialog.dismiss()
                val pending = pendingAcceptAction
                rejectCallDueToPermissionDenied(pending?.callSessionId)
                pendingAcceptAction = null
            }

            closeButton?.setOnClickListener {
                AstroLog.d(TAG, "❌ User closed dialog - rejecting call")
                dialog.dismiss()
                val pending = pendingAcceptAction
                rejectCallDueToPermissionDenied(pending?.callSessionId)
                pendingAcceptAction = null
            }

            dialog.setOnCancelListener {
                AstroLog.d(TAG, "❌ Dialog cancelled - rejecting call")
                val pending = pendingAcceptAction
                rejectCallDueToPermissionDenied(pending?.callSessionId)
                pendingAcceptAction = null
            }

            dialog.show()
            // Show dialog at bottom (same as end call dialog)
            dialog.window?.apply {
                setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
                setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
                setGravity(android.view.Gravity.BOTTOM)
                val attrs = attributes
                attrs.dimAmount = 0.6f
                attributes = attrs
            }
            AstroLog.d(TAG, "✅ Microphone permission dialog shown")
        } catch (e: Exception) {
            AstroLog.e(TAG, "❌ Error showing microphone permission dialog: ${e.message}", e)
            // If the dialog cannot be shown, the system prompt is requested directly so a pending
            // accept still gets a result.
            if (pendingAcceptAction != null) {
                requestPermissions(
                    arrayOf(Manifest.permission.RECORD_AUDIO),
                    REQ_RECORD_AUDIO
                )
            }
        }
    }
    
    /**
     * Reject call when microphone permission is denied
     */
    private fun rejectCallDueToPermissionDenied(callSessionId: String?) {
        AstroLog.d(TAG, "🚫 Rejecting call due to microphone permission denial")
        
        // Try to get callSessionId from parameter or notification data
        var finalCallSessionId = callSessionId
        // Only a null id triggers the re-parse; "callSessionId" is tried before "sessionId".
        if (finalCallSessionId == null) {
            try {
                notificationData?.let { data ->
                    if (data.isNotEmpty()) {
                        val json = JSONObject(data)
                        finalCallSessionId =
                            json.optString("callSessionId", json.optString("sessionId", null))
                    }
                }
            } catch (e: Exception) {
                AstroLog.e(TAG, "Failed to extract callSessionId: ${e.message}")
            }
        }
        
        // Call reject API if callSessionId is available
        if (!finalCallSessionId.isNullOrEmpty()) {
            UpdateCallStatusModule.updateCallStatusStatic(
                this,
                finalCallSessionId!!,
                "rejected"
            ) { success, message, timeLeftToChat ->
                AstroLog.d(
                    TAG,
                    "Reject API callback (permission denied): success=$success, message=$message"
                )
                if (!success) {
                    AstroLog.e(TAG, "❌ Reject API failed, but still proceeding to close call")
                } else {
                    AstroLog.d(TAG, "✅ Reject API succeeded")
                }
                runOnUiThread {
                    // Reject the call
                    openApp("reject")
                }
            }
        } else {
            // No callSessionId, proceed with app opening
            Log.w(TAG, "⚠️ No callSessionId, skipping API call")
            openApp("reject")
        }
    }
    
    /**
     * Show end call confirmation dialog
     * Called when user taps endCallButton in RINGING or ONGOING states.
     * 
     * In RINGING state:
     * - Asks whether to cancel the call that is about to begin
     * - Confirming calls cancelCall()
     * 
     * In ONGOING state:
     * - Shows "Are you sure you want to end the call?"
     * - Confirming calls endCall(true)
     */
    private fun showEndCallDialog() {
        AstroLog.d(TAG, "🔔 Showing end call confirmation dialog (state=${getCurrentState()})")
        
        try {
            // Inflate the custom dialog layout
            val dialogView = layoutInflater.inflate(R.layout.dialog_end_call, null)
            val dialogTitle = dialogView.findViewById<android.widget.TextView>(R.id.dialogTitle)
            val dialogSubtitle = dialogView.findViewById<android.widget.TextView>(R.id.dialogSubtitle)
            val yesButton = dialogView.findViewById<android.widget.FrameLayout>(R.id.yesButton)
            val noButton = dialogView.findViewById<android.widget.FrameLayout>(R.id.noButton)
            val yesButtonText = dialogView.findViewById<android.widget.TextView>(R.id.yesButtonText)
            val noButtonText = dialogView.findViewById<android.widget.TextView>(R.id.noButtonText)
            val closeButton = dialogView.findViewById<android.widget.ImageButton>(R.id.closeButton)
            
            AstroLog.d(TAG, "Views found: title=$dialogTitle, subtitle=$dialogSubtitle, yesBtn=$yesButton, noBtn=$noButton")
            
            // Title uses Tiro Devanagari Hindi font, falling back to Inter
            tiroRegular?.let { tf ->
                dialogTitle?.typeface = tf
            } ?: interRegular?.let { tf ->
                dialogTitle?.typeface = tf
            }
            
            interRegular?.let { tf ->
                dialogSubtitle?.typeface = tf
            }
            interSemiBold?.let { tf ->
                yesButtonText?.typeface = tf
                noButtonText?.typeface = tf
            }
            
            // Create dialog first (before setting up buttons that reference it)
            val dialog = AlertDialog.Builder(this).create()
            dialog.setView(dialogView)
            
            // Setup close button - always same behavior
            closeButton?.setOnClickListener {
                AstroLog.d(TAG, "❌ Close button clicked")
                dialog.dismiss()
            }
            
            // Configure dialog based on current state
            val currentState = getCurrentState()
            when (currentState) {
                CallState.RINGING -> {
                    CleverTapHelper.trackEvent(this, "EVENT_INITIATED_CALL_END_BS_VIEW", mapOf(
                        "TYPE" to "CONNECTING"
                    ))

                    dialogTitle?.text = "Are you sure?"
                    dialogSubtitle?.text = "The call will begin shortly.\nAre you sure you want to cancel?"
                    
                    // Swap button labels as per design: "No" first, "Yes" second
                    yesButtonText?.text = "No"
                    // Use dark red for NO button text in RINGING state
                    yesButtonText?.setTextColor(android.graphics.Color.parseColor("#760505"))
                    // The two buttons are swapped in RINGING: the view named yesButton carries the
                    // "No" label and only dismisses. The view named noButton carries "Yes" and
                    // cancels the call. Keep the click handlers matched to the labels, not to the
                    // view ids.
                    yesButton?.setOnClickListener {
                        AstroLog.d(TAG, "❌ User chose not to cancel (RINGING)")
                        CleverTapHelper.trackEvent(this, "EVENT_INITIATED_CALL_END_BS_CLICKED", mapOf(
                            "TYPE" to "CONNECTING",
                            "CTA" to "No"
                        ))
                        dialog.dismiss()
                    }
                    
                    // This is the "Yes" (confirm cancel) action in RINGING, even though the view
                    // is noButton; it dismisses first, then runs cancelCall(), which finishes the
                    // activity.
                    noButtonText?.text = "Yes"
                    // Default color for YES button (no custom color)
                    noButton?.setOnClickListener {
                        AstroLog.d(TAG, "✅ User confirmed cancel call (RINGING)")
                        CleverTapHelper.trackEvent(this, "EVENT_INITIATED_CALL_END_BS_CLICKED", mapOf(
                            "TYPE" to "CONNECTING",
                            "CTA" to "Yes"
                        ))
                        dialog.dismiss()
                        cancelCall()
                    }
                }
                
                CallState.ONGOING -> {
                    try {
                        CleverTapHelper.trackEvent(this, "EVENT_CONNECTED_CALL_END_BS_VIEW", mapOf(
                            "TYPE" to "CONNECTED"
                        ))
                    } catch (e: Exception) {
                        AstroLog.e(TAG, "❌ Error showing end call dialog: ${e.message}", e)
                        // If the view event cannot be tracked, the dialog is not shown at all in
                        // ONGOING.
                        return
                    }

                    dialogTitle?.text = "End Call"
                    dialogSubtitle?.text = "Are you sure you want to end the call?"
                    yesButtonText?.text = "Yes"
                    noButtonText?.text = "No"
                    yesButton?.setOnClickListener {
                        AstroLog.d(TAG, "✅ User confirmed end call")
                        CleverTapHelper.trackEvent(this, "EVENT_CONNECTED_CALL_END_BS_CLICKED", mapOf(
                            "TYPE" to "CONNECTED",
                            "CTA" to "Yes"
                        ))
                        dialog.dismiss()
                        endCall(true)
                    }
                    noButton?.setOnClickListener {
                        AstroLog.d(TAG, "❌ User cancelled end call")
                        CleverTapHelper.trackEvent(this, "EVENT_CONNECTED_CALL_END_BS_CLICKED", mapOf(
                            "TYPE" to "CONNECTED",
                            "CTA" to "No"
                        ))
                        dialog.dismiss()
                    }
                }
                
                else -> {
                    // Fallback for other states (INCOMING, ENDED) - treat as ONGOING
                    dialogTitle?.text = "End Call"
                    dialogSubtitle?.text = "Are you sure you want to end the call?"
                    yesButtonText?.text = "Yes"
                    noButtonText?.text = "No"
                    // INCOMING and ENDED get the ONGOING wording, but endCall(true) from these
                    // states queues no end-tapped event.
                    AstroLog.w(TAG, "⚠️ End call dialog shown for unexpected state: $currentState (treating as ONGOING)")
                    yesButton?.setOnClickListener {
                        AstroLog.d(TAG, "✅ User confirmed end call")
                        dialog.dismiss()
                        endCall(true)
                    }
                    noButton?.setOnClickListener {
                        AstroLog.d(TAG, "❌ User cancelled end call")
                        dialog.dismiss()
                    }
                }
            }
            
            // Allow dismissing the dialog by back press or outside tap
            dialog.setCancelable(true)
            
            // Show the dialog
            AstroLog.d(TAG, "About to show dialog...")
            // Attributes are set after show() so bottom gravity, full width and the 0.6 dim
            // override the defaults.
            dialog.show()
            
            // Set dialog window attributes for bottom positioning, full width, and lower opacity
            dialog.window?.apply {
                setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
                setLayout(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                )
                setGravity(android.view.Gravity.BOTTOM)
                // Darker scrim behind the dialog
                val layoutParams = attributes
                layoutParams.dimAmount = 0.6f
                attributes = layoutParams
            }
            
            AstroLog.d(TAG, "✅ End call dialog shown")
        } catch (e: Exception) {
            AstroLog.e(TAG, "❌ Error showing end call dialog: ${e.message}", e)
        }
    }
    
    /**
     * End call and notify JS via PendingNotificationEventsModule.
     * userInitiated=true indicates user tapped end call, false indicates system-initiated end.
     */
    fun endCall(userInitiated: Boolean = false) {
        // Public so other code can end the call; it always stops AgoraCallService and finishes,
        // whatever the state.
        val currentState = getCurrentState()
        AstroLog.d(TAG, "📞 Ending call (userInitiated=$userInitiated, state=$currentState)")

        // The end-tapped event goes out only for a user-initiated end while ONGOING. A user end
        // from RINGING, INCOMING or ENDED therefore queues neither this nor VOICE_CALL_ENDED,
        // which is reserved for system-initiated ends.
        val shouldNotifyRN = userInitiated && getCurrentState() == CallState.ONGOING
        AstroLog.d(TAG, "🔍 endCall check: userInitiated=$userInitiated, currentState=${getCurrentState()}, shouldNotifyRN=$shouldNotifyRN")

        if (shouldNotifyRN) {
            try {
                AstroLog.d(TAG, "📤 Creating VOICE_CALL_END_TAPPED event...")
                val dataMap = Arguments.createMap().apply {
                    putString("type", "VOICE_CALL_END_TAPPED")
                    putBoolean("endVoiceChatOnly", true)
                }
                AstroLog.d(TAG, "📤 Storing event in queue...")
                PendingNotificationEventsModule.storePendingEventStatic(dataMap)
                AstroLog.d(TAG, "📤 Triggering callback...")
                PendingNotificationEventsModule.triggerCallbackStatic()
                AstroLog.d(TAG, "✅ Queued VOICE_CALL_END_TAPPED event for RN")
            } catch (e: Exception) {
                AstroLog.e(TAG, "❌ Failed to queue VOICE_CALL_END_TAPPED event", e)
            }
        } else {
            Log.w(TAG, "⚠️ Skipping VOICE_CALL_END_TAPPED event (condition not met)")
        }

        // Only system-initiated ends (userInitiated = false, e.g. the observer seeing ENDED) queue
        // VOICE_CALL_ENDED; both paths then stop the service and finish.
        if (!userInitiated) {
            try {
                val dataMap = Arguments.createMap().apply {
                    putString("type", "VOICE_CALL_ENDED")
                }
                PendingNotificationEventsModule.storePendingEventStatic(dataMap)
                PendingNotificationEventsModule.triggerCallbackStatic()
                AstroLog.d(TAG, "✅ Queued VOICE_CALL_ENDED event for RN")
            } catch (e: Exception) {
                AstroLog.w(TAG, "Failed to queue VOICE_CALL_ENDED event", e)
            }
        }
        
        // Stop the foreground service and dismiss notification
        val stopIntent = Intent(this, AgoraCallService::class.java).apply {
            action = "com.talnovex.android.agora.STOP"
        }
        // A plain startService with the STOP action.
        startService(stopIntent)
        
        // Close the activity
        finish()
    }

    override fun onBackPressed() {
        // Block back button press based on call state:
        // - RINGING: Block back button (similar to INCOMING)
        // - INCOMING: Block back button
        // - ONGOING: Minimize the call window when back button is pressed
        // - ENDED: Allow default behavior (close activity)
        
        when (getCurrentState()) {
            // The press is consumed; leaving these states goes only through the on-screen controls
            // or the call flow.
            CallState.RINGING, CallState.INCOMING -> {
                // Block back button during RINGING and INCOMING states
                // User can only cancel via endCall button
                // Do nothing - consume the back press event
            }
            // Back in ONGOING minimizes instead of closing, which also emits the minimized-banner
            // event.
            CallState.ONGOING -> {
                // Minimize the call window to MainActivity banner
                minimizeToMainActivity()
            }
            CallState.ENDED -> {
                // Call already ended - allow default behavior (close activity)
                super.onBackPressed()
            }
        }
    }

    /**
     * Observers are removed first so no state or time callback reaches an activity being
     * destroyed.
     */
    override fun onDestroy() {
        // Unregister call state observer to prevent memory leaks
        InCallModule.removeCallStateObserver(callStateObserver)
        AstroLog.d(TAG, "✅ Unregistered call state observer")
        timeObserver?.let {
            InCallModule.removeTimeUpdateObserver(it)
            AstroLog.d(TAG, "✅ Unregistered time update observer")
        }
        timeObserver = null
        
        super.onDestroy()
        AstroLog.d(TAG_CALL, "🔴 [ACTIVITY] onDestroy - currentState=${getCurrentState()}")
        // Clean up resources
        countDownAnimator?.cancel()
        countDownAnimator = null
        
        // Cancel expiry timer if active
        expiryTimerRunnable?.let {
            expiryHandler.removeCallbacks(it)
            expiryTimerRunnable = null
        }
        
        // Stop periodic state check
        stopPeriodicStateCheck()
        
        // Unregister network quality receiver
        if (isNetworkQualityReceiverRegistered) {
            // The flag is cleared even if unregistering throws, so no second attempt is made.
            try {
                networkQualityReceiver?.let { unregisterReceiver(it) }
                isNetworkQualityReceiverRegistered = false
            } catch (e: Exception) {
                isNetworkQualityReceiverRegistered = false
            }
        }
        
        // Clear current instance when destroyed (use get() == this for WeakReference)
        if (currentInstance?.get() == this) {
            // Only clear the reference if it still points here; a newer instance sets
            // currentInstance in its own onCreate, and an older instance's later onDestroy must
            // not wipe it.
            currentInstance = null
        }
        
        // Hide mute tooltip and clear cache
        hideMuteTooltip()
        muteTooltip = null
    }

    /**
     * Register network quality receiver to update network bars UI in real-time
     */
    private fun registerNetworkQualityReceiver() {
        // Guarded because showOngoingUI() can run more than once; a second registration would
        // deliver each update twice.
        if (isNetworkQualityReceiverRegistered) {
            AstroLog.d(TAG, "Network quality receiver already registered, skipping")
            return
        }
        
        networkQualityReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // A broadcast without the extra reads as 0, which shows the neutral 3 bars.
                val quality = intent?.getIntExtra("quality", 0) ?: 0
                updateNetworkQualityBars(quality)
            }
        }
        
        val intentFilter = IntentFilter("com.talnovex.android.NETWORK_QUALITY")
        try {
            // From API 33 the receiver must declare its export state; NOT_EXPORTED keeps other
            // apps' broadcasts out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(networkQualityReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                ContextCompat.registerReceiver(this, networkQualityReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
            }
            isNetworkQualityReceiverRegistered = true
            AstroLog.d(TAG, "✅ Network quality receiver registered")
        } catch (e: Exception) {
            AstroLog.e(TAG, "❌ Failed to register network quality receiver: ${e.message}", e)
            isNetworkQualityReceiverRegistered = false
        }
    }
    
    /**
     * Update network quality bars UI based on quality level.
     * Quality levels map to number of filled bars:
     * 0 = 3 bars (unknown/initializing)
     * 1 = 5 bars
     * 2 = 4 bars
     * 3 = 3 bars
     * 4 = 2 bars
     * 5 = 1 bar
     * any other value = 3 bars
     */
    private fun updateNetworkQualityBars(quality: Int) {
        val filledBars = when (quality) {
            0 -> 3  // Unknown/initializing
            1 -> 5
            2 -> 4
            3 -> 3
            4 -> 2
            5 -> 1
            else -> 3
        }
        
        val filledColor = "#333333" // Dark grey for filled bars
        val emptyColor = "#D9D9D9" // Light grey for empty bars
        
        // With the list still empty (before the ongoing UI), updates are no-ops; with five bars,
        // quality 2 fills indices 0..3.
        networkBars.forEachIndexed { index, bar ->
            // First 'filledBars' number of bars are filled, rest are empty
            val backgroundColor = if (index < filledBars) {
                android.graphics.Color.parseColor(filledColor)
            } else {
                android.graphics.Color.parseColor(emptyColor)
            }
            
            bar.setBackgroundColor(backgroundColor)
        }
        
        AstroLog.d(TAG, "📶 Network quality: $quality → $filledBars bars filled")
    }

    
    private fun cancelCall() {
        AstroLog.d(TAG, "🚫 Cancelling call (state=${getCurrentState()})")
        
        // Notify JS via PendingNotificationEventsModule that user requested cancel
        try {
            AstroLog.d(TAG, "📤 Sending CALL_CANCEL_REQUESTED event to React Native")
            val dataMap = Arguments.createMap().apply {
                putString("type", "CALL_CANCEL_REQUESTED")
                // Sends an empty string when no interaction id was parsed, so the field is always
                // present.
                putString("callSessionId", pendingInteractionId ?: "")
            }
            PendingNotificationEventsModule.storePendingEventStatic(dataMap)
            PendingNotificationEventsModule.triggerCallbackStatic()
            AstroLog.d(TAG, "✅ CALL_CANCEL_REQUESTED event sent with callSessionId: $pendingInteractionId")
        } catch (e: Exception) {
            AstroLog.e(TAG, "❌ Failed to send CALL_CANCEL_REQUESTED event: ${e.message}", e)
        }
        
        // Stop the foreground service to stop ringtone and dismiss notification
        val stopIntent = Intent(this, AgoraCallService::class.java).apply {
            action = "com.talnovex.android.agora.STOP"
        }
        // STOP is requested after the event is queued, so React Native hears of the cancel even if
        // the service stops first.
        startService(stopIntent)
        
        // Close the activity
        finish()
    }
    
    /**
     * Data class to store pending accept action
     */
    data class PendingAcceptAction(
        val callSessionId: String?,
        val isVoiceCall: Boolean
    )

    companion object {
        private const val TAG = "IncomingCallActivity"
        private const val TAG_CALL = "call"
        private const val DEFAULT_TIMEOUT_SECONDS = 30
        /**
         * One request code serves both the accept flow and the RINGING Agora join; whether
         * pendingAcceptAction is set decides which path the result resumes.
         */
        private const val REQ_RECORD_AUDIO = 9912
        private const val PREF_UNREAD = "unread_counts"

        /**
         * Weak so a finished activity is not kept alive through this static field; it holds the
         * most recently created instance.
         */
        var currentInstance: WeakReference<IncomingCallActivity>? = null

        /**
         * Shared by all instances on the main looper; each instance removes only its own
         * expiryTimerRunnable in onDestroy.
         */
        internal val expiryHandler = Handler(Looper.getMainLooper())

        /**
         * Returns true as soon as an instance reference is alive, even when newState is null and
         * nothing changes; the module update itself is posted to the UI thread.
         */
        fun updateCallState(newState: CallState?): Boolean {
            return currentInstance?.get()?.let { activity ->
                activity.runOnUiThread {
                    newState?.let { InCallModule.updateCallState(it) }
                }
                true
            } ?: run {
                AstroLog.d(TAG_CALL, "ℹ️ [UPDATE] Activity not active, newState=$newState")
                false
            }
        }

        /**
         * Only the activity's copy and the button UI change here; InCallModule is not written, so
         * callers are expected to have updated it.
         */
        fun updateMuteState(muted: Boolean): Boolean {
            return currentInstance?.get()?.let { activity ->
                activity.runOnUiThread {
                    activity.isMuted = muted
                    activity.updateMuteButtonUI()
                }
                true
            } ?: run {
                AstroLog.d(TAG_CALL, "ℹ️ [UPDATE] Activity not active, muteState=$muted")
                false
            }
        }

        /**
         * Only the field and icon change; updateAudioRoute() is not called, so no
         * CHANGE_AUDIO_ROUTE broadcast is sent back. A null or unknown route name leaves the route
         * unchanged, yet the call still returns true.
         */
        fun updateAudioRouteState(route: String?): Boolean {
            return currentInstance?.get()?.let { activity ->
                activity.runOnUiThread {
                    if (route != null) {
                        try {
                            activity.currentAudioRoute = AudioRoute.valueOf(route)
                            activity.updateAudioRouteIcon()
                            AstroLog.d(TAG_CALL, "🔊 [UPDATE] Audio route updated to: $route")
                        } catch (e: IllegalArgumentException) {
                            AstroLog.e(TAG_CALL, "❌ [UPDATE] Invalid audio route: $route", e)
                        }
                    }
                }
                true
            } ?: run {
                AstroLog.d(TAG_CALL, "ℹ️ [UPDATE] Activity not active, audioRoute=$route")
                false
            }
        }
        
        /**
         * Update call ends in seconds for real-time (SINGLE SOURCE OF TRUTH: InCallModule)
         */
        fun updateCallEndsInSeconds(seconds: Int) {
            // Zero and negative values are ignored, so a stale or empty value never resets the
            // shared countdown.
            if (seconds <= 0) return
            
            // Update InCallModule (SSOT)
            InCallModule.updateRemainingTime(seconds)
        }

        /**
         * Replaces the stored notification data, so later session-id lookups (reject, permission
         * denial) read from the new payload.
         */
        fun transitionToOngoing(notificationData: String) {
            val activity = currentInstance?.get()
            if (activity != null) {
                AstroLog.d(TAG, "📲 Transitioning existing IncomingCallActivity to ONGOING state")
                activity.runOnUiThread {
                    activity.countDownAnimator?.cancel()
                    InCallModule.updateCallState(CallState.ONGOING)
                    activity.notificationData = notificationData
                    activity.showOngoingUI()
                }
                return
            }
            AstroLog.w(TAG, "⚠️ No active IncomingCallActivity to transition")
        }

        /**
         * Finishes whatever state the instance is in, unlike closeIfRinging(), and sends nothing
         * to AgoraCallService.
         */
        fun closeCurrentInstance() {
            val activity = currentInstance?.get()
            if (activity != null) {
                AstroLog.d(TAG, "⏰ Closing activity due to timeout (instance found)")
                activity.runOnUiThread {
                    activity.finish()
                    activity.overridePendingTransition(R.anim.no_animation, R.anim.fade_out)
                }
                return
            }
            AstroLog.d(TAG, "⚠️ No active IncomingCallActivity instance to close")
        }

        /**
         * Close the activity only while it is INCOMING/RINGING and, if given, the astroId matches.
         * Also asks AgoraCallService to leave the channel.
         */
        fun closeIfRinging(astroId: String? = null): Boolean {
            // Returns false with no live instance, when the state is neither RINGING nor INCOMING,
            // or on an astroId mismatch.
            val activity = currentInstance?.get() ?: return false
            if (activity.getCurrentState() != CallState.RINGING &&
                activity.getCurrentState() != CallState.INCOMING
            ) {
                AstroLog.d(TAG, "closeIfRinging: ignored (state=${activity.getCurrentState()})")
                return false
            }
            // A mismatch only blocks the close when both ids are non-null: a null argument or an
            // activity without astroId always closes. For example, "a1" against an activity
            // holding "a2" returns false.
            if (astroId != null && activity.astroId != null && activity.astroId != astroId) {
                AstroLog.d(TAG, "closeIfRinging: ignored (astroId mismatch: expected=${activity.astroId}, received=$astroId)")
                return false
            }
            AstroLog.d(TAG, "closeIfRinging: closing INCOMING/RINGING UI + stopping AgoraCallService (state=${activity.getCurrentState()}, astroId=$astroId, activityAstroId=${activity.astroId})")
            // The close is posted, so off the UI thread this returns true before the LEAVE request
            // and finish() have run.
            activity.runOnUiThread {
                try {
                    val leaveIntent = Intent(activity, AgoraCallService::class.java).apply {
                        action = "com.talnovex.android.agora.LEAVE"
                    }
                    activity.startService(leaveIntent)
                } catch (e: Exception) {
                    AstroLog.e(TAG, "Failed to stop AgoraCallService", e)
                }
                activity.finish()
                activity.overridePendingTransition(R.anim.no_animation, R.anim.fade_out)
            }
            return true
        }

        /**
         * True until onDestroy clears the reference or the activity is collected, so a finishing
         * activity still counts as alive.
         */
        fun isActivityAlive(): Boolean {
            return currentInstance?.get() != null
        }

        /**
         * Counts are stored per astroId in the PREF_UNREAD file; a null or blank id always yields
         * 0, which hides the badge.
         */
        fun getStoredUnreadCount(context: Context, astroId: String?): Int {
            if (astroId.isNullOrBlank()) return 0
            val sp = context.getSharedPreferences(PREF_UNREAD, Context.MODE_PRIVATE)
            return sp.getInt(astroId, 0)
        }
    }
    
    /**
     * Never null: an empty module state reads as INCOMING, which matters for back handling and the
     * RINGING/ONGOING checks.
     */
    internal fun getCurrentState(): CallState {
        return InCallModule.getCurrentCallState() ?: CallState.INCOMING
    }
    
    /**
     * Set unread chat count for real-time updates
     */
    fun setUnreadChatCount(count: Int, retry: Int = 0) {

        AstroLog.d(TAG, "📩 setUnreadChatCount called: count=$count, currentCount=$unreadChatCount, retry=$retry")
        unreadChatCount = count
        
        // Use runOnUiThread to ensure UI updates happen on the correct thread
        runOnUiThread {
            val badgeExists = findViewById<View?>(R.id.chatBadge) != null
            
            updateChatBadge()
            
            // If badge doesn't exist yet, retry up to 3 times after 150ms
            if (!badgeExists && retry < 3) {
                // Retries only while the badge view is missing: at most 3 more tries at 150 ms, so
                // about 450 ms before giving up.
                Handler(Looper.getMainLooper()).postDelayed({
                    setUnreadChatCount(count, retry + 1)
                }, 150)
            } else {
                AstroLog.d(TAG, "📩 setUnreadChatCount applied: badgeExists=$badgeExists")
            }
        }
    }
    
    /**
     * Update chat badge visibility and text based on unread count:
     * hidden when count = 0, visible when count > 0
     */
    private fun updateChatBadge() {
        val chatBadge = findViewById<TextView>(R.id.chatBadge)
        
        AstroLog.d(TAG, "📱 updateChatBadge: unreadChatCount=$unreadChatCount, chatBadge=${if (chatBadge != null) "found" else "null"}")
        
        if (unreadChatCount > 0) {
            // Show badge with count (when count > 0)
            chatBadge?.visibility = View.VISIBLE
            // Show count up to 9, then "9+"
            val badgeText = if (unreadChatCount > 9) "9+" else unreadChatCount.toString()
            // Capped for display: 9 shows "9", 12 shows "9+".
            chatBadge?.text = badgeText
            AstroLog.d(TAG, "✅ Chat badge shown with text: $badgeText")
        } else {
            // Hide badge when count is 0 (user has read all messages)
            chatBadge?.apply {
                visibility = View.GONE
            }
            AstroLog.d(TAG, "👁️ Chat badge hidden (count is 0)")
        }
    }
}
