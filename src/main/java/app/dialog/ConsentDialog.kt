/*
 * Builds and runs a consent dialog. Builder.createDialog reads the area, disagree state and
 * action, and checkbox flags from the saved-instance bundle, wires one click listener for both
 * buttons, then calls setupViews to inflate and lay out the content. Agreeing sets status 1 on a
 * PolicyRecord, publishes it to SessionState and notifies the exit listener. Disagreeing exits,
 * shows a toast that needs a second tap, or opens PublishAreaDialog with the bundle. While the box
 * is unchecked, showHintIfNeeded blocks agree and flashes a hint through a main-looper Handler and
 * an ObjectAnimator, which onDismiss stops; saveState and restoreState carry the listener,
 * callback and checkbox state across recreation.
 */
package app.dialog

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import app.analytics.dispatch.AnalyticsRouter
import base.ActionCallback
import base.AuthSdk
import base.BaseAuthBuilder
import app.core.AppConfig
import app.core.DimenIds
import app.core.DrawableIds
import app.core.LayoutIds
import app.core.StringIds
import app.core.ThemeIds
import app.core.ViewIds
import listener.ExitListenerWithResult
import app.record.PolicyRecord
import app.remote.ConfigResolver
import app.timesync.DisplayHelper
import app.timesync.SessionState
import app.timesync.ToastHelper
import app.util.MathUtils
import com.ixtafen.policy.util.SafeURLSpan

/**
 * A consent dialog whose layout, text, checkbox and disagree handling depend on publishArea == 1.
 * It is created only through Builder. As the Handler.Callback it replays the checkbox hint flash.
 */
class ConsentDialog private constructor(context: Context) : Dialog(context, ThemeIds.policyDialog),
    Handler.Callback {

    /**
     * init sets this to the default and createDialog overwrites it from the bundle. Only the value
     * 1 selects the alternate layout, text, checkbox and toast handling.
     */
    private var publishArea: Int = 0
    /**
     * Created lazily on the first blocked agree. It carries what=0 messages that start the flash,
     * and both the checkbox click and onDismiss remove them.
     */
    private var handler: Handler? = null
    /**
     * Built lazily by showHintIfNeeded and then reused. It stays null until the first blocked
     * agree, so handleMessage and onDismiss check it.
     */
    private var animator: ObjectAnimator? = null
    /**
     * createDialog sets this from the CheckBoxVisible key, and setupViews narrows it to area 1.
     */
    private var checkBoxVisible = false
    /**
     * Defaults to true, so a visible checkbox starts selected unless the bundle carried
     * CheckBoxChecked.
     */
    private var checkBoxChecked = true
    /**
     * OnLineCtrl defers the button placement to remote config at layout time.
     */
    private var disagreeState = AppConfig.DisagreeState.OnLineCtrl
    /**
     * createDialog sets this before setupViews, which attaches it to both buttons once.
     */
    private var clickListener: View.OnClickListener? = null
    /**
     * Holds the builder's fragment. When onAction() returns null, or this is null, a handled click
     * ends by calling dismiss.
     */
    private var actionListener: ActionCallback? = null

    /**
     * Set only when the checkbox is shown. While it is null, showHintIfNeeded still toasts but
     * nothing flashes.
     */
    private var hintView: View? = null
    /**
     * Time of the last check-hint toast, used for the 2000 ms throttle. Starting at 0 lets the
     * first blocked tap toast.
     */
    private var lastToastTime = 0L
    /**
     * Copied from the Builder. It lets the caller supply its own span for each link in the policy
     * text.
     */
    private var callback: ((URLSpan) -> URLSpan?)? = null

    /**
     * Gives publishArea a value before createDialog reads it. When no area is stored, createDialog
     * writes this default back to the bundle.
     */
    init {
        publishArea = AppConfig.PublishArea.getDefault()
    }

    /**
     * Reads the fields once to inflate the layout, wire both buttons, replace link spans, show the
     * checkbox, place the disagree button and, in landscape, cap the scroll height. It must run
     * after createDialog has set every field.
     */
    private fun setupViews() {
        // The checkbox is only ever shown for publishArea 1. When it is hidden it counts as
        // checked, so showHintIfNeeded never blocks agreeing.
        checkBoxVisible = checkBoxVisible && publishArea == 1
        checkBoxChecked = !checkBoxVisible || checkBoxChecked
        val textId: Int
        val layoutId: Int
        // Area 1 gets its own layout and policy string. Every other value, including the default
        // 2, gets the general pair.
        if (publishArea == 1) {
            layoutId = LayoutIds.policyDialogCn
            textId = StringIds.policyContentCn
        } else {
            layoutId = LayoutIds.policyDialog
            textId = StringIds.policyContent
        }
        // findViewById below searches only this layout's views.
        setContentView(layoutId)
        val agreeButton = findViewById<View>(ViewIds.agree)
        val disagreeButton = findViewById<View>(ViewIds.disagree)
        // The calls are null-safe, so a layout without one of the buttons just leaves that button
        // unwired.
        agreeButton?.setOnClickListener(clickListener)
        disagreeButton?.setOnClickListener(clickListener)
        setCanceledOnTouchOutside(false)
        // Consumes every key event, including Back, so the dialog closes only through its buttons.
        setOnKeyListener { _, _, _ -> true }
        val textView = findViewById<TextView>(ViewIds.content)
        if (textView != null) {
            // LinkMovementMethod makes the URL spans respond to taps.
            textView.movementMethod = LinkMovementMethod.getInstance()
            val html = context.resources.getString(textId)
            val replacedHtml = run {
                if (publishArea == 1) {
                    html
                } else {
                    // Outside area 1, links using this placeholder host in the policy text are
                    // rewritten to carry the app's package name.
                    Regex("ew://company.example")
                        .replace(html, "ew://${context.packageName}")
                }
            }
            // Relies on Html.fromHtml producing a SpannableStringBuilder so spans can be swapped
            // in place.
            val text = fromHtmlText(replacedHtml) as SpannableStringBuilder
            // Every URLSpan in the parsed text goes through replaceUrlSpan, which keeps its range
            // and flags.
            val spans = text.getSpans(0, text.length, URLSpan::class.java)
            for (span in spans) {
                if (span != null) replaceUrlSpan(text, span)
            }
            textView.text = text
        }
        if (checkBoxVisible) {
            // When the checkbox row is shown, the top margin of the agree button's
            // ConstraintLayout parent is reduced.
            val parent = agreeButton?.parent
            if (parent is ConstraintLayout) {
                val layoutParams = parent.layoutParams
                if (layoutParams is ConstraintLayout.LayoutParams) {
                    // Integer third of the existing margin, e.g. 48 px becomes 16 px.
                    layoutParams.topMargin = layoutParams.topMargin / 3
                    parent.layoutParams = layoutParams
                }
            }
            // The checkbox label's links get the same span replacement as the policy text.
            val textPolicy = findViewById<TextView>(ViewIds.checkboxText)
            if (textPolicy != null) {
                textPolicy.movementMethod = LinkMovementMethod.getInstance()
                val html = context.resources.getString(StringIds.policyCheckboxText)
                val text = fromHtmlText(html) as SpannableStringBuilder
                val spans = text.getSpans(0, text.length, URLSpan::class.java)
                for (span in spans) {
                    if (span != null) replaceUrlSpan(text, span)
                }
                textPolicy.text = text
            }
            val checkBox = findViewById<View>(ViewIds.checkbox)
            if (checkBox != null) {
                // The restored or default checked state is shown as the view's selected state.
                checkBox.isSelected = checkBoxChecked
                checkBox.visibility = View.VISIBLE
                checkBox.setOnClickListener {
                    // Selection toggles and the field follows it, so showHintIfNeeded and
                    // saveState see the current choice.
                    it.isSelected = !it.isSelected
                    checkBoxChecked = it.isSelected
                    if (checkBoxChecked) {
                        // Checking the box cancels queued and running hint flashes, which only
                        // prompt for the unchecked state.
                        handler?.removeMessages(0)
                        val animator = animator
                        if (animator != null && animator.isRunning) animator.cancel()
                    }
                }
            }
            val agreeHintView = findViewById<View>(ViewIds.checkboxHint)
            if (agreeHintView != null) {
                // INVISIBLE keeps the hint's space in the layout. ViewHideListener makes it
                // visible only while a flash runs.
                agreeHintView.visibility = View.INVISIBLE
            }
            hintView = agreeHintView
        }
        val isPortrait = DisplayHelper.isPortrait(context)
        val isLargeScreen = DisplayHelper.isLargeScreen(context)
        // Skipped when either button is missing, because the placement code edits both buttons'
        // params.
        if (agreeButton != null && disagreeButton != null) {
            applyDisagreeLayout(agreeButton, disagreeButton, disagreeState, isPortrait || isLargeScreen)
        }
        // The height cap below is recomputed only in landscape.
        if (isPortrait) return
        val policyTextView = findViewById<View>(ViewIds.scroll) ?: return
        val parent = policyTextView.parent
        val layoutParams = policyTextView.layoutParams
        // The cap is computed only for a ScrollView in a ConstraintLayout with constraint params.
        // Otherwise the inflated layout is kept.
        if (policyTextView !is ScrollView || parent !is ConstraintLayout || layoutParams !is ConstraintLayout.LayoutParams)
            return
        val checkBoxViewId = if (publishArea == 1) ViewIds.checkbox else ViewIds.bottomAnchor
        // bottomToTop below points at this view, so without it the measurement is skipped.
        findViewById<View>(checkBoxViewId) ?: return
        // isPortrait is always false at this point because of the early return, so this reads the
        // landscape dialog width.
        val maxWidth = context.resources.getDimension(if (isPortrait) DimenIds.dialogWidthPortrait else DimenIds.dialogWidth)
            .toInt()
        // For example, a 2400 px screen with an 80 px status bar gives 2320 px.
        val maxHeight = context.resources.displayMetrics.heightPixels -
                DisplayHelper.getStatusBarHeight(context)
        // The scroll view is stretched down to the anchor with no height cap. The parent is
        // measured at dialog width and screen height minus the status bar, so measuredHeight is
        // the room above the anchor. That value and the original cap go through MathUtils.choose
        // to give the new cap, and then the views return to wrap_content.
        val originalCap = layoutParams.matchConstraintMaxHeight
        layoutParams.height = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
        // In ConstraintLayout a max of 0 means unbounded, so the measurement is not clipped by the
        // old cap.
        layoutParams.matchConstraintMaxHeight = 0
        layoutParams.bottomToTop = checkBoxViewId
        parent.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        // Measure the layout at full size to learn the scroll view's natural height
        parent.measure(
            View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.EXACTLY)
        )
        layoutParams.matchConstraintMaxHeight =
            MathUtils.choose(originalCap, policyTextView.measuredHeight)
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        parent.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Unsetting bottomToTop drops the temporary anchor, so later layouts size the scroll view
        // by its content up to the new cap.
        layoutParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET

    }

    /**
     * Returns true when agreeing may proceed. Otherwise it shows a toast at most once per 2000 ms,
     * schedules the hint flash and returns false, even when there is no hint view.
     */
    private fun showHintIfNeeded(): Boolean {
        if (checkBoxChecked) return true
        val currentTimeMillis = System.currentTimeMillis()
        // For example, after a toast at 0 ms, a tap at 1500 ms shows no toast and a tap at 2500 ms
        // toasts again.
        if (currentTimeMillis - lastToastTime > 2000) {
            ToastHelper.showShortToast(context, StringIds.policyCheckHint)
            lastToastTime = currentTimeMillis
        }

        val hintView = hintView ?: return false
        var animator = animator
        if (animator == null) {
            // Three fade-in/out cycles in 1300 ms. It is created once and reused on later calls.
            animator = ObjectAnimator.ofFloat(
                hintView,
                "alpha", 0.0f, 1.0f, 0.0f, 1.0f, 0.0f, 1.0f, 0.0f
            )
            animator.duration = 1300L
            // ViewHideListener shows the hint at the start and hides it at the end or on cancel.
            animator.addListener(ViewHideListener(hintView))
        }
        // Cancelling hides the hint again through ViewHideListener before the delayed restarts.
        if (animator.isRunning) animator.cancel()
        var handler = handler
        if (handler == null) {
            // Bound to the main looper with this dialog as its callback, so handleMessage runs on
            // the UI thread.
            handler = Handler(Looper.getMainLooper(), this)
            this.handler = handler
        }
        // The animator is stored here, so later calls reuse the same animator and listener.
        this.animator = animator
        // Two delayed starts give two flashes, at 1500–2800 ms and 4300–5600 ms. Repeated taps
        // queue more messages, and handleMessage ignores any that arrive while a flash runs.
        handler.sendEmptyMessageDelayed(0, 1500L)
        handler.sendEmptyMessageDelayed(0, 4300L)
        return false
    }

    /**
     * Picks the two-argument fromHtml with legacy mode on API 24 and up, and the deprecated
     * one-argument form below that.
     */
    private fun fromHtmlText(html: String): CharSequence {
        return if (Build.VERSION.SDK_INT >= 24) {
            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(html)
        }
    }

    /**
     * Start, end and flags are read before any change, because once the span is removed they are
     * no longer available.
     */
    private fun replaceUrlSpan(span: SpannableStringBuilder, urlSpan: URLSpan) {
        val start = span.getSpanStart(urlSpan)
        val end = span.getSpanEnd(urlSpan)
        val flags = span.getSpanFlags(urlSpan)
        val result = callback?.invoke(urlSpan)
        // A callback result of null, or the same span, falls back to SafeURLSpan.
        val target = if (result == null || result == urlSpan) {
            // The second argument is true for every area except 1.
            SafeURLSpan(urlSpan.url, publishArea != 1)
        } else result
        // The replacement keeps the original range and flags. The old span is removed only
        // afterwards.
        span.setSpan(target, start, end, flags)
        span.removeSpan(urlSpan)
    }

    /**
     * The layout params are cast without checks, so both buttons must sit in a ConstraintLayout or
     * the OnLeft branch throws.
     */
    private fun applyDisagreeLayout(
        agreeButton: View,
        disagreeButton: View,
        rawState: AppConfig.DisagreeState,
        noBottomLayout: Boolean
    ) {
        // OnLineCtrl is resolved from the remote config key ew_policy_disagree_state, default
        // OnBottom. An unknown value, or OnLineCtrl itself, falls back to OnLeft.
        val state =
            if (rawState != AppConfig.DisagreeState.OnLineCtrl) rawState
            else {
                // For example, a config value of 3 gives Invisible, while 0 or an unknown 7 gives
                // OnLeft.
                val configValue = ConfigResolver.getInstance().getInt(
                    "ew_policy_disagree_state",
                    AppConfig.DisagreeState.OnBottom.value
                )
                AppConfig.DisagreeState.values().firstOrNull {
                    it.value == configValue && it != AppConfig.DisagreeState.OnLineCtrl
                } ?: AppConfig.DisagreeState.OnLeft
            }
        // When noBottomLayout is set (portrait or large screen), OnBottom is shown as OnLeft.
        val realState = if (noBottomLayout && state == AppConfig.DisagreeState.OnBottom) {
            AppConfig.DisagreeState.OnLeft
        } else {
            state
        }

        // OnBottom falls to the else branch and keeps the inflated layout.
        when (realState) {
            // GONE removes the button along with its space.
            AppConfig.DisagreeState.Invisible ->
                disagreeButton.visibility = View.GONE

            // Places disagree left of agree in a spread chain with weights 1:2, so disagree gets
            // one third of the row and agree two thirds.
            AppConfig.DisagreeState.OnLeft -> {
                val agreeParams = agreeButton.layoutParams as ConstraintLayout.LayoutParams
                val disagreeParams = disagreeButton.layoutParams as ConstraintLayout.LayoutParams

                // Agree drops its left-to-parent edge and chains to disagree instead.
                agreeParams.setMargins(0, 0, 0, 0)
                agreeParams.leftToLeft = ConstraintLayout.LayoutParams.UNSET
                agreeParams.leftToRight = ViewIds.disagree
                agreeParams.horizontalWeight = 2.0f
                agreeButton.layoutParams = agreeParams

                // A width of 0 means match-constraint, which lets the chain weights size the
                // button.
                disagreeParams.width = 0
                // Disagree is anchored to the parent's top, no longer to the bottom of another
                // view.
                disagreeParams.topToBottom = ConstraintLayout.LayoutParams.UNSET
                disagreeParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                disagreeParams.rightToRight = ConstraintLayout.LayoutParams.UNSET
                disagreeParams.rightToLeft = ViewIds.agree
                disagreeParams.horizontalWeight = 1.0f
                disagreeParams.horizontalChainStyle = ConstraintLayout.LayoutParams.CHAIN_SPREAD
                // A 12 dp gap before the agree button, e.g. 33 px at density 2.75.
                disagreeParams.setMargins(
                    0, 0,
                    (12 * context.resources.displayMetrics.density).toInt(),
                    0
                )
                disagreeButton.layoutParams = disagreeParams

                // Only the OnLeft placement gets the separate disagree background.
                disagreeButton.setBackgroundResource(DrawableIds.disagreeButtonBackground)
            }

            else -> {
                // 不变
            }
        }
    }

    // 处理消息
    override fun handleMessage(msg: Message): Boolean {
        // Starts only when idle, so overlapping delayed messages cannot restart a running flash.
        val animator = animator
        if (animator != null && !animator.isRunning)
            animator.start()
        // Returning true tells the Handler the message was consumed.
        return true
    }

    /**
     * Keeps the hint visible only while a flash runs. End and cancel both set it INVISIBLE, so
     * cancelling from the checkbox or on dismissal hides it.
     */
    class ViewHideListener internal constructor(private val view: View) :
        Animator.AnimatorListener {
        /**
         * Alpha is zeroed before showing so the view does not flash at full opacity before the
         * first frame.
         */
        override fun onAnimationStart(animation: Animator) {
            view.alpha = 0.0f
            view.visibility = View.VISIBLE
        }

        override fun onAnimationEnd(animation: Animator) {
            view.visibility = View.INVISIBLE
        }

        override fun onAnimationCancel(animation: Animator) {
            view.visibility = View.INVISIBLE
        }

        override fun onAnimationRepeat(animation: Animator) {
        }

    }


    // ############## Builder ###################
    class Builder : BaseAuthBuilder {

        /**
         * Kept across recreation in stateHolder slot 2. createDialog captures it once as
         * exitListener.
         */
        private var listener: ExitListenerWithResult? = null
        /**
         * Kept in slot 3. It is passed both to the dialog and to PublishAreaDialog.
         */
        private var callback: ((URLSpan) -> URLSpan?)? = null

        /**
         * Both constructors pass AuthSdk's consent style to the base builder.
         */
        constructor(context: Context) : super(context, AuthSdk.DialogStyles.consentStyle())

        constructor(fragmentActivity: FragmentActivity) :
                super(fragmentActivity, AuthSdk.DialogStyles.consentStyle())

        /**
         * Drops pending messages and stops the flash so no hint animates after dismissal.
         */
        override fun onDismiss(canceled: Boolean, dialog: DialogInterface) {
            // Only a ConsentDialog has a handler and animator to stop. super.onDismiss runs in
            // every case.
            if (dialog is ConsentDialog) {
                val handler = dialog.handler
                handler?.removeMessages(0)
                val animator = dialog.animator
                if (animator != null && animator.isRunning) animator.cancel()
            }
            super.onDismiss(canceled, dialog)
        }

        override fun saveState(): Bundle {
            // The listener and callback are kept in stateHolder slots 2 and 3 rather than in the
            // Bundle. restoreState reads the same slots.
            stateHolder.values[2] = listener
            stateHolder.values[3] = callback
            // When the fragment holds no dialog yet, no CheckBoxChecked entry is written.
            val dialog = fragment?.dialog
            if (dialog != null && dialog is ConsentDialog)
                // Carries the live checkbox state into the output bundle so a recreated dialog
                // keeps it.
                outputBundle.putBoolean("CheckBoxChecked", dialog.checkBoxChecked)
            return super.saveState()
        }

        override fun restoreState(bundle: Bundle): Boolean {
            // A slot that is null or holds another type is ignored, so whatever was already set
            // stays.
            val savedListener = stateHolder.values[2] as? ExitListenerWithResult
            if (savedListener != null) withListener(savedListener)
            @Suppress("UNCHECKED_CAST")
            val savedCallback = stateHolder.values[3] as? ((URLSpan) -> URLSpan?)
            if (savedCallback != null) withCallback(savedCallback)
            return super.restoreState(bundle)
        }

        /**
         * Every dialog field is set before setupViews runs at the end, because setupViews reads
         * them only once.
         */
        override fun createDialog(savedInstanceState: Bundle): ConsentDialog {
            val dialog = ConsentDialog(context)
            dialog.actionListener = fragment
            // isAgreed builds a record with the same name, so it reads the status this record gets
            // on agree.
            val policyRecord = PolicyRecord(context, "policy_state")
            // Local to this creation and captured by the click listener. Starting at 0 makes the
            // first disagree tap always toast.
            var lastClickTime = 0L
            var disagreeAction = AppConfig.DisagreeAction.OnLineCtrl
            // The first creation writes the default area into the bundle, so a recreated dialog
            // uses the same area.
            if (savedInstanceState.containsKey("PublishArea")) {
                // For example, a bundle from withPublishArea(1) gives area 1. A dialog created
                // without it stores the default 2 for later recreations.
                dialog.publishArea = savedInstanceState.getInt("PublishArea", AppConfig.PublishArea.getDefault())
            } else {
                savedInstanceState.putInt("PublishArea", dialog.publishArea)
            }
            if (savedInstanceState.containsKey("DisagreeState")) {
                val state = savedInstanceState.getInt(
                    "DisagreeState",
                    AppConfig.DisagreeState.OnLineCtrl.value
                )
                // An unknown stored value falls back to OnLeft. If the key is absent,
                // disagreeState stays OnLineCtrl and is resolved from remote config in
                // applyDisagreeLayout.
                dialog.disagreeState = AppConfig.DisagreeState.values().firstOrNull {
                    it.value == state && it != AppConfig.DisagreeState.OnLineCtrl
                } ?: AppConfig.DisagreeState.OnLeft
            }
            if (savedInstanceState.containsKey("DisagreeAction")) {
                val action = savedInstanceState.getInt(
                    "DisagreeAction",
                    AppConfig.DisagreeAction.OnLineCtrl.value
                )
                // An unknown stored value falls back to ShowDialog. If the key is absent, the
                // action stays OnLineCtrl and is resolved on each disagree tap.
                disagreeAction = AppConfig.DisagreeAction.values().firstOrNull {
                    it.value == action && it != AppConfig.DisagreeAction.OnLineCtrl
                } ?: AppConfig.DisagreeAction.ShowDialog
            }
            // Only ever switches the flag on. setupViews still hides the checkbox outside area 1.
            if (savedInstanceState.containsKey("CheckBoxVisible")
                && savedInstanceState.getBoolean("CheckBoxVisible")
            ) dialog.checkBoxVisible = true
            // A saved value overrides the default true, so a saved false restores an unchecked
            // box.
            if (savedInstanceState.containsKey("CheckBoxChecked")
            ) {
                dialog.checkBoxChecked = savedInstanceState.getBoolean("CheckBoxChecked")
            }

            // Captured now, so a later withListener does not change this dialog's listener.
            val exitListener = listener
            dialog.callback = callback
            // One listener serves both buttons and branches on the view id. Any other id goes
            // straight to the final dismiss step.
            dialog.clickListener = View.OnClickListener { v ->
                when (v?.id) {
                    // A blocked agree logs an invalid confirm and returns before the dismiss,
                    // leaving the dialog open.
                    ViewIds.agree -> if (!dialog.showHintIfNeeded()) {
                        AnalyticsRouter.getProvider().logEvent(
                            context,
                            "button_click",
                            mapOf(
                                "button_id" to "privacy_confirm_invalid"
                            )
                        )
                        return@OnClickListener
                    } else {
                        AnalyticsRouter.getProvider()
                            .logEvent(
                                context,
                                "button_click",
                                mapOf(
                                    "button_id" to "privacy_confirm"
                                )
                            )
                        // Marks consent, publishes the record to the session and clears the saved
                        // listener and callback slots.
                        policyRecord.status = 1
                        SessionState.policyRecord =
                            policyRecord
                        exitListener?.onAgree()
                        // Clearing every stateHolder slot stops a later restoreState from
                        // reattaching this listener or callback.
                        stateHolder.values.fill(null)
                    }

                    ViewIds.disagree -> {
                        var action = disagreeAction
                        // Resolved on each tap from ew_policy_disagree_action. For example, a
                        // config value of 2 gives Exit, and 0 or an unknown value gives
                        // ShowDialog.
                        if (action == AppConfig.DisagreeAction.OnLineCtrl) {
                            val actionIndex =
                                ConfigResolver.getInstance().getInt(
                                    "ew_policy_disagree_action",
                                    AppConfig.DisagreeAction.ShowDialog.value
                                )
                            action =
                                AppConfig.DisagreeAction.values().firstOrNull {
                                    it.value == actionIndex && it != AppConfig.DisagreeAction.OnLineCtrl
                                } ?: AppConfig.DisagreeAction.ShowDialog
                        }
                        // ShowToast is used only for area 1. Elsewhere a disagree tap opens the
                        // follow-up dialog instead.
                        if (dialog.publishArea != 1
                            && action == AppConfig.DisagreeAction.ShowToast
                        )
                            action = AppConfig.DisagreeAction.ShowDialog

                        when (action) {
                            // Notifies the listener, clears the slots and then reaches the final
                            // dismiss step.
                            AppConfig.DisagreeAction.Exit -> {
                                exitListener?.onExit()
                                stateHolder.values.fill(null)
                            }

                            AppConfig.DisagreeAction.ShowDialog -> {
                                // The current checkbox state travels in outputBundle to
                                // PublishAreaDialog.
                                savedInstanceState.putBoolean("CheckBoxChecked", dialog.checkBoxChecked)
                                // Copies the whole bundle, including area and disagree keys, into
                                // outputBundle so PublishAreaDialog receives the same settings.
                                outputBundle.putAll(savedInstanceState)
                                // showPolicy opens PublishAreaDialog, and this dialog is then
                                // dismissed at the end of the click.
                                showPolicy(exitListener, this.callback)
                            }

                            AppConfig.DisagreeAction.ShowToast -> {
                                val now = System.currentTimeMillis()
                                val last = lastClickTime
                                val deltaTime = now - last
                                when {
                                    // Tap timing is measured from the last toast. The first tap
                                    // (last is 0) and any tap more than 2000 ms later show the
                                    // toast and reset the clock. A tap within 400 ms is ignored,
                                    // and a tap between 400 and 2000 ms exits. Example: toast at 0
                                    // ms, tap at 300 ms ignored, tap at 1200 ms exits; with no
                                    // exit, a tap at 2500 ms toasts again.
                                    deltaTime < 400L || deltaTime > 2000L -> {
                                        if (last == 0L || deltaTime > 2000L) {
                                            lastClickTime = now
                                            ToastHelper.showShortToast(
                                                context, StringIds.policyDisagreeHint
                                            )
                                        }
                                        // Returns before the final dismiss, so the dialog stays
                                        // open waiting for a confirming tap.
                                        return@OnClickListener
                                    }

                                    else -> {
                                        exitListener?.onExit()
                                        stateHolder.values.fill(null)
                                    }
                                }
                            }

                            else -> { }
                        }
                    }
                }
                // Reached after agree, exit and ShowDialog. It dismisses directly when
                // actionListener is null or onAction() yields null.
                dialog.actionListener?.onAction() ?: dialog.dismiss()
            }
            // Runs only after the listener, callback and bundle values are in place, because it
            // reads them once to build the views.
            dialog.setupViews()
            // flags is read right after schedule, so it says first_time only if the block has
            // already run by then.
            var attachTime = "non_first_time"
            policyRecord.schedule(8L){
                attachTime = "first_time"
                true
            }

            // log event
            val properties = HashMap<String, Any?>().apply {
                this["popup_id"] = "privacy"
                this["flags"] = attachTime
            }
            AnalyticsRouter.getProvider().logEvent(context, "popup_window", properties)
            return dialog
        }

        /**
         * Stored for the next createDialog and for PublishAreaDialog. It returns this so calls can
         * be chained.
         */
        fun withCallback(callback: (URLSpan) -> URLSpan?): Builder {
            this.callback = callback
            return this
        }

        fun withListener(listener: ExitListenerWithResult): Builder {
            this.listener = listener
            return this
        }

        /**
         * setListener and setStyle are aliases of withListener and withPublishArea.
         */
        fun setListener(listener: ExitListenerWithResult): Builder = withListener(listener)

        fun setStyle(publishArea: Int): Builder = withPublishArea(publishArea)

        /**
         * Set publish area for dialog.
         */
        fun withPublishArea(publishArea: Int): Builder {
            // Writes to outputBundle. PublishArea is the key that createDialog looks for in its
            // bundle.
            outputBundle.putInt("PublishArea", publishArea)
            // This flag always mirrors publishArea == 1.
            outputBundle.putBoolean("PolicyIsCNAccount", publishArea == 1)
            return this
        }

        // show policy
        private fun showPolicy(
            listener: ExitListenerWithResult?,
            callback: ((URLSpan) -> URLSpan?)?
        ) {
            // The consent style is disabled before PublishAreaDialog is shown with the shared
            // outputBundle.
            AuthSdk.DialogStyles.consentStyle().setEnabled(false)
            PublishAreaDialog.Builder(context)
                .setExitListener(listener)
                .setExitAction(callback)
                .setBundle(outputBundle)
                .show()
        }
    }

    companion object {
        /**
         * True only for status 1, the value that an agree tap writes to the record named
         * policy_state.
         */
        fun isAgreed(context: Context): Boolean = PolicyRecord(context, "policy_state").status == 1

        /**
         * A shorthand for constructing a Builder from an activity.
         */
        fun builder(activity: FragmentActivity): Builder = Builder(activity)
    }
}
