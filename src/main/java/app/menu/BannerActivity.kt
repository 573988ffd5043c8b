/*
 * Shows a bottom-centred banner ad on resume and hides it on pause, while reporting page start and
 * end to MobclickAgent. Subclasses can turn banners off, suppress showing, or name a view whose
 * bottom margin tracks the banner height; a purchase recorded in AppRateHelper keeps the banner
 * off.
 */
package app.menu

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.ixtafen.sdkx.ads
import com.umeng.analytics.MobclickAgent

abstract class BannerActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * 底部边距随横幅高度调整的视图 id，0 表示不调整
     */
    protected open val bannerViewId: Int get() = 0

    protected open fun isBannerEnabled(): Boolean = true

    /**
     * 为 true 时不显示横幅广告
     */
    protected open val isBannerSuppressed: Boolean
        get() = false

    fun hideBannerAd() {
        if (!isBannerEnabled()) {
            return
        }

        // Since disabled banners returned above, this branch resets the margin only after a
        // purchase; an ordinary pause keeps the margin.
        if (!canShowBanner()) {
            updateBannerMargin(false)
        }
        ads.hideBanner()
    }

    private fun updateBannerMargin(isShowBanner: Boolean) {
        if (bannerViewId == 0) {
            return
        }
        val banner = findViewById<View>(bannerViewId)
        val lp: ViewGroup.LayoutParams = banner.layoutParams
        if (lp is ViewGroup.MarginLayoutParams) {
            val margin = if (isShowBanner) ads.getBannerHeight() else 0
            // layoutParams is reassigned only when the margin changes, avoiding a relayout on
            // every resume; showing sets it to ads.getBannerHeight(), hiding to 0.
            if (lp.bottomMargin != margin) {
                lp.bottomMargin = margin
                banner.layoutParams = lp
            }
        }
    }

    fun canShowBanner(): Boolean {
        return isBannerEnabled() && !AppRateHelper.isPurchased()
    }

    protected fun refreshBanner() {
        if (!isBannerEnabled()) {
            return
        }

        if (canShowBanner()) {
            // A suppressed banner is neither shown nor hidden here, so its margin is left as it
            // was.
            if (!isBannerSuppressed) {
                updateBannerMargin(true)
                ads.showBanner(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
            }
        } else {
            hideBannerAd()
        }
    }

    override fun onClick(view: View) {
        // Subclasses that register this activity as a click listener get btnBack routed to
        // onBackPressed.
        if (view.id == IdResources.btnBack) {
            onBackPressed()
        }
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd(javaClass.name)
        MobclickAgent.onPause(this)
        hideBannerAd()
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart(javaClass.name)
        MobclickAgent.onResume(this)
        refreshBanner()
    }
}
