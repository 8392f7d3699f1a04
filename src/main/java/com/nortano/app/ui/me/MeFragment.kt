/*
 * Builds the account screen: onCreateView inflates the layout and binds its required children into
 * a MeBinding, onViewCreated wires click listeners, the horizontal history rail and the settings
 * and My List menu rows, and onResume refreshes every value that can change while the screen is
 * away. Because onResume runs after onViewCreated, its account, history, My List count and
 * premium-card texts replace the defaults set earlier. The binding lives only between onCreateView
 * and onDestroyView, while the history adapter is a field that outlives view rebuilds. addMenuRow
 * in the companion appends rows, with dividers between them, to a LinearLayout group.
 */
package com.nortano.app.ui.me

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import base.BaseFragment
import bindings.MeBinding
import com.google.firebase.auth.FirebaseAuth
import com.nortano.app.data.local.CoinRewards
import com.nortano.app.data.local.LocalListStore
import com.sellania.mobile.Bridge
import com.sellania.movies.tv.R
import app.support.CallbackDispatcher
import rows.FeedBinding
import app.history.MeClickListener
import app.history.MeHistoryAdapter
import app.history.MeNavigationAction
import imaging.HandlerAdapter

class MeFragment : BaseFragment() {

    private var binding: MeBinding? = null
    /**
     * Created with the fragment rather than with the view, so the same adapter instance is
     * attached to each newly created rail after a view rebuild.
     */
    private val historyAdapter = MeHistoryAdapter(CallbackDispatcher(this, 16))
    /**
     * Binding of the My List row returned by addMenuRow; onResume rewrites its value view with the
     * current entry count.
     */
    private var myListRow: FeedBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?): View {
        val view = inflater.inflate(R.layout.fragment_me, container, false)

        // Binds the children in layout order; the first missing one aborts with its resource name.
        fun <T : View> requireChild(id: Int): T =
            ViewBindings.findChildViewById<T>(view, id)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + view.resources.getResourceName(id),
                )

        val accountId = requireChild<TextView>(R.id.accountId)
        val accountTitle = requireChild<TextView>(R.id.accountTitle)
        val groupCommunity = requireChild<LinearLayout>(R.id.groupCommunity)
        val groupLibrary = requireChild<LinearLayout>(R.id.groupLibrary)
        val groupSettings = requireChild<LinearLayout>(R.id.groupSettings)
        val historyCard = requireChild<LinearLayout>(R.id.historyCard)
        val historyHeader = requireChild<LinearLayout>(R.id.historyHeader)
        val historyRail = requireChild<RecyclerView>(R.id.historyRail)
        val login = requireChild<TextView>(R.id.login)
        val premiumCard = requireChild<LinearLayout>(R.id.premiumCard)
        val premiumCta = requireChild<TextView>(R.id.premiumCta)
        val premiumSubtitle = requireChild<TextView>(R.id.premiumSubtitle)
        val premiumTitle = requireChild<TextView>(R.id.premiumTitle)
        val rewardsCard = requireChild<LinearLayout>(R.id.rewardsCard)
        val scan = requireChild<ImageView>(R.id.scan)
        // The layout root must be a ScrollView, otherwise this cast throws.
        val root = view as ScrollView
        binding = MeBinding(
            root, accountId, accountTitle, groupCommunity, groupLibrary, groupSettings,
            historyCard, historyHeader, historyRail, login, premiumCard, premiumCta,
            premiumSubtitle, premiumTitle, rewardsCard, scan,
        )
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Every access below goes through binding!!, which is non-null only between onCreateView
        // and onDestroyView.
        ViewCompat.setOnApplyWindowInsetsListener(binding!!.root, HandlerAdapter(12))

        // Signed-out defaults; onResume overwrites them with the Firebase user's details whenever
        // a user is signed in.
        binding!!.accountTitle.setText(R.string.me_login_title)
        binding!!.accountId.text = getString(R.string.me_guest_id)
        binding!!.login.setOnClickListener(MeClickListener(this, 0))
        binding!!.scan.setOnClickListener(MeClickListener(this, 1))
        binding!!.premiumCard.setOnClickListener(MeClickListener(this, 2))
        // The rewards card stays hidden; onResume shows the rewards balance on the premium card
        // instead.
        binding!!.rewardsCard.visibility = View.GONE

        // History rail
        binding!!.historyRail.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        binding!!.historyRail.adapter = historyAdapter
        binding!!.historyHeader.setOnClickListener(MeClickListener(this, 3))

        binding!!.groupCommunity.visibility = View.GONE

        // Settings is the first child of its group, so addMenuRow puts no divider before it.
        addMenuRow(
            this, binding!!.groupSettings,
            R.drawable.ic_me_setting, R.string.me_settings, MeNavigationAction(this, 0), null,
        )
        // Passing "0" makes the value view visible from the start; onResume replaces the text with
        // the real count.
        myListRow = addMenuRow(
            this, binding!!.groupLibrary,
            R.drawable.ic_me_my_list, R.string.me_my_list, MeNavigationAction(this, 1), "0",
        )

        Bridge.me(this, view)
    }

    override fun onResume() {
        super.onResume()

        // Recent history: one card per title, at most 12.
        val store = LocalListStore.history.open(requireContext())
        // Reads the entries while holding the store object's lock. Sorting newest first before
        // distinctBy keeps the most recent entry of each subject: A@100, B@300, A@200 sort to
        // B@300, A@200, A@100 and reduce to B, A, and take then caps the list at 12.
        val history = synchronized(store) {
            store.loadEntries()
                .sortedByDescending { it.updatedAtMs }
                .distinctBy { it.subjectId }
                .take(12)
        }
        historyAdapter.submitList(history)
        // The whole history card is hidden when there is nothing to show.
        binding!!.historyCard.visibility = if (history.isNotEmpty()) View.VISIBLE else View.GONE

        // Keep the My List count fresh.
        myListRow?.let {
            (it.value as TextView).text = LocalListStore.myList.get(requireContext()).loadEntries().size.toString()
        }

        // Premium card shows the rewards vault balance.
        val rewards = CoinRewards.stateFlow.value
        // The state flow's value is read once per resume, so a balance change while this screen is
        // visible appears only on the next onResume.
        binding!!.premiumTitle.setText(R.string.rewards_title)
        binding!!.premiumSubtitle.text =
            getString(R.string.me_vault_balance, rewards.balance)
        binding!!.premiumCta.setText(R.string.me_vault_open)

        // The display name falls back to the email when null or blank, then to a generic signed-in
        // string; the id line shows the email or nothing, and the login button reads sign-out.
        // With no user, the signed-out texts are restored, so a sign-out made while away is
        // reflected.
        FirebaseAuth.getInstance().currentUser?.let { firebaseUser ->
            val displayName = firebaseUser.displayName?.takeIf { it.isNotBlank() }
                ?: firebaseUser.email ?: getString(R.string.me_signed_in)
            binding!!.accountTitle.text = displayName
            binding!!.accountId.text = firebaseUser.email ?: ""
            binding!!.login.setText(R.string.me_sign_out)
        } ?: run {
            binding!!.accountTitle.setText(R.string.me_login_title)
            binding!!.accountId.setText(R.string.me_guest_id)
            binding!!.login.setText(R.string.user_login)
        }

        Bridge.meResume(this)
    }

    override fun onDestroyView() {
        binding?.historyRail?.adapter = null
        // No view may be touched after this; any later binding!! would throw.
        binding = null
        super.onDestroyView()
    }

    companion object {
        /**
         * Appends one menu row to container and returns its binding so the caller can update it
         * later. A divider precedes every row except the first: its thickness is the density
         * truncated to whole pixels with a minimum of 1, and it is inset 24dp on both sides, so at
         * density 2.75 it is 2 px thick with 66 px margins, and at 0.75 it becomes 1 px.
         */
        fun addMenuRow(
            host: MeFragment,
            container: LinearLayout,
            iconRes: Int,
            titleRes: Int,
            action: () -> Any?,
            rightText: String?,
        ): FeedBinding {
            if (container.childCount > 0) {
                val divider = View(host.requireContext()).apply {
                    setBackgroundResource(R.color.divider)
                }
                val dp = host.resources.displayMetrics.density.toInt()
                container.addView(
                    divider,
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        if (dp < 1) 1 else dp,
                    ).apply {
                        val margin = (24 * host.resources.displayMetrics.density).toInt()
                        marginStart = margin
                        marginEnd = margin
                    },
                )
            }
            val row = FeedBinding.inflate(host.context, container)
            val rowRoot = row.root as LinearLayout
            val right = row.status as TextView
            val left = row.value as TextView
            (row.icon as ImageView).setImageResource(iconRes)
            (row.title as TextView).setText(titleRes)
            // rightText goes into the value view, which is shown only when rightText is non-null;
            // the status view is always cleared and hidden.
            left.text = rightText ?: ""
            left.visibility = if (rightText != null) View.VISIBLE else View.GONE
            right.text = ""
            right.visibility = View.GONE
            rowRoot.setOnClickListener { action() }
            container.addView(rowRoot)
            return row
        }
    }
}
