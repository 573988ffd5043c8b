/*
 * Builds the app's menu screen and sends taps on its seven buttons to purchase, store, about,
 * feedback, tutorial and legal screens. onCreateView inflates the layout and gives every button
 * the same listener, which forwards to the companion's handleClick. It also hides the pay button
 * when isPurchased reports true. The consume button opens a store intent. When the debug system
 * property "debug.ixtafen.consume_owned" is "1", it instead consumes the first owned purchase on a
 * background thread and shows the result in a toast.
 */
package app.menu

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.menu.AppRateHelper.buildStoreIntent
import app.menu.AppRateHelper.getSystemProperty
import app.menu.AppRateHelper.isPurchased
import app.menu.AppRateHelper.logInfo
import app.menu.AppRateHelper.showPayDialog
import com.ixtafen.sdkx.sdkX
import com.ixtafen.tattoo.AboutActivity
import com.ixtafen.tattoo.MainActivity
import com.ixtafen.tattoo.R
import com.ixtafen.tattoo.TutorialActivity

class MenuFragment : Fragment() {
  companion object {
    /**
     * Dispatches on the view id. An id that is not listed here does nothing.
     */
    private fun handleClick(fragment: MenuFragment, view: View) {
      when (view.id) {
        R.id.pay_button -> {
          val activity = fragment.requireActivity()
          showPayDialog(activity)
        }
        R.id.consume_button -> {
          if (getSystemProperty("debug.ixtafen.consume_owned") == "1") {
            // This runs on a new thread, so consumeFirstPurchase must switch back to the UI thread
            // to show its toast.
            Thread { fragment.consumeFirstPurchase() }.start()
          } else {
            val activity = fragment.requireActivity()
            fragment.startActivity(buildStoreIntent(activity))
          }
        }
        R.id.about_button -> {
          fragment.startActivity(Intent(fragment.activity, AboutActivity::class.java))
        }
        R.id.feedback_button -> {
          sdkX.showFeedback()
        }
        R.id.tutorial_button -> {
          fragment.startActivity(Intent(fragment.activity, TutorialActivity::class.java))
        }
        R.id.terms_button -> {
          // The fragment's context is cast to Activity, so the fragment must still be attached
          // when this is tapped.
          sdkX.showTerms(fragment.context as Activity)
        }
        R.id.privacy_button -> {
          sdkX.showPrivatePolicy(fragment.context as Activity)
        }
      }
    }
  }

  /**
   * The host activity must be MainActivity, because its billing manager is used. Only the first
   * purchase returned is consumed, and an empty list only produces the "has no purchases" message.
   */
  private fun consumeFirstPurchase() {
    val manager = (requireActivity() as MainActivity).billing
    val purchasedList = manager.queryPurchases()
    logInfo("purchase count " + purchasedList.size)
    val message: String
    if (purchasedList.isNotEmpty()) {
      val consumeResult = manager.consumePurchase(purchasedList[0])
      logInfo("consume result $consumeResult")
      message = "consume ok:$consumeResult"
    } else {
      logInfo("has no purchases")
      message = "has no purchases"
    }
    // Toasts must be shown on the UI thread. requireActivity throws if the fragment detached while
    // the background work was running.
    requireActivity().runOnUiThread { Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show() }
  }

  override fun onCreateView(
    inflater: LayoutInflater, group: ViewGroup?, savedInstanceState: Bundle?
  ): View {
    val view = inflater.inflate(R.layout.fragment_menu, group, false)
    // Each of these ids must exist in fragment_menu, because the listener is set without a null
    // check.
    listOf(
      R.id.pay_button, R.id.consume_button, R.id.about_button, R.id.feedback_button,
      R.id.tutorial_button, R.id.terms_button, R.id.privacy_button
    ).forEach { id ->
      view.findViewById<View>(id).setOnClickListener { v: View -> handleClick(this, v) }
    }
    view.findViewById<Toolbar>(R.id.toolbar).setTitle(R.string.app_name)

    // 设置支付按钮的可见性，除非支付成功，其他情况下显示
    view.findViewById<View>(R.id.pay_button).visibility = if (isPurchased()) View.GONE else View.VISIBLE
    return view
  }
}
