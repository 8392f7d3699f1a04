/*
 * Builds the rewards screen by inflating fragment_rewards and collecting its eight required child
 * views into an AttachmentRowViewBinding. It then hands the created view, and later the fragment
 * itself, to Bridge. The binding and pendingRequests live only while the view exists, and B drops
 * both. Actions that depend on the reward guide go through guardWithRewardGuide: it runs them at
 * once when the ad_guide preference earned is set, and otherwise asks first with a dialog.
 */
package com.nortano.app.ui.rewards

import app.dispatch.e_2
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.NestedScrollView
import com.sellania.mobile.Bridge
import com.sellania.movies.tv.R
import databinding.AttachmentRowViewBinding
import h.f_2
import app.downloads2.DialogActionListener
import p2.z_2

class RewardsFragment : z_2() {
    val pendingRequests = mutableListOf<Any?>()
    /**
     * Null before z succeeds and again after B runs, so code reading it must handle null outside
     * that span.
     */
    var binding: AttachmentRowViewBinding? = null

    override fun z(inflater: LayoutInflater, group: ViewGroup?): View {
        // attachToRoot is false, so inflate returns the layout's own root rather than group, and
        // that root is later cast and returned.
        val view = inflater.inflate(R.layout.fragment_rewards, group, false)
        // Id reported when a required child view is missing
        var missingId = R.id.balance
        // Each lookup runs only if the previous one found its view, and missingId is advanced just
        // before it, so the exception names the first absent id; e.g. if balance and claim exist
        // but dayStrip does not, the message names dayStrip.
        val balance = e_2.y<TextView>(view, R.id.balance)
        if (balance != null) {
            missingId = R.id.claim
            val claim = e_2.y<TextView>(view, R.id.claim)
            if (claim != null) {
                missingId = R.id.dayStrip
                val dayStrip = e_2.y<LinearLayout>(view, R.id.dayStrip)
                if (dayStrip != null) {
                    missingId = R.id.doubleReward
                    val doubleReward = e_2.y<TextView>(view, R.id.doubleReward)
                    if (doubleReward != null) {
                        missingId = R.id.shields
                        val shields = e_2.y<TextView>(view, R.id.shields)
                        if (shields != null) {
                            missingId = R.id.streakDays
                            val streakDays = e_2.y<TextView>(view, R.id.streakDays)
                            if (streakDays != null) {
                                missingId = R.id.tier
                                val tier = e_2.y<TextView>(view, R.id.tier)
                                if (tier != null) {
                                    missingId = R.id.watchAd
                                    val watchAd = e_2.y<LinearLayout>(view, R.id.watchAd)
                                    if (watchAd != null) {
                                        // The layout root must be a NestedScrollView; any other
                                        // root type fails here with a ClassCastException instead
                                        // of the missing-view message.
                                        val root = view as NestedScrollView
                                        val b = AttachmentRowViewBinding()
                                        b.root = root
                                        b.balance = balance
                                        b.claim = claim
                                        b.dayStrip = dayStrip
                                        b.doubleReward = doubleReward
                                        b.shields = shields
                                        b.streakDays = streakDays
                                        b.tier = tier
                                        b.watchAd = watchAd
                                        // binding is assigned only after every field is filled, so
                                        // readers never see it half-set.
                                        binding = b
                                        return root
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when some lookup returned null; getResourceName turns missingId into its
        // full resource name for the message.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun L(view: View, bundle: Bundle?) {
        Bridge.rewards(view)
    }

    override fun H() {
        // Flags the base lifecycle call as made
        w0 = true
        Bridge.rewardsResume(this)
    }

    override fun B() {
        // Both are reset so no view reference or queued request outlives the view; a later z call
        // builds a fresh binding.
        pendingRequests.clear()
        binding = null
        // Flags the base lifecycle call as made
        w0 = true
    }

    fun showToast(msg: String) {
        Toast.makeText(R(), msg, Toast.LENGTH_SHORT).show()
    }

    fun guardWithRewardGuide(onReady: () -> Unit) {
        val prefs = R().getSharedPreferences("ad_guide", Context.MODE_PRIVATE)
        // The lookup defaults to false, so a device that has never stored the flag always sees the
        // dialog before onReady runs.
        if (prefs.getBoolean("earned", false)) {
            onReady.invoke()
            return
        }
        val builder = f_2(R())
        builder.a(R.string.rewards_guide_title)
        val params = builder.a
        params.f = params.a.getText(R.string.rewards_guide_body)
        // Only the positive button leads to onReady, wrapped in DialogActionListener; the cancel
        // button is given no listener, so it never calls onReady.
        builder.setPositiveButton(R.string.rewards_guide_watch, DialogActionListener(onReady, 4))
            .setNegativeButton(R.string.action_cancel, null).b()
    }
}
