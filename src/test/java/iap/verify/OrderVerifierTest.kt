/*
 * Robolectric tests of OrderVerifier's default verification against the in-process VerifyServer,
 * judged by the stored order row and the server's recorded requests. setUp starts the server and
 * inits the verifier before every test. verify() passes a "remove_ad" purchase's fields, and
 * waitUntil() pumps the main looper, where answers arrive, until a check on row() or requests()
 * holds. The tests cover paid and unpaid answers, pending answers followed by result requests, and
 * a post that fails while the server is down and is sent again after the restart.
 */
package iap.verify

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import billing.orderdb.OrderDbHelper
import com.ixtafen.sdkx.Purchase
import com.yifants.sdk.purchase.GIAPConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import stubs.server.StubHttpsServer
import stubs.server.VerifyServer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OrderVerifierTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // as the app starts: SdkXAdapter inits the verifier; the verify server is up
        VerifyServer.start()
        OrderVerifier.getInstance().init(context)
    }

    /** What SdkXAdapter.verifyPurchase sends for a bought "remove_ad". */
    private fun verify(token: String) {
        // The "GPA." prefix matches the order id that row() queries, so the two must keep the same
        // form; 1990000 micros is $1.99 times 1,000,000.
        val purchase = Purchase("remove_ad", Purchase.Type.INAPP, "$1.99", 1990000, "USD", "GPA.$token", token, 1000)
        OrderVerifier.getInstance().verifyPurchaseDefault(
            purchase.type.toString().lowercase(), purchase.skuId, purchase.price, purchase.priceMicros,
            purchase.currencyCode, purchase.orderId, purchase.purchaseToken, purchase.purchaseTime, null, null
        )
    }

    /** The order's stored row: verified flag, server code, purchase state (read apart from the store's own connection). */
    private fun row(token: String): List<Int>? =
        SQLiteDatabase.openDatabase(OrderDbHelper.getInstance(context).readableDatabase.path, null, SQLiteDatabase.OPEN_READONLY).use {
            // Gives null until the order has been written, which the waits read as not done yet.
            it.rawQuery("SELECT __ver_status, __state, __purchaseState FROM verorder_table WHERE __orderid = ?",
                arrayOf("GPA.$token")).use { c -> if (c.moveToFirst()) listOf(c.getInt(0), c.getInt(1), c.getInt(2)) else null }
        }

    /**
     * optString returns an empty string when a body has no purchaseToken, so such requests never
     * match a test's token.
     */
    private fun requests(token: String) = VerifyServer.requests.filter { it.body.optString("purchaseToken") == token }

    /** Runs the main thread's due work (the server's answers arrive there), moving its clock on by [advanceMs] each round. */
    private fun waitUntil(advanceMs: Long = 0, done: () -> Boolean) {
        // A 30-second wall-clock limit, checked each round, so a stuck verification fails the test
        // instead of hanging it.
        val end = System.currentTimeMillis() + 30000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            // With advanceMs 0 only tasks already due run; a larger value also brings forward
            // tasks delayed by up to that much.
            ShadowLooper.idleMainLooper(advanceMs, TimeUnit.MILLISECONDS)
        }
    }

    @Test
    fun answersAreRecordedPaidOrUnpaid() {
        // Only "paid" is marked, so both rows end verified with code 200 and differ only in
        // purchase state, 0 for paid and 1 for unpaid.
        VerifyServer.markPaid("paid")
        verify("paid")
        verify("unpaid")
        waitUntil { row("paid")?.get(0) == 1 && row("unpaid")?.get(0) == 1 }
        assertEquals(listOf(1, 200, 0), row("paid"))
        assertEquals(listOf(1, 200, 1), row("unpaid"))
    }

    @Test
    fun pendingAnswerIsPolledUntilItResolves() {
        VerifyServer.markPaid("pending")
        // Two pending answers come before the real one: verify gets 100, the first result request
        // 100 and the second 200, so the wait ends when 2 pending answers match 2 result requests.
        VerifyServer.answerPending("pending", 2)
        verify("pending")
        // every "pending" answer is followed by a result request, the last one resolving
        waitUntil(advanceMs = 3000) {
            row("pending")?.get(0) == 1 && requests("pending").run { count { it.code == 100 } == count { it.path.endsWith("/result") } }
        }
        assertEquals(2, requests("pending").count { it.code == 100 })
        assertTrue(requests("pending").any { it.path == "/iap/purchase/google/result" && it.code == 200 })
        assertEquals(listOf(1, 200, 0), row("pending"))
    }

    @Test
    fun failedPostIsStoredAndResentByPurchaseVerifier() {
        // Turned on first, because the wait below watches for the "[onFailure]" log line under the
        // verify helper's tag.
        GIAPConfig.setDebugAble(true)
        StubHttpsServer.stop()
        verify("offline")
        waitUntil { ShadowLog.getLogsForTag("SDK_Acme_VerifyHelper").any { it.msg.startsWith("[onFailure]") } }
        // The failed order is still stored, unverified, with code 0 and purchase state -1.
        assertEquals(listOf(0, 0, -1), row("offline"))

        // Marked paid before the restart, so the resent request is answered paid.
        VerifyServer.markPaid("offline")
        VerifyServer.start()
        waitUntil { row("offline")?.get(0) == 1 }
        assertEquals(listOf(1, 200, 0), row("offline"))
        // Every request for this order, the resend included, went to the same host.
        assertEquals(setOf("iap-server.example"), requests("offline").map { it.host }.toSet())
        assertEquals(Build.VERSION.RELEASE, requests("offline")[0].body.getString("osv"))
    }
}
