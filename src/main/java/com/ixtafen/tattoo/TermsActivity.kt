/*
 * Displays the terms of service from an HTML file bundled in the app's assets, loaded into a
 * WebView.
 */
package com.ixtafen.tattoo

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import databinding.ActivityTermsBinding

class TermsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityTermsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTermsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.webView.loadUrl("file:///android_asset/html/termsofservice.html")
    }
}
