// Stand-in for Amazon Publisher Services' bid request: bids on a background thread; fails before registration or without sizes.
package com.amazon.device.ads;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DTBAdRequest {
    private final List<DTBAdSize> sizes = new ArrayList<>();

    public void setSizes(DTBAdSize... sizes) {
        this.sizes.clear();
        this.sizes.addAll(Arrays.asList(sizes));
    }

    public void loadAd(DTBAdCallback callback) {
        List<DTBAdSize> bid = new ArrayList<>(sizes);
        // Here every bid with registration and a size succeeds and echoes the sizes, with no
        // network; real bids can fail for other reasons.
        new Thread(() -> {
            if (!AdRegistration.isInitialized()) {
                callback.onFailure(new AdError("AdRegistration is not initialized"));
            } else if (bid.isEmpty()) {
                callback.onFailure(new AdError("No ad size set"));
            } else {
                callback.onSuccess(new DTBAdResponse(bid));
            }
        }, "DTBAdRequest").start();
    }
}
