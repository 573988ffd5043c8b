/*
 * Holds a splash screen until the consent and ads state allow the main screen to open. If consent
 * is not ready at creation, a non-exported receiver waits for "APPLOVIN_INITIALIZED". The receiver
 * marks the CMP as shown, saves that flag and may start MainActivity itself. Separately, a single
 * check one second later sets the ads flag and starts MainActivity if the state is ready. Both
 * paths set mainStarted, which lets onStop finish the splash once the main screen covers it.
 */
package com.ixtafen.tattoo

import app.menu.BannerActivity
import app.menu.ConsentManager
import app.menu.LayoutIds
import app.menu.PrefsStore
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import androidx.core.content.ContextCompat

class SplashActivity : BannerActivity() {
	private var mainStarted = false
	private var initReceiver: InitReceiver? = null

	override fun isBannerEnabled() = false

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(LayoutIds.splash)

		// The default false applies on first run, before the receiver has ever saved the flag.
		ConsentManager.setCmpShown(PrefsStore.getFlag(this, "cmp", "isFirstShowCmp", false))

		if (!ConsentManager.isConsentReady()) {
			val receiver = InitReceiver()
			initReceiver = receiver
			val filter = IntentFilter().apply { addAction("APPLOVIN_INITIALIZED") }
			// From API 34, runtime receivers need an explicit export flag. The platform overload
			// is used there, and ContextCompat handles older versions.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
				registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
			} else {
				ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
			}
			receiver.setActivity(this)
		}

		// The check runs only once, so if the state is not ready at that moment, only the receiver
		// can still start the main screen.
		Handler().postDelayed({ launchMainIfReady() }, 1000)
	}

	override fun onDestroy() {
		super.onDestroy()
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so the failure is logged instead of crashing the teardown.
		try {
			initReceiver?.let { unregisterReceiver(it) }
		} catch (e: IllegalArgumentException) { e.printStackTrace()
		} catch (e: Exception) { e.printStackTrace() }
	}

	override fun onStop() {
		super.onStop()
		// The splash is finished only after the main screen has started. Stopping it earlier, for
		// example by pressing home, leaves it in place.
		if (mainStarted) finish()
	}

	private fun launchMainIfReady() {
		ConsentManager.setAdsAllowedFlag(true)
		// The receiver may have started the main screen already.
		if (!mainStarted && ConsentManager.isConsentReady() && ConsentManager.isAdsAllowed()) {
			mainStarted = true
			startActivity(Intent(applicationContext, MainActivity::class.java))
		}
	}

	private inner class InitReceiver : BroadcastReceiver() {
		private var activity: Activity? = null
		fun setActivity(activity: Activity) { this.activity = activity }
		override fun onReceive(context: Context?, intent: Intent?) {
			ConsentManager.setCmpShown(true)
			activity?.let {
				PrefsStore.setFlag(it, "cmp", "isFirstShowCmp", true)
				if (ConsentManager.isConsentReady() && ConsentManager.isAdsAllowed()) {
					// As an inner class, the receiver writes the outer activity's flag, so onStop
					// finishes the splash and the delayed check skips its own start.
					mainStarted = true
					it.startActivity(Intent(it, MainActivity::class.java))
				}
			}
		}
	}
}
