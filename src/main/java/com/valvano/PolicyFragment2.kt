/*
 * Shows one of two bundled HTML pages, a privacy policy or a service agreement, in a WebView, with
 * two tabs to switch between them. newInstance stores the page type in the arguments, and onCreate
 * turns that type into isPolicy. onCreateView then configures the WebView, loads the matching page
 * and sets the tab highlight. A tab click updates isPolicy and both highlights before setWebview
 * reloads, so isPolicy alone decides which page is shown.
 */
package com.valvano

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.valvano.imms.databinding.FragmentPolicy2Binding
import com.valvano.matrix.MatrixActivity

class PolicyFragment2 : Fragment() {
    /**
     * Assigned in onCreateView; because it is lateinit, any access before then throws.
     */
    lateinit var bind: FragmentPolicy2Binding
    private var param1:Int = 0
    var isPolicy = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing bundle or key leaves the type at 0, which opens the policy page.
            param1 = it.getInt("type",0)
        }
        // type 0 is the privacy policy, 1 the service agreement, as PolicyActivity takes them
        isPolicy = param1 == 0
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        bind = FragmentPolicy2Binding.inflate(inflater)
        val view = bind.content
        initWebiew()
        // The WebView settings must be applied before this first load, which opens the page of
        // the given type.
        setWebview()
        view.movementMethod = ScrollingMovementMethod()
        // The back button assumes the host is MatrixActivity; under any other host this cast
        // throws.
        bind.back.setOnClickListener {
            (requireActivity() as MatrixActivity).closePolicyFragment()
        }
        // The tab highlight follows isPolicy, so the highlighted tab matches the page just loaded.
        bind.userGuide.isSelected = isPolicy
        bind.quickAcces.isSelected = !isPolicy
        bind.userGuide.setOnClickListener {
            if (!isPolicy) {
                isPolicy = true
                bind.userGuide.isSelected = true
                bind.quickAcces.isSelected = false
            }
            // Runs even when this tab was already selected, so tapping it again reloads the same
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
        fun newInstance(param1:Int) = PolicyFragment2().apply {
            arguments = Bundle().apply {
                putInt("type", param1)
            }
        }
    }
}
