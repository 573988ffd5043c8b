/*
 * Drives the in-app rating prompt, the purchase dialog and interstitial ads, plus file, store and
 * preference utilities that share one private preferences file named ".pref". Back presses counted
 * by onBackPressedForRate trigger an ACTION_SHOW_RATE broadcast; showRateDialog animates a pointer
 * across the stars until one is tapped. onRateSubmitClicked then saves hasRate so the prompt
 * stops. The purchased and payStarted flags live only in memory and are set from outside through
 * their setters.
 */
package app.menu

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Rect
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.text.TextUtils
import android.text.format.DateUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixtafen.sdkx.AdType
import com.ixtafen.sdkx.ads
import com.ixtafen.sdkx.sdkX
import com.ixtafen.tattoo.BillingManager
import com.ixtafen.tattoo.MainActivity
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import java.io.File
import java.io.IOException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AppRateHelper {
    /**
     * Set once an interstitial is actually shown and never cleared here, so at most one
     * interstitial is shown for the life of this object.
     */
    private var isInterstitialShown = false
    private var purchased = false
    private var payStarted = false

    // Applies the chosen rating to the stars and stops the star animation
    private fun updateRatingStars(ratingState: IntArray, rating: Int, rateButton: View, pointer: View, btnLater: View, anim: Array<ValueAnimator?>, stars: Array<RadioButton>, clickedStar: View) {
        // ratingState is a one-element array so the click lambdas built in showRateDialog and the
        // submit handler share the chosen 0-based star index.
        ratingState[0] = rating
        rateButton.visibility = View.VISIBLE
        pointer.visibility = View.GONE
        btnLater.visibility = View.GONE
        
        // Stops the looping pointer animation before setting the stars, otherwise the next update
        // tick would overwrite the checked states.
        anim[0]!!.cancel()
        for (i in stars.indices) {
            stars[i].isChecked = i <= rating
        }
    }

    // Helper for Rate Logic
    private fun onRateSubmitClicked(ratingState: IntArray, activity: Activity, rateDlg: AlertDialog, dialogView: View) {
        // The index is 0-based, so 3 or more means the fourth star or later goes to the Play
        // review flow; lower ratings open sdkX feedback.
        if (ratingState[0] >= 3) {
            // Use Android Play Core ReviewManager for In-App Review
            val manager = ReviewManagerFactory.create(activity)
            val request = manager.requestReviewFlow()
            // The review request is asynchronous; the dialog is dismissed and hasRate saved below
            // without waiting for it.
            request.addOnCompleteListener { task ->
                onReviewFlowComplete(manager, activity, task)
            }
        } else {
            sdkX.showFeedback()
        }
        Analytics.trackRateButtonClick(ratingState[0] + 1)
        rateDlg.dismiss()
        val prefs = getPrefs(activity)
        val editor = prefs.edit()
        // hasRate is what onBackPressedForRate checks, so after any submission the back-press
        // prompt no longer fires.
        editor.putBoolean("hasRate", true)
        editor.apply()
    }

    private fun onReviewFlowComplete(manager: ReviewManager, activity: Activity, task: Task<ReviewInfo>) {
        if (task.isSuccessful) {
            val reviewInfo = task.result
            manager.launchReviewFlow(activity, reviewInfo)
        }
    }

    // Moves the pointer from the first star to the last one, repeating until a star is clicked
    private fun startStarAnimation(stars: Array<RadioButton>, activity: Activity, anim: Array<ValueAnimator?>, layoutStar: View) {
        val visibleRect = Rect()
        // Reads the left edges of the first and last star in screen coordinates as the pointer's
        // start and end x.
        val x0 = stars[0].getGlobalVisibleRect(visibleRect).let { visibleRect.left.toFloat() }
        var x1 = stars[stars.size - 1].getGlobalVisibleRect(visibleRect).let { visibleRect.left.toFloat() }
        
        val width = activity.resources.displayMetrics.widthPixels
        // If the last star's left edge is under a tenth of the screen width, the end point falls
        // back to 58% of the width; on a 1080-pixel screen anything below 108 becomes 626.4.
        if (x1 < width * 0.1f) {
            x1 = width * 0.58f
        }
        
        // The animator is stored in the shared holder so star clicks and dialog dismissal can
        // cancel it; it restarts from the first star every 1200 ms.
        anim[0] = ValueAnimator.ofFloat(x0, x1)
        anim[0]?.duration = 1200
        anim[0]?.repeatCount = ValueAnimator.INFINITE
        anim[0]?.repeatMode = ValueAnimator.RESTART
        anim[0]?.addUpdateListener(RateAnimatorListener(layoutStar, stars))
        anim[0]?.start()
    }
    
    // Moves the pointer and checks the stars up to its current position
    class RateAnimatorListener(private val layoutStar: View, private val stars: Array<RadioButton>) : ValueAnimator.AnimatorUpdateListener {
        /**
         * Remembers the last index applied so the stars are only rewritten when the index changes.
         */
        private var prevStar = -1

        override fun onAnimationUpdate(animation: ValueAnimator) {
             val progress = animation.animatedFraction
             val x = animation.animatedValue as Float
             layoutStar.x = x
             // Maps progress to a star index: with 5 stars, progress 0.5 gives round(2.5) - 1 = 2,
             // checking three stars, and progress 0 gives -1, checking none.
             val star = Math.round(stars.size * progress) - 1
             if (prevStar != star) {
                 prevStar = star
                 for (i in stars.indices) {
                     stars[i].isChecked = i <= star
                 }
             }
        }
    }

    fun showPayDialog(activity: Activity) {
        val mainActivity = activity as MainActivity
        val billingManager = mainActivity.billing
        val layoutId = LayoutIds.dialogPay
        val dialogView = mainActivity.layoutInflater.inflate(layoutId, null)
        val builder = AlertDialog.Builder(activity)
        builder.setView(dialogView)
        val dialog = builder.create()
        
        val btnPay = dialogView.findViewById<Button>(IdResources.btnPay)
        // The button keeps its layout text unless the billing manager returns a non-empty
        // formatted price for the first product.
        val title = billingManager.getFormattedPrice(BillingManager.productIds[0])
        if (title != null && title.isNotEmpty()) {
            btnPay.text = title
        }
        btnPay.setOnClickListener { onPayClicked(billingManager, activity, dialog, it) }
        dialogView.findViewById<View>(IdResources.btnBack).setOnClickListener { dismissDialog(dialog, it) }
        dialog.show()
        Analytics.trackItemEvent("pay_btnshow", BillingManager.productIds[0])
    }

    private fun dismissDialog(dialog: AlertDialog, v: View) {
        dialog.dismiss()
    }

    private fun onPayClicked(billingManager: BillingManager, activity: Activity, dialog: AlertDialog, v: View) {
        payStarted = true
        billingManager.launchPurchase(activity, BillingManager.productIds[0])
        Analytics.trackItemEvent("pay_start", BillingManager.productIds[0])
        dialog.dismiss()
    }

    // Indices from 105 up map to numbered files, lower ones to dated files
    fun getTattooImagePath(index: Int): String {
        // Indices 105 and up give two-digit numbered files: 105 gives tattoos/01.webp, 110 gives
        // tattoos/06.webp.
        return if (index >= 105) {
            String.format(Locale.US, "tattoos/%02d.webp", index - 104)
        } else {
            // Below 105 the distance from 104 picks a day and a file within it, seven per day:
            // index 104 gives day 04 file 1, index 96 gives offset 8, day 05 file 2.
            val offset = 104 - index
            val day = 4 + (offset / 7)
            val number = 1 + (offset % 7)
            String.format(Locale.US, "tattoos/201810%02d-%d.webp", day, number)
        }
    }

    fun getTattooUri(index: Int): Uri {
        return Uri.parse("asset:/" + getTattooImagePath(index))
    }

    /**
     * Runs action only while key is unset in the .pref file; with autoSet false the caller must
     * call setPrefFlag itself, or the action runs again next time.
     */
    inline fun runOnce(context: Context, key: String, autoSet: Boolean = true, action: () -> Unit) {
        if (!context.getSharedPreferences(".pref", Context.MODE_PRIVATE).getBoolean(key, false)) {
            action()
            if (autoSet) {
                setPrefFlag(context, key)
            }
        }
    }
    
    fun onBackPressedForRate(context: Context) {
        val prefs = getPrefs(context)
        // The stored count is only written while below 5, so it stops at 4 and every later press
        // computes 5.
        var backPress = prefs.getInt("backCount", 0)
        val hasRate = prefs.getBoolean("hasRate", false)
        backPress++
        if (backPress < 5) {
            val editor = prefs.edit()
            editor.putInt("backCount", backPress)
            editor.apply()
        }
        // Shows at most once a day, timed from rateLastShowTime, which showRateDialog writes.
        if (backPress >= 3 && !hasRate && System.currentTimeMillis() - prefs.getLong("rateLastShowTime", 0) >= DateUtils.DAY_IN_MILLIS) {
            // From the third press on, an unrated user gets a local broadcast asking for the rate
            // dialog; presses one and two, and any press that fails the check, try the
            // interstitial instead.
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("ACTION_SHOW_RATE"))
        } else {
            showInterstitialAd()
        }
    }
    
    @Throws(IOException::class)
    fun createImageFile(suffix: String): File {
        // Tries Pictures/Tattoo, then Downloads/Tattoo, then /sdcard/Tattoo, throwing IOException
        // only if none exists or can be made; mkdir creates only the last folder, so each parent
        // must already exist.
        var dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Tattoo")
        if (!dir.exists() && !dir.mkdir()) {
             dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Tattoo")
             if (!dir.exists() && !dir.mkdir()) {
                 dir = File("/sdcard/Tattoo")
                 if (!dir.exists() && !dir.mkdir()) throw IOException("create dir failed")
             }
        }
        val df: DateFormat = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss.SSS")
        return File(dir, df.format(Date()) + suffix)
    }
    
    fun buildStoreIntent(context: Context, packageName: String = context.packageName, imageUrl: String = packageName): Intent {
        val curPackageName = context.packageName
        // The referrer content is the last non-empty path segment of imageUrl, or the current
        // package name when imageUrl is empty; "a/b/c.webp" yields "c.webp" and "a/b/" yields "b".
        val referrer = if (TextUtils.isEmpty(imageUrl)) curPackageName else imageUrl
        val array = referrer.split("/".toRegex(), 0).dropLastWhile { it.isEmpty() }.toTypedArray()
        val referrerStr = "&referrer=utm_source%3D$curPackageName%26utm_content%3D" + array[array.size - 1]
        var useGp = false
        var storePackage = "com.android.vending"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
        // Looks for an installed handler of the market: link whose package starts with com.android
        // and takes the first one as the store app.
        val res = context.packageManager.queryIntentActivities(intent, 0)
        if (res != null) {
            for (info in res) {
                if (info.activityInfo?.packageName?.startsWith("com.android") == true) {
                    useGp = true
                    storePackage = info.activityInfo.packageName
                    intent.setPackage(storePackage)
                    break
                }
            }
        }
        var ret = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName$referrerStr"))
        if (useGp) {
            ret.setPackage(storePackage)
            val webHandlers = context.packageManager.queryIntentActivities(ret, 0)
            // If the chosen store package cannot open the https link, a fresh https intent with no
            // package set is returned, so any handler can take it.
            if (webHandlers?.size ?: 0 <= 0) {
                ret = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName$referrerStr"))
            }
        }
        return ret
    }

    // Remaining helpers
    fun getPrefs(context: Context): SharedPreferences { return context.getSharedPreferences(".pref", Context.MODE_PRIVATE) }
    fun isPurchased(): Boolean { return purchased }
    /**
     * Reads a system property by reflection on android.os.SystemProperties; any exception is
     * printed and an empty string returned.
     */
    fun getSystemProperty(key: String): String { try { val spc = Class.forName("android.os.SystemProperties"); val get = spc.getMethod("get", String::class.java); return get.invoke(null, key).toString() } catch (e: Exception) { e.printStackTrace(); return "" } }
    fun isPayStarted(): Boolean { return payStarted }
    @JvmStatic fun logInfo(msg: String) { Log.i("Tattoo", msg) }
    fun setPurchased(purchased: Boolean) { AppRateHelper.purchased = purchased }
    fun setPrefFlag(context: Context, key: String) { val sp = context.getSharedPreferences(".pref", Context.MODE_PRIVATE); val editor = sp.edit(); editor.putBoolean(key, true); editor.apply() }
    fun setPayStarted(payStarted: Boolean) { AppRateHelper.payStarted = payStarted }
    fun showInterstitialAd() {
        // Only availability is checked here; the ad call is tracked on every attempt until the
        // first show.
        if (!isInterstitialShown) {
            val type = AdType.INTERSTITIAL
            val hasAd = ads.hasAd(type)
            Analytics.trackAdCall(hasAd, type.toString().lowercase(Locale.ROOT))
            if (hasAd) {
                isInterstitialShown = true
                ads.showAd(type)
            }
        }
    }
    
    fun showRateDialog(activity: Activity) {
        Analytics.trackRatePopupShown()
        val prefs = getPrefs(activity)
        val editor = prefs.edit()
        editor.putLong("rateLastShowTime", System.currentTimeMillis())
        editor.apply()

        val dialogLayout = LayoutIds.dialogRate
        val dialogView = activity.layoutInflater.inflate(dialogLayout, null)
        
        val builder = AlertDialog.Builder(activity, ThemeIds.rateDialog).setView(dialogView)
        // Not cancelable, so outside taps and back do not close it; only btnBack, a rating submit,
        // or another dismiss call ends it.
        val dialog = builder.setCancelable(false).create()
        dialogView.findViewById<View>(IdResources.btnBack).setOnClickListener { onDialogCloseClicked(dialog, it) }
    
        // Single-element holders let the lambdas below share the animator and the chosen index
        // across callbacks.
        val anim = arrayOfNulls<ValueAnimator>(1)
        val ratingState = intArrayOf(0)
        // However the dialog closes, the repeating star animation stops with it.
        dialog.setOnDismissListener { anim[0]?.cancel() }

        val layoutStar = dialogView.findViewById<View>(IdResources.starPointer)
        val btn = dialogView.findViewById<View>(IdResources.btnRate)
        val btnLater = dialogView.findViewById<View>(IdResources.rateHint)
        val groupStars = dialogView.findViewById<ViewGroup>(IdResources.starGroup)
        val stars = Array<RadioButton>(groupStars.childCount) { i -> groupStars.getChildAt(i) as RadioButton }
        
        for (i in stars.indices) {
            stars[i].setOnClickListener { updateRatingStars(ratingState, i, btn, layoutStar, btnLater, anim, stars, it) }
        }
    
        btn.setOnClickListener { onRateSubmitClicked(ratingState, activity, dialog, it) }
        
        dialog.show()
        dialogView.requestFocus()
        // Started 20 ms after show so the stars have screen positions when startStarAnimation
        // reads them.
        Handler(activity.mainLooper).postDelayed({ startStarAnimation(stars, activity, anim, layoutStar) }, 20)
    }

    private fun onDialogCloseClicked(dialog: AlertDialog, v: View) {
        dialog.dismiss()
    }
}
