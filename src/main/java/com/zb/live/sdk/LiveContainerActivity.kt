/*
 * Hosts a single LiveContainerFragment built from string extras and routes system back to it.
 * Theme, page and navigation mode arrive as enum names and are decoded once, on first creation.
 * Back is offered to the fragment first; the activity finishes only when the fragment declines it
 * or is missing.
 */
package com.zb.live.sdk

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.FragmentActivity
import app.bridge.NavigationMode
import app.live.container.ContainerPage

/**
 * The full-screen container LiveSDK.open starts: hosts LiveContainerFragment from the intent's
 * extras and finishes when the container closes.
 */
open class LiveContainerActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            // Each of these lets turns an absent or unknown enum name into null instead of
            // throwing; theme may stay null, while page and navigation fall back to HOME and
            // HEADER_ENTRIES.
            val theme = intent.getStringExtra("extra_theme")?.let { runCatching { LiveTheme.valueOf(it) }.getOrNull() }
            val page = intent.getStringExtra("extra_page")?.let { runCatching { ContainerPage.valueOf(it) }.getOrNull() }
            val navigation = intent.getStringExtra("extra_navigation_mode")
                ?.let { runCatching { NavigationMode.valueOf(it) }.getOrNull() }
            val fragment = LiveContainerFragment.create(
                theme,
                true,
                page ?: ContainerPage.HOME,
                navigation ?: NavigationMode.HEADER_ENTRIES,
            )
            // Added only without saved state, since after recreation the fragment manager restores
            // the fragment itself; commitNow makes it findable by container id at once.
            supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val fragment = supportFragmentManager.findFragmentById(android.R.id.content) as? LiveContainerFragment
                // Back finishes the activity when no container fragment is found or its
                // dispatchBack returns false.
                if (fragment == null || !fragment.dispatchBack()) finish()
            }
        })
    }

    /** FLAG_SECURE on this window, as the container's screen-capture policy asks. */
    fun setScreenCaptureProtected(protected: Boolean) {
        if (protected) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}

/** The container for LiveTheme.LIGHT (light window theme). */
class LiveContainerLightActivity : LiveContainerActivity()
