package com.ixtafen.tattoo

import android.app.Application
import android.view.View
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.menu.AppRateHelper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BillingTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun freshStore() = PlayStore.reset()

    /** A new process: App restores the purchase flag, then the launcher start; billing connects 200 ms after onCreate. */
    private fun start(connect: Boolean = true): MainActivity {
        resetProcessState()
        AppRateHelper.setPurchased(AppRateHelper.getPrefs(app).getBoolean("hasBoughtRemoveAd", false)) // interim: App's line
        return startMain().also { if (connect) idle(500) }
    }

    private fun idle(ms: Long = 0) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    private fun events() = TestSdk.calls.filter { it.startsWith("event:") }.map { it.removePrefix("event:") }

    /** What the store holds for the user, as a second client sees it. */
    private fun owned(): List<Purchase> {
        var list: List<Purchase> = emptyList()
        BillingClient.newBuilder(app).setListener { _, _ -> }.build()
            .queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()) { _, l -> list = l }
        idle()
        return list
    }

    private fun payDialogButton(main: MainActivity): Button {
        main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.pay, 0)
        return ShadowDialog.getLatestDialog().findViewById(R.id.btn_pay)
    }

    private fun lockedOrPayShown(main: MainActivity): Boolean {
        val grid = main.findViewById<RecyclerView>(R.id.grid)
        val holder = grid.adapter!!.run { createViewHolder(grid, getItemViewType(0)).also { bindViewHolder(it, 0) } }
        return holder.itemView.findViewById<View>(R.id.lock).visibility == View.VISIBLE ||
            main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.pay) != null
    }

    @Test
    fun payDialogShowsThePriceAndTheStoresDefaultAnswerLeavesTheAppUnpaid() {
        val main = start()
        val pay = payDialogButton(main)
        assertEquals("$1.99", pay.text.toString())
        pay.performClick()
        idle()
        assertEquals(listOf("pay_btnshow", "pay_start", "pay_cancel"), events().filter { it.startsWith("pay_") })
        assertFalse(AppRateHelper.isPurchased())
        assertTrue(lockedOrPayShown(main))
        assertEquals(emptyList<Purchase>(), owned())
    }

    @Test
    fun approvedPurchaseRemovesAdsForGoodAndIsAcknowledgedTrackedAndVerified() {
        val main = start()
        PlayStore.approveNextPurchase()
        payDialogButton(main).performClick()
        idle()
        val purchase = owned().single()
        assertTrue(purchase.isAcknowledged)
        assertTrue(AppRateHelper.isPurchased())
        assertFalse(lockedOrPayShown(main))
        assertTrue("pay_ok" in events())
        assertTrue(TestSdk.calls.containsAll(listOf("hideBanner", "verifyPurchase")))

        val restarted = start(connect = false) // before the store answers, only the app's own flag counts
        assertTrue(AppRateHelper.isPurchased())
        assertFalse(lockedOrPayShown(restarted))
    }

    @Test
    fun ownedPurchaseIsRestoredOnStart() {
        PlayStore.grant("remove_ad")
        val main = start()
        assertTrue(AppRateHelper.isPurchased())
        assertTrue(AppRateHelper.getPrefs(app).getBoolean("hasBoughtRemoveAd", false))
        assertTrue(owned().single().isAcknowledged)
        assertTrue("hideBanner" in TestSdk.calls)
    }

    @Test
    fun menuConsumeButtonConsumesOnlyWithTheDebugProperty() {
        PlayStore.grant("remove_ad")
        val main = start()
        main.findViewById<View>(R.id.nav_menu).performClick()
        idle()
        main.findViewById<View>(R.id.consume_button).performClick()
        assertEquals("android.intent.action.VIEW", org.robolectric.Shadows.shadowOf(main).nextStartedActivity.action)

        ShadowSystemProperties.override("debug.ixtafen.consume_owned", "1")
        main.findViewById<View>(R.id.consume_button).performClick()
        val end = System.currentTimeMillis() + 10000
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) { Thread.sleep(10); idle() }
        assertEquals("consume ok:true", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<Purchase>(), owned())
    }
}
