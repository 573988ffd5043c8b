/*
 * Hosts the three bottom-navigation tabs, keeps the remove-ads purchase state in step with Play
 * Billing, and reports ad events to analytics. onCreate sets up billing after a short delay, then
 * the ad listener, the first tab and the SDK launch flow. Both billing callbacks write the
 * purchase flag to prefs and AppRateHelper, and they hide the banner when a purchase is found. The
 * banner stays suppressed while isFirstLaunch is true, and a successful launch flow clears that
 * flag. scheduleBannerCheck then polls every 1.5 s until a banner ad is available.
 */
package com.ixtafen.tattoo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import androidx.core.app.SharedElementCallback
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.menu.AppRateHelper
import app.menu.Analytics
import app.menu.BannerActivity
import app.menu.IdResources
import app.menu.MenuFragment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.AdType
import com.ixtafen.sdkx.LaunchAction
import com.ixtafen.sdkx.ads
import com.ixtafen.sdkx.sdkX
import com.facebook.drawee.view.SimpleDraweeView
import databinding.ActivityMainBinding

class MainActivity : BannerActivity(), PurchasesUpdatedListener, PurchasesResponseListener {

    private lateinit var binding: ActivityMainBinding
    /**
     * Starts on the tattoo tab, which matches the fragment added in onCreate, so tapping that tab
     * first does not rebuild it.
     */
    private var currentTabId = IdResources.navTattoo
    /**
     * Registered in onCreate and unregistered in onDestroy. Any local broadcast with action
     * ACTION_SHOW_RATE opens the rate dialog.
     */
    private val rateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            AppRateHelper.showRateDialog(this@MainActivity)
        }
    }
    /**
     * Assigned by createBillingManager about 200 ms after onCreate, so it must not be read before
     * then.
     */
    lateinit var billing: BillingManager
    /**
     * Created on first use and bound to the main looper, so banner checks run on the UI thread.
     */
    private val mainHandler: Handler by lazy { createMainHandler() }
    /**
     * Replaced in onCreate by the saved firstLaunch flag. While it is true, isBannerSuppressed
     * keeps the banner hidden.
     */
    private var isFirstLaunch = true

    override val isBannerSuppressed get() = isFirstLaunch

    override val bannerViewId get() = IdResources.bannerContainer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Handler() binds to the current looper, which is the main one during onCreate, so the
        // billing manager is created on the UI thread.
        Handler().postDelayed({ createBillingManager(this) }, 200)
        setupAdListener()
        isFirstLaunch = AppRateHelper.getPrefs(this).getBoolean("firstLaunch", true)

        supportFragmentManager.beginTransaction()
            .replace(IdResources.fragmentContainer, TattooGridFragment()).commit()
        binding.bottomNavigation.setOnItemSelectedListener { onNavItemSelected(this, it) }
        setExitSharedElementCallback(SharedElementVisibilityCallback())

        sdkX.launchFlow(this) { action, isSuccess ->
            handleLaunchResult(this, action, isSuccess)
        }
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(rateReceiver, IntentFilter("ACTION_SHOW_RATE"))

        scheduleBannerCheck()
    }

    /**
     * When a shared-element transition ends, each element is made visible again. A
     * SimpleDraweeView gets its drawable shown with restart set to true, and any other view gets
     * isVisible and a relayout.
     */
    class SharedElementVisibilityCallback : SharedElementCallback() {
        override fun onSharedElementEnd(
            sharedElementNames: MutableList<String>,
            sharedElements: MutableList<View>,
            sharedElementSnapshots: MutableList<View>
        ) {
            super.onSharedElementEnd(
                sharedElementNames,
                sharedElements,
                sharedElementSnapshots
            )
            sharedElements.forEach { view ->
                if (view is SimpleDraweeView) {
                    view.drawable.setVisible(true, true)
                } else {
                    view.isVisible = true
                    view.requestLayout()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(rateReceiver)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        val responseCode = billingResult.responseCode
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // Only completed purchases of one of BillingManager.productIds count. The first match
            // is saved, acknowledged and, if a pay flow was started, tracked and sent to sdkX for
            // verification.
            val owned = purchases?.filter { isRemoveAdPurchase(it) }.orEmpty()
            if (owned.isNotEmpty()) {
                val product = owned[0]
                AppRateHelper.getPrefs(this).edit().putBoolean("hasBoughtRemoveAd", true).apply()
                AppRateHelper.setPurchased(true)
                // The UI refresh is skipped while the activity is finishing, but the prefs and the
                // flag are already saved by then.
                if (!isFinishing) {
                    runOnUiThread { refreshAfterPurchase(this) }
                }
                billing.acknowledgePurchase(product)
                // Tracking and verification run only when AppRateHelper marks a pay flow as
                // started. The flag is reset to false at the end of every call.
                if (AppRateHelper.isPayStarted()) {
                    Analytics.trackItemEvent("pay_ok", BillingManager.productIds[0], product.orderId)
                    val details = billing.productDetails
                    // Verification is skipped when no product details have been loaded, because
                    // the price data comes from the first detail.
                    if (details.isNotEmpty()) {
                        val detail = details[0]
                        val offer = detail.oneTimePurchaseOfferDetails!!
                        sdkX.verifyPurchase(
                            com.ixtafen.sdkx.Purchase(
                                BillingManager.productIds[0],
                                com.ixtafen.sdkx.Purchase.Type.INAPP,
                                offer.formattedPrice,
                                offer.priceAmountMicros,
                                offer.priceCurrencyCode,
                                product.orderId!!,
                                product.purchaseToken,
                                product.purchaseTime,
                            )
                        )
                    }
                }
            }
        } else {
            if (AppRateHelper.isPayStarted()) {
                // ITEM_ALREADY_OWNED is not tracked. USER_CANCELED maps to pay_cancel and every
                // other failure maps to pay_error.
                if (responseCode != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    Analytics.trackItemEvent(
                        if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) "pay_cancel" else "pay_error",
                        BillingManager.productIds[0]
                    )
                }
            }
        }
        AppRateHelper.logInfo("onPurchasesUpdated $responseCode")
        AppRateHelper.setPayStarted(false)
    }

    /**
     * Reconciles the stored flag with the purchases Play reports. The flag is rewritten only when
     * it differs, so a missing purchase sets it back to false. The banner is hidden only when
     * ownership is gained.
     */
    override fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>) {
        val owned = purchases.filter { isRemoveAdPurchase(it) }
        val hasRemoveAd = owned.isNotEmpty()
        if (hasRemoveAd != AppRateHelper.isPurchased()) {
            AppRateHelper.getPrefs(this).edit().putBoolean("hasBoughtRemoveAd", hasRemoveAd).apply()
            AppRateHelper.setPurchased(hasRemoveAd)
            if (hasRemoveAd) {
                runOnUiThread { refreshAfterQuery(this) }
            }
        }
        // The first owned purchase is passed to acknowledgePurchase on every query, whether or not
        // the flag changed.
        if (!owned.isEmpty()) {
            billing.acknowledgePurchase(owned[0])
        }
    }

    /**
     * A pending purchase fails the PURCHASED check and is ignored until it completes.
     */
    private fun isRemoveAdPurchase(purchase: Purchase): Boolean =
        purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
            purchase.products.any { it in BillingManager.productIds }

    /**
     * After a new purchase, the banner is hidden and the fragment for the selected tab is created
     * again.
     */
    private fun refreshAfterPurchase(activity: MainActivity) {
        activity.hideBannerAd()
        activity.showSelectedFragment()
    }

    private fun refreshAfterQuery(activity: MainActivity) {
        activity.hideBannerAd()
    }

    /**
     * Taps on the tab already shown are ignored, so the fragment is not recreated. The new
     * fragment fades in with no exit animation.
     */
    private fun switchFragment(fragment: Fragment, tabId: Int) {
        if (tabId == currentTabId) return
        currentTabId = tabId

        supportFragmentManager.beginTransaction()
            .setCustomAnimations(android.R.anim.fade_in, 0)
            .replace(IdResources.fragmentContainer, fragment)
            .commit()
    }

    /**
     * Refreshes the banner once a banner ad is available; otherwise it schedules another check.
     * This repeats every 1.5 s until an ad is ready or canShowBanner turns false.
     */
    private fun checkBannerAd(activity: MainActivity) {
        if (ads.hasAd(AdType.BANNER)) {
            activity.refreshBanner()
        } else {
            activity.scheduleBannerCheck()
        }
    }

    private fun setupAdListener() {
        ads.setAdListener(AdEventReporter())
    }

    /**
     * Turns SDK ad callbacks into analytics events. The callbacks it does not override keep the
     * default bodies from AdListener.
     */
    class AdEventReporter : AdListener {
        /**
         * Set by onAdRewarded and cleared when a video closes, so each video close reports ad_ok
         * only if a reward came during that showing.
         */
        private var rewarded = false
        override fun onAdClicked(ad: Ad) {
            Analytics.trackAdEvent("ad_click", ad)
        }

        override fun onAdClosed(ad: Ad) {
            if (ad.type == AdType.VIDEO) {
                Analytics.trackAdEvent(if (rewarded) "ad_ok" else "ad_cancel", ad)
                rewarded = false
            }
        }

        override fun onAdShown(ad: Ad) {
            Analytics.trackAdEvent("ad_show", ad)
        }

        override fun onAdRewarded(ad: Ad) {
            rewarded = true
        }

        override fun onAdRevenue(ad: Ad) {
            // Null revenue counts as 0.0, so only positive revenue is reported.
            if ((ad.revenue?.value ?: 0.0) > 0) {
                Analytics.trackAdEvent("ad_revenue", ad)
            }
        }
    }
    /**
     * Recreates the fragment only for the tattoo or menu tab, so the works tab is left as it is.
     * Nothing happens once the fragment manager is destroyed.
     */
    private fun showSelectedFragment() {
        if (!supportFragmentManager.isDestroyed) {
            if (binding.bottomNavigation.selectedItemId == IdResources.navTattoo) {
                supportFragmentManager.beginTransaction()
                    .replace(IdResources.fragmentContainer, TattooGridFragment()).commit()
            } else if (binding.bottomNavigation.selectedItemId == IdResources.navMenu) {
                supportFragmentManager.beginTransaction()
                    .replace(IdResources.fragmentContainer, MenuFragment()).commit()
            }
        }
    }

    private fun createMainHandler() = Handler(Looper.getMainLooper())

    private fun createBillingManager(activity: MainActivity) {
        activity.billing = BillingManager(activity, true)
    }

    /**
     * Returns true even for ids outside the three tabs, so the tapped item is always shown as
     * selected.
     */
    private fun onNavItemSelected(activity: MainActivity, menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            IdResources.navTattoo -> activity.switchFragment(TattooGridFragment(), menuItem.itemId)

            IdResources.navWorks -> activity.switchFragment(WorksFragment(), menuItem.itemId)

            IdResources.navMenu -> activity.switchFragment(MenuFragment(), menuItem.itemId)
        }
        return true
    }

    /**
     * Returns early when canShowBanner is false, which also ends the polling loop with
     * checkBannerAd.
     */
    private fun scheduleBannerCheck() {
        if (!canShowBanner()) return
        mainHandler.postDelayed({ checkBannerAd(this) }, 1500)
    }

    private fun handleLaunchResult(
        activity: MainActivity,
        launchAction: LaunchAction,
        isSuccess: Boolean
    ) {
        // On success the first-launch flag is cleared in memory and saved in prefs, which lifts
        // the banner suppression. A failed launch flow closes the activity.
        if (isSuccess) {
            if (activity.isFirstLaunch) {
                activity.isFirstLaunch = false
                val editor = AppRateHelper.getPrefs(activity).edit()
                editor.putBoolean("firstLaunch", false)
                editor.apply()
            }
        } else {
            activity.finish()
        }
    }
}
