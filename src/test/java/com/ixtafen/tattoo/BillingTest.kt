/*
 * Tests the "remove_ad" in-app purchase from the app's own start, each test in its own process.
 * PlayStore decides what the store answers: a purchase is cancelled by default,
 * approveNextPurchase makes the next one succeed, and grant leaves a purchase already owned before
 * start. owned asks a second BillingClient, so the store's state is checked apart from the app's
 * own client. The "pay_" events recorded by YFDataAgent trace each flow, and lockOrPayItemShown
 * tells whether the app treats the user as unpaid.
 */
package com.ixtafen.tattoo

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.ads.AppProcessRunner
import app.ads.waitUntil
import app.menu.AppRateHelper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import com.applovin.mediation.ads.MaxAdView
import com.fineboost.sdk.dataacqu.YFDataAgent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.shadows.ShadowToast
import stubs.server.VerifyServer
import java.util.concurrent.TimeUnit

/** Buying, restoring and consuming "remove_ad", each in a process of its own, from the app's own start. */
@RunWith(AppProcessRunner::class)
class BillingTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The app's own start to MainActivity, whose billing connects 200 ms after it is made. */
    private fun start() = (launchApp() as MainActivity).also { idle(500) }

    /**
     * Advances the main looper clock by ms and runs every task due by then.
     */
    private fun idle(ms: Long = 0) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /**
     * Keeps only the "pay_" events, in the order they were recorded.
     */
    private fun payEvents() = YFDataAgent.events.map { it.name }.filter { it.startsWith("pay_") }

    /** What the store holds for the user, as a second client sees it. */
    private fun owned(): List<Purchase> {
        var list: List<Purchase> = emptyList()
        // The purchase-update listener ignores updates; only the query callback matters, and the
        // idle below lets it run before list is returned.
        BillingClient.newBuilder(app).setListener { _, _ -> }.build()
            .queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()) { _, l -> list = l }
        idle()
        return list
    }

    private fun payButton(main: MainActivity): Button {
        // The pay menu item opens the pay dialog, and btn_pay is read from that dialog.
        main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.pay, 0)
        return ShadowDialog.getLatestDialog().findViewById(R.id.btn_pay)
    }

    /**
     * Unpaid if either the first grid cell shows its lock or the toolbar still has the pay item;
     * paid only when both are gone.
     */
    private fun lockOrPayItemShown(main: MainActivity): Boolean {
        val grid = main.findViewById<RecyclerView>(R.id.grid)
        // A fresh view holder is bound for position 0, so the answer does not depend on what the
        // grid has laid out.
        val cell = grid.adapter!!.run { createViewHolder(grid, getItemViewType(0)).also { bindViewHolder(it, 0) } }
        return cell.itemView.findViewById<View>(R.id.lock).visibility == View.VISIBLE ||
            main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.pay) != null
    }

    private fun bannerShown(activity: Activity): Boolean {
        // Every view in the tree, depth first, the view itself first.
        fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        return views(activity.window.decorView).any { it is MaxAdView && it.isShown }
    }

    @Test
    fun payDialogShowsTheStorePriceAndTheStoresDefaultAnswerLeavesTheAppUnpaid() {
        val main = start()
        val pay = payButton(main)
        // The button shows the price the store reports.
        assertEquals("$1.99", pay.text.toString())
        pay.performClick()
        idle()
        // The store's default answer cancels the purchase: shown, started, cancelled.
        assertEquals(listOf("pay_btnshow", "pay_start", "pay_cancel"), payEvents())
        assertFalse(AppRateHelper.isPurchased())
        assertTrue(lockOrPayItemShown(main))
        assertEquals(emptyList<Purchase>(), owned())
    }

    @Test
    fun approvedPurchaseRemovesAdsForGoodAndIsAcknowledgedTrackedAndVerified() {
        VerifyServer.start()
        AppRateHelper.getPrefs(app).edit().putBoolean("firstLaunch", false).commit() // a returning user: banner shown
        val main = start()
        // The banner has to be visible before the purchase so that its removal can be checked
        // afterwards.
        waitUntil { bannerShown(main) }
        PlayStore.approveNextPurchase()
        payButton(main).performClick()
        idle()
        val purchase = owned().single()
        // Acknowledgement is read from the store side, through the second client.
        assertTrue(purchase.isAcknowledged)
        assertFalse(bannerShown(main))
        assertFalse(lockOrPayItemShown(main))
        assertEquals(listOf("pay_btnshow", "pay_start", "pay_ok"), payEvents())
        // The verification server must receive a request whose JSON body carries this purchase's
        // token.
        waitUntil { VerifyServer.requests.any { it.body.optString("purchaseToken") == purchase.purchaseToken } }

        AppRateHelper.setPurchased(false) // a new process: App starts again, before the store answers
        (app as App).onCreate()
        // With the in-memory flag cleared and the store not yet asked, a new MainActivity still
        // shows neither lock nor pay item, so the paid state comes back from what was stored.
        assertFalse(lockOrPayItemShown(Robolectric.buildActivity(MainActivity::class.java).setup().get()))
    }

    @Test
    fun ownedPurchaseIsRestoredOnStart() {
        PlayStore.grant("remove_ad")
        val main = start()
        // A purchase already owned at start is restored before the test looks.
        assertTrue(AppRateHelper.isPurchased())
        main.findViewById<View>(R.id.nav_menu).performClick()
        idle()
        assertFalse(main.findViewById<View>(R.id.pay_button).isShown)
        // Restoring also acknowledges the owned purchase and stores hasBoughtRemoveAd.
        assertTrue(owned().single().isAcknowledged)
        assertTrue(AppRateHelper.getPrefs(app).getBoolean("hasBoughtRemoveAd", false))
    }

    @Test
    fun menuConsumeButtonConsumesOnlyWithTheDebugProperty() {
        PlayStore.grant("remove_ad")
        val main = start()
        main.findViewById<View>(R.id.nav_menu).performClick()
        idle()
        main.findViewById<View>(R.id.consume_button).performClick()
        // Without the debug property the consume button only fires a VIEW intent and leaves the
        // purchase alone.
        assertEquals("android.intent.action.VIEW", shadowOf(main).nextStartedActivity.action)

        // With the property set to "1" the same button consumes: the toast reports success and the
        // store holds nothing.
        ShadowSystemProperties.override("debug.ixtafen.consume_owned", "1")
        main.findViewById<View>(R.id.consume_button).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("consume ok:true", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<Purchase>(), owned())
    }
}
