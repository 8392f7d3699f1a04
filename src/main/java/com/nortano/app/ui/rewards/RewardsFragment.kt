/*
 * Builds the rewards screen by inflating fragment_rewards and collecting its eight required child
 * views into an AttachmentRowViewBinding, and the seven day cells of dayStrip into pendingRequests.
 * It then hands the created view, and later the fragment itself, to Bridge. The binding and
 * pendingRequests live only while the view exists, and onDestroyView drops both. Actions that depend on the reward guide go through guardWithRewardGuide: it runs them at
 * once when the ad_guide preference earned is set, and otherwise asks first with a dialog.
 */
package com.nortano.app.ui.rewards

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import app.ui.updates.UpdateCollector
import com.nortano.app.data.local.CoinRewards
import kotlinx.coroutines.launch
import androidx.viewbinding.ViewBindings
import base.BaseFragment
import com.sellania.mobile.Bridge
import com.sellania.movies.tv.R
import databinding.AttachmentRowViewBinding
import app.downloads2.DialogActionListener

class RewardsFragment : BaseFragment() {
    val pendingRequests = mutableListOf<Any?>()
    /**
     * Null before onCreateView succeeds and again after onDestroyView runs, so code reading it must
     * handle null outside that span. Its field is named Q0, the name Bridge.rewardsResume reads.
     */
    @JvmField var Q0: AttachmentRowViewBinding? = null
    var binding: AttachmentRowViewBinding? get() = Q0; set(v) { Q0 = v }

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?): View {
        // attachToRoot is false, so inflate returns the layout's own root rather than group, and
        // that root is later cast and returned.
        val view = inflater.inflate(R.layout.fragment_rewards, group, false)
        // Id reported when a required child view is missing
        var missingId = R.id.balance
        // Each lookup runs only if the previous one found its view, and missingId is advanced just
        // before it, so the exception names the first absent id; e.g. if balance and claim exist
        // but dayStrip does not, the message names dayStrip.
        val balance = ViewBindings.findChildViewById<TextView>(view, R.id.balance)
        if (balance != null) {
            missingId = R.id.claim
            val claim = ViewBindings.findChildViewById<TextView>(view, R.id.claim)
            if (claim != null) {
                missingId = R.id.dayStrip
                val dayStrip = ViewBindings.findChildViewById<LinearLayout>(view, R.id.dayStrip)
                if (dayStrip != null) {
                    missingId = R.id.doubleReward
                    val doubleReward = ViewBindings.findChildViewById<TextView>(view, R.id.doubleReward)
                    if (doubleReward != null) {
                        missingId = R.id.shields
                        val shields = ViewBindings.findChildViewById<TextView>(view, R.id.shields)
                        if (shields != null) {
                            missingId = R.id.streakDays
                            val streakDays = ViewBindings.findChildViewById<TextView>(view, R.id.streakDays)
                            if (streakDays != null) {
                                missingId = R.id.tier
                                val tier = ViewBindings.findChildViewById<TextView>(view, R.id.tier)
                                if (tier != null) {
                                    missingId = R.id.watchAd
                                    val watchAd = ViewBindings.findChildViewById<LinearLayout>(view, R.id.watchAd)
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
                                        for (i in 0 until dayStrip.childCount) pendingRequests.add(dayStrip.getChildAt(i))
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

    override fun onViewCreated(view: View, bundle: Bundle?) {
        viewLifecycleOwner.lifecycleScope.launch { CoinRewards.stateFlow.collect(UpdateCollector(this@RewardsFragment, 7)) }
        Bridge.rewards(view)
    }

    override fun onResume() {
        super.onResume()
        Bridge.rewardsResume(this)
    }

    override fun onDestroyView() {
        // Both are reset so no view reference or queued request outlives the view; a later onCreateView call
        // builds a fresh binding.
        pendingRequests.clear()
        binding = null
        super.onDestroyView()
    }

    fun showToast(msg: String) {
        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
    }

    fun guardWithRewardGuide(onReady: () -> Unit) {
        val prefs = requireContext().getSharedPreferences("ad_guide", Context.MODE_PRIVATE)
        // The lookup defaults to false, so a device that has never stored the flag always sees the
        // dialog before onReady runs.
        if (prefs.getBoolean("earned", false)) {
            onReady.invoke()
            return
        }
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(R.string.rewards_guide_title)
        builder.setMessage(R.string.rewards_guide_body)
        // Only the positive button leads to onReady, wrapped in DialogActionListener; the cancel
        // button is given no listener, so it never calls onReady.
        builder.setPositiveButton(R.string.rewards_guide_watch, DialogActionListener(onReady, 4))
            .setNegativeButton(R.string.action_cancel, null).show()
    }
}
