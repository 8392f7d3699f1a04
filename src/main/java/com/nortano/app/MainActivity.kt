/*
 * Hosts the nav graph and keeps the bottom bar and the current destination in step in both
 * directions. Bar taps navigate through navigateTo, and any arrival at a tab destination updates
 * the bar. Launch and new intents go through AppLinks first. Lifecycle and key events are shared
 * with com.sellania.mobile helpers, and a download collector runs for the activity's lifetime.
 */
package com.nortano.app

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.fragment.NavHostFragment
import app.dispatch.DispatchTask
import app.support.CallbackDispatcher
import app.ui.updates.UpdateCollector
import com.nortano.app.data.local.DownloadEngine
import com.sellania.mobile.AppLinks
import com.sellania.mobile.Bridge
import com.sellania.mobile.OfficialBuild
import com.sellania.mobile.SplashIntro
import com.sellania.mobile.TvEdition
import com.sellania.movies.tv.R
import databinding.ActivityMainBinding
import kotlinx.coroutines.launch

/** Host of the nav graph and the bottom tab bar; `extra_tab=downloads` opens the downloads tab. */
class MainActivity : AppCompatActivity() {
    lateinit var binding: ActivityMainBinding
    /** The NavController; com.sellania.mobile reaches it by reflection as field "Y". */
    lateinit var Y: NavController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When this returns true, onCreate ends before binding and Y are assigned.
        if (OfficialBuild.redirectIfModified(this)) return
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        Y = (supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment).navController
        binding.content.onTabSelected = CallbackDispatcher(this, 9)
        // Other destinations leave the last tab highlighted.
        Y.addOnDestinationChangedListener { _, dest, _ -> if (dest.id in itemSet) binding.content.selectedId = dest.id }
        lifecycleScope.launch { DownloadEngine.downloads.collect(UpdateCollector(this@MainActivity, 0)) }
        SplashIntro.show(this, savedInstanceState)
        // Skipped on recreation so the launch intent is not handled a second time.
        if (savedInstanceState == null) handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored first so later getIntent calls see the newest intent.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent) {
        AppLinks.handle(this, intent)
        if (intent.getStringExtra("extra_tab") == "downloads") {
            // Removed so this intent no longer asks for the downloads tab if it is read again.
            intent.removeExtra("extra_tab")
            binding.root.post(DispatchTask(this, 16))
        }
    }

    override fun onResume() {
        super.onResume()
        Bridge.resume(this)
    }

    override fun onPause() {
        Bridge.pause(this)
        super.onPause()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        TvEdition.mainKey(this, event) || super.dispatchKeyEvent(event)

    /** Tab switch from the bottom bar (CallbackDispatcher 9). */
    fun selectTab(id: Int) = navigateTo(id)

    /** Shows the tab destination [id]; "h" is the name com.sellania.mobile calls by reflection. */
    @JvmName("h")
    fun navigateTo(id: Int) {
        binding.content.selectedId = id
        // If the tab is already shown, only the bar changes. Otherwise single-top avoids a
        // duplicate copy, and popping up to home (not inclusive) leaves home under the new tab.
        if (Y.currentDestination?.id == id) return
        Y.navigate(id, null, NavOptions.Builder().setLaunchSingleTop(true).setPopUpTo(R.id.home, false).build())
    }

    companion object {
        /** Destinations that are bottom-bar tabs. */
        @JvmField
        val itemSet = setOf(R.id.home, R.id.rewards, R.id.downloads, R.id.me)
    }
}
