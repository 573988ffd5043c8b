/*
 * Builds a fresh alert dialog on every show call: a five-star bar, preset to five and stepping by
 * whole stars, centred in a wrapper frame. Submit passes the rating to the listener set
 * beforehand, while the later button only dismisses. Instances come only from Builder.create,
 * whose pop-up flag decides whether back or an outside tap can cancel the dialog.
 */
package rate

import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.RatingBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.ixtafen.tattoo.R

/**
 * Asks for one to five stars and reports the chosen score to the listener when the user submits.
 */
class RateDialog private constructor(
    private val activity: AppCompatActivity,
    private val cancelable: Boolean
) {
    interface OnRateListener {
        fun onRate(score: Int)
    }

    /**
     * Read when submit is pressed, not when show runs, so a listener set after show still gets the
     * score; with none set, the score is dropped.
     */
    private var listener: OnRateListener? = null

    fun setOnRateListener(listener: OnRateListener): RateDialog {
        this.listener = listener
        return this
    }

    fun show() {
        val stars = RatingBar(activity).apply {
            numStars = 5
            stepSize = 1f
            rating = 5f
        }
        AlertDialog.Builder(activity)
            .setTitle(R.string.ads_rate_title)
            // Wrapped, so the bar keeps its five stars' width instead of the dialog's.
            .setView(FrameLayout(activity).apply { addView(stars, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER)) })
            .setCancelable(cancelable)
            .setPositiveButton(R.string.ads_rate_submit) { _, _ -> listener?.onRate(stars.rating.toInt()) }
            .setNegativeButton(R.string.ads_rate_later, null)
            .show()
    }

    /**
     * appId and appSecret identify the app to the maker's rating service and the cloud id picks its rating
     * configuration; neither is part of this build. A dialog opened as a pop-up can be cancelled.
     */
    class Builder {
        private var cloudId = -1

        fun setCloudId(cloudId: Int): Builder {
            this.cloudId = cloudId
            return this
        }

        fun create(activity: AppCompatActivity, appId: String, appSecret: String, isFromPopUp: Boolean): RateDialog =
            RateDialog(activity, isFromPopUp)
    }
}
