/*
 * Holds one replaceable AdListener and forwards every callback to it. A listener can be handed to
 * an ad once while setDelegate swaps the receiver later. While no delegate is set, events are
 * silently dropped.
 */
package app.ads

import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdListener

class DelegatingAdListener : AdListener {
    private var delegate: AdListener? = null

    /**
     * Passing null detaches the current receiver; events that arrive afterwards are discarded, not
     * queued.
     */
    fun setDelegate(delegate: AdListener?) {
        this.delegate = delegate
    }

    override fun onAdClicked(ad: Ad) {
        delegate?.onAdClicked(ad)
    }

    override fun onAdClosed(ad: Ad) {
        delegate?.onAdClosed(ad)
    }

    override fun onAdFailedToLoad(ad: Ad, exception: Exception) {
        delegate?.onAdFailedToLoad(ad, exception)
    }

    override fun onAdFailedToShow(ad: Ad, exception: Exception) {
        delegate?.onAdFailedToShow(ad, exception)
    }

    override fun onAdLoaded(ad: Ad) {
        delegate?.onAdLoaded(ad)
    }

    override fun onAdRequest(ad: Ad) {
        delegate?.onAdRequest(ad)
    }

    override fun onAdRevenue(ad: Ad) {
        delegate?.onAdRevenue(ad)
    }

    override fun onAdRewarded(ad: Ad) {
        delegate?.onAdRewarded(ad)
    }

    override fun onAdShown(ad: Ad) {
        delegate?.onAdShown(ad)
    }

}
