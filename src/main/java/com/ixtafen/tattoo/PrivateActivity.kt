/*
 * Displays the privacy policy: onCreate inflates the view binding and loads a bundled HTML page
 * from the app's assets into its WebView.
 */
package com.ixtafen.tattoo

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import databinding.ActivityPrivateBinding

class PrivateActivity : AppCompatActivity() {
    private lateinit var binding: ActivityPrivateBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPrivateBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.webView.loadUrl("file:///android_asset/html/privacypolicy.html")
    }
}
