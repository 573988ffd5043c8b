/*
 * Shows the about screen inside the banner-hosting base activity. A tap on the feedback view opens
 * the SDK feedback screen, and every other click goes to the base class.
 */
package com.ixtafen.tattoo

import android.os.Bundle
import android.view.View
import app.menu.BannerActivity
import app.menu.IdResources
import app.menu.LayoutIds
import com.ixtafen.sdkx.sdkX

class AboutActivity : BannerActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activityAbout)
    }

    override fun onClick(view: View) {
        if (view.id == IdResources.feedback) {
            sdkX.showFeedback()
        } else super.onClick(view)
    }
}
