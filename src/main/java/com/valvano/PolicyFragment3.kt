/*
 * Shows a bundled HTML policy or agreement page in a WebView, with two tabs to switch between
 * them. onCreate reads the type argument into param1, but only isPolicy chooses the page. isPolicy
 * starts false, so the first load in onCreateView opens the agreement page. A tab click sets
 * isPolicy and both tab highlights together, then setWebview reloads the matching asset.
 */
package com.valvano

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.valvano.imms.databinding.FragmentPolicy3Binding

class PolicyFragment3 : Fragment() {
    lateinit var bind: FragmentPolicy3Binding
    private var param1 = 0
    var isPolicy = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getInt("type",0)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        bind = FragmentPolicy3Binding.inflate(inflater)
        val text = bind.content
        initWebiew()
        // Even an empty listener makes the root clickable, so taps on empty areas are consumed
        // here and don't reach views behind the fragment.
        bind.root.setOnClickListener {

        }
        // Runs after initWebiew so the settings and WebViewClient are in place for this first
        // load.
        setWebview()
        text.movementMethod = ScrollingMovementMethod()
        text.setOnClickListener {

        }
        // Highlights the agreement tab because isPolicy is still false; userGuide is not set here.
        bind.quickAcces.isSelected = true
        bind.userGuide.setOnClickListener {
            if (!isPolicy) {
                isPolicy = true
                bind.userGuide.isSelected = true
                bind.quickAcces.isSelected = false
            }
            // Called even if the policy tab was already active, so a repeat tap reloads the same
            // page.
            setWebview()
        }
        bind.quickAcces.setOnClickListener {
            if (isPolicy) {
                isPolicy = false
                bind.userGuide.isSelected = false
                bind.quickAcces.isSelected = true
            }
            setWebview()
        }
        return bind.root
    }

    private fun initWebiew(){
        val webView = bind.web
        val settings = webView.settings
        settings.setSupportZoom(true)
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.javaScriptEnabled = true
        settings.allowFileAccess = true
        settings.allowContentAccess = true
        settings.domStorageEnabled = true
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        webView.webViewClient = WebViewClient()
    }

    private fun setWebview(){
        if (isPolicy){
            bind.web.loadUrl("file:///android_asset/policy.html")
        }
        else {
            bind.web.loadUrl("file:///android_asset/agreement.html")
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(param1:Int) = PolicyFragment3().apply {
            arguments = Bundle().apply {
                putInt("type", param1)
            }
        }
    }
}
