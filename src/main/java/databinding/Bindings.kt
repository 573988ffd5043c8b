/*
 * Wraps each activity layout in a holder that inflates it and looks up its views once, at
 * construction, so screens read views through fields instead of searching the tree themselves.
 * Each holder's constructor is private, so its companion inflate is the only way to build one; the
 * caller then hands root to setContentView.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ixtafen.tattoo.R

// View bindings for the activity layouts: each inflates its layout and holds the views by id.

class ActivityMainBinding private constructor(val root: View) {
    val bottomNavigation: BottomNavigationView = root.findViewById(R.id.bottom_navigation)

    companion object {
        // Inflated with no parent and attachToRoot false, so the root comes back detached and its
        // own layout_width and layout_height from the XML are not read.
        fun inflate(inflater: LayoutInflater) = ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}

class ActivityPrivateBinding private constructor(val root: View) {
    /**
     * Both web-view screens look up the same id, web_view, each in its own layout.
     */
    val webView: WebView = root.findViewById(R.id.web_view)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityPrivateBinding(inflater.inflate(R.layout.activity_private, null, false))
    }
}

class ActivityTermsBinding private constructor(val root: View) {
    val webView: WebView = root.findViewById(R.id.web_view)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityTermsBinding(inflater.inflate(R.layout.activity_terms, null, false))
    }
}

class ShareBinding private constructor(val root: View) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val image: SimpleDraweeView = root.findViewById(R.id.image)

    companion object {
        fun inflate(inflater: LayoutInflater) = ShareBinding(inflater.inflate(R.layout.share, null, false))
    }
}

class ActivityTattooDetailBinding private constructor(val root: View) {
    val image: SimpleDraweeView = root.findViewById(R.id.image)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityTattooDetailBinding(inflater.inflate(R.layout.activity_tattoo_detail, null, false))
    }
}
