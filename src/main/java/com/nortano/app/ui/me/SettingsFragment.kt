/*
 * Builds the settings screen in code. onCreateView inflates a layout holding a back button and a
 * vertical content container and keeps them in binding. onViewCreated then applies window insets,
 * wires the back button and appends five sections in a fixed order. Each section method adds a
 * header TextView and a card LinearLayout to the content container, then fills the card through
 * addItem or addToggleItem, showing current values read from the PrefsStore preferences or the
 * image cache. Every builder dereferences binding with !!, so they may only run between
 * onCreateView and onDestroyView, and rebuildSections clears the container before repeating the
 * same order.
 */
package com.nortano.app.ui.me

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.navigation.fragment.findNavController
import androidx.viewbinding.ViewBindings
import base.BaseFragment
import bindings.PrivacyBinding
import coil.imageLoader
import com.nortano.app.data.local.PrefsStore
import com.sellania.movies.tv.R
import imaging.HandlerAdapter
import rows.FeedBinding
import app.history.SettingsActions
import app.history.SettingsDialogAction
import app.history.SettingsToggleListener
import app.history.SwitchChangeListener
import app.history.SwitchToggleListener
import toggles.ItemSavedBinding

class SettingsFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?): View {
        val view = inflater.inflate(R.layout.fragment_settings, container, false)
        // Tracks which required child was missing, for the error message below.
        var missingId = R.id.back
        val back = ViewBindings.findChildViewById<ImageButton>(view, R.id.back)
        if (back != null) {
            // missingId is moved forward before each lookup, so the exception below names the
            // first required child not found; with back present but content absent, it reports
            // content.
            missingId = R.id.content
            val content = ViewBindings.findChildViewById<LinearLayout>(view, R.id.content)
            if (content != null) {
                // The inflated root itself becomes the binding's root, so the layout's top element
                // must be a LinearLayout or this cast throws ClassCastException.
                val root = view as LinearLayout
                binding = PrivacyBinding(root, back, content)
                return root
            }
        }
        // Reached only when a required child is missing; getResourceName turns the numeric id into
        // its resource name for the message.
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    /**
     * Set in onCreateView and cleared in onDestroyView, so it is null outside the view lifecycle;
     * every method here that uses it asserts non-null and throws if called then.
     */
    var binding: PrivacyBinding? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The binding must already exist from onCreateView; the call order of the section builders
        // below fixes the on-screen order of headers and cards.
        val b = binding!!
        ViewCompat.setOnApplyWindowInsetsListener(b.root, HandlerAdapter(15))
        b.back.setOnClickListener { findNavController().navigateUp() }

        addPlaybackSection()
        addDownloadsSection()
        addStorageSection()
        addPrivacySection()
        addAboutSection()
    }

    fun addPlaybackSection() {
        val prefs = PrefsStore.get(requireContext())
        addSectionHeader(R.string.settings_playback)
        val card = createCardLayout()

        // Subtitles
        addToggleItem(
            card,
            R.drawable.ic_player_language,
            R.string.settings_subtitles,
            prefs.preferences.getBoolean("subtitles_enabled", true),
            SettingsToggleListener(prefs, 0)
        ) { row -> SwitchToggleListener(row, 1) }

        // Preferred quality
        val qRow = addItem(card, R.drawable.ic_player_fit, R.string.settings_quality, SettingsDialogAction(prefs, this))
        val q = prefs.preferredQuality()
        // A stored quality of 0 shows the localized automatic label; any other number gets a P
        // suffix, so 720 is shown as 720P.
        qRow.value.text = if (q == 0) getString(R.string.quality_auto) else "${q}P"
        // addItem always hides the value view, so each caller that shows a value sets its text and
        // then makes it visible.
        qRow.value.isVisible = true
    }

    fun addDownloadsSection() {
        val prefs = PrefsStore.get(requireContext())
        addSectionHeader(R.string.settings_downloads)
        val card = createCardLayout()
        val preferences = prefs.preferences

        // Wifi Only
        addToggleItem(
            card,
            R.drawable.ic_wifi,
            R.string.settings_wifi_only,
            preferences.getBoolean("wifi_only_downloads", false),
            SettingsToggleListener(prefs, 1)
        ) { row -> SwitchToggleListener(row, 2) }

        // Concurrent downloads limit
        val maxConcRow = addItem(
            card,
            R.drawable.ic_download_circle,
            R.string.settings_concurrent,
            SettingsDialogAction(this, prefs)
        )
        // The stored count, defaulting to 2 when the key is absent, is clamped to 1..3 before it is
        // shown as plain digits.
        val maxConc = preferences.getInt("max_concurrent_downloads", 2).coerceIn(1, 3)
        maxConcRow.value.text = maxConc.toString()
        maxConcRow.value.isVisible = true
    }

    fun addPrivacySection() {
        val prefs = PrefsStore.get(requireContext())
        addSectionHeader(R.string.settings_privacy_section)
        val card = createCardLayout()
        val preferences = prefs.preferences

        // Crash Reports
        addToggleItem(
            card,
            R.drawable.ic_privacy,
            R.string.settings_crash_reports,
            preferences.getBoolean("crash_reports_enabled", true),
            SettingsToggleListener(prefs, 2)
        ) { row -> SwitchToggleListener(row, 3) }

        // Usage Analytics
        addToggleItem(
            card,
            R.drawable.ic_privacy,
            R.string.settings_usage_analytics,
            preferences.getBoolean("usage_analytics_enabled", true),
            SwitchChangeListener(this, 0)
        ) { row -> SwitchToggleListener(row, 0) }

        // Privacy
        addItem(card, R.drawable.ic_privacy, R.string.settings_privacy, SettingsActions(this, 0))
    }

    fun addStorageSection() {
        addSectionHeader(R.string.settings_storage)
        val card = createCardLayout()

        // 1. Clear cache
        val clearCacheRow = addItem(card, R.drawable.ic_trash, R.string.settings_clear_cache, SettingsActions(this, 2))
        // The size of Coil's disk cache (initialized on first read), or 0 when there is none.
        val cacheSize = requireContext().imageLoader.diskCache?.size ?: 0L
        // At least 1,048,576 bytes are shown as whole megabytes, smaller sizes as whole kilobytes:
        // 5,500,000 bytes gives 5MB, 300,000 gives 293KB, and an absent cache gives 0KB.
        clearCacheRow.value.text = if (cacheSize >= 1024 * 1024) {
            String.format("%.0fMB", cacheSize / (1024.0 * 1024.0))
        } else {
            String.format("%.0fKB", cacheSize / 1024.0)
        }
        clearCacheRow.value.isVisible = true

        // 2. Clear history
        addItem(card, R.drawable.ic_me_history, R.string.history_clear, SettingsActions(this, 3))
    }

    fun addAboutSection() {
        addSectionHeader(R.string.settings_about)
        val card = createCardLayout()

        // 1. Check for Updates
        addItem(card, R.drawable.ic_update, R.string.settings_check_updates, SettingsActions(this, 1))

        // 2. App Version
        val versionRow = addItem(card, R.drawable.ic_me_setting, R.string.settings_version) {}
        // The version text is a literal in this method. The row is then made non-clickable and
        // non-focusable and its chevron hidden; because this comes after addItem set a click
        // listener, taps on the row no longer reach that action.
        versionRow.value.text = "1.2.23"
        versionRow.value.isVisible = true
        versionRow.root.isClickable = false
        versionRow.root.isFocusable = false
        versionRow.root.findViewById<View>(R.id.chevron)?.isGone = true
    }

    fun createCardLayout(): LinearLayout {
        // Each call appends a new card to the content container, so the header added just before
        // it sits directly above it.
        val card = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_me_card)
        }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, giving a full-width card as tall as its
        // rows.
        binding!!.content.addView(card, LinearLayout.LayoutParams(-1, -2))
        return card
    }

    fun addSectionHeader(titleRes: Int) {
        val tv = TextView(requireContext()).apply {
            setText(titleRes)
            setTextColor(ContextCompat.getColor(requireContext(), R.color.text_secondary))
            textSize = 13f
            setIncludeFontPadding(false)
            typeface = ResourcesCompat.getFont(requireContext(), R.font.mulish_semi_bold)
            // Padding is 4dp start, 18dp top, 0 end and 8dp bottom, converted through the
            // truncating dpToPx.
            setPadding(dpToPx(4), dpToPx(18), 0, dpToPx(8))
        }
        binding!!.content.addView(tv)
    }

    /** Clears the content and builds all sections again. */
    fun rebuildSections() {
        // Removing all views first keeps a rebuild from appending a second copy of every section
        // below the first.
        binding!!.content.removeAllViews()
        addPlaybackSection()
        addDownloadsSection()
        addStorageSection()
        addPrivacySection()
        addAboutSection()
    }

    /**
     * The switch receives initialState before its change listener is attached, so setting the
     * initial value does not fire onStateChanged. The row click listener comes from a factory that
     * receives the inflated binding, letting it reach this row's own views. No divider is added
     * here, unlike addItem.
     */
    private fun addToggleItem(
        card: LinearLayout,
        iconRes: Int,
        titleRes: Int,
        initialState: Boolean,
        onStateChanged: CompoundButton.OnCheckedChangeListener,
        rowClickListener: (ItemSavedBinding) -> View.OnClickListener
    ) {
        val itemBinding = ItemSavedBinding.inflate(layoutInflater, card).also { itemBinding ->
            itemBinding.icon.setImageResource(iconRes)
            itemBinding.label.setText(titleRes)
            itemBinding.toggle.isChecked = initialState
            itemBinding.toggle.setOnCheckedChangeListener(onStateChanged)
            itemBinding.root.setOnClickListener(rowClickListener(itemBinding))
        }
        card.addView(itemBinding.root)
    }

    fun addItem(card: LinearLayout, iconRes: Int, titleRes: Int, onClick: () -> Any?): FeedBinding {
        // A divider is added only when the card already has a child, so dividers sit between rows
        // and never above the first; toggle rows count as children too.
        if (card.childCount > 0) {
            val divider = View(requireContext()).apply {
                setBackgroundResource(R.color.divider)
            }
            // The divider is one density unit tall, truncated and at least 1px: density 2.75 gives
            // 2px, density 0.75 gives 0, raised to 1px.
            val params = LinearLayout.LayoutParams(-1, resources.displayMetrics.density.toInt().coerceAtLeast(1)).apply {
                marginStart = dpToPx(24)
                marginEnd = dpToPx(24)
            }
            card.addView(divider, params)
        }
        val itemBinding = FeedBinding.inflate(layoutInflater, card).also { itemBinding ->
            itemBinding.icon.setImageResource(iconRes)
            itemBinding.title.setText(titleRes)
            itemBinding.value.isGone = true
            itemBinding.caption.isGone = true
            // Value and caption start hidden and a row click runs the given action.
            itemBinding.root.setOnClickListener { onClick() }
        }
        card.addView(itemBinding.root)
        return itemBinding
    }

    fun showToast(messageRes: Int) {
        // requireContext throws if the fragment is not attached, so this is only usable while it
        // is.
        Toast.makeText(requireContext(), messageRes, Toast.LENGTH_SHORT).show()
    }

    /**
     * Truncates toward zero: 4dp at density 2.75 is 11px, while 1dp at density 0.75 is 0px.
     */
    fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    override fun onDestroyView() {
        // The binding is cleared before the superclass call; any section builder run after this
        // throws on binding!!.
        binding = null
        super.onDestroyView()
    }
}
