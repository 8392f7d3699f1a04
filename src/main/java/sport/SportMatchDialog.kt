/*
 * Shows one match in a dialog. onCreateView inflates the layout and stores a binding.
 * onViewCreated reads the match as JSON from ARG_MATCH, fills in names, score, league and crests, sets the status once and then
 * lets the helper refresh it. onDestroyView drops the binding. Every status change goes through updateStatus,
 * which reads binding with !!, so it may only run while the view exists, between onCreateView and onDestroyView.
 */
package sport

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.google.android.material.imageview.ShapeableImageView
import com.nortano.app.domain.model.SportMatch
import com.nortano.app.domain.model.SportTeam
import com.sellania.movies.tv.R
import helpers.SportMatchDialogHelper
import json.JsonMapper
import kotlinx.coroutines.launch
import sheets.DialogSportMatchBinding
import util.formatRelativeTime
import androidx.viewbinding.ViewBindings
import coil.Coil
import coil.request.ImageRequest
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class SportMatchDialog : BottomSheetDialogFragment() {
    val helper = SportMatchDialogHelper()
    var extra: String? = null

    var binding: DialogSportMatchBinding? = null

    private var defaultStatusColors: ColorStateList? = null

    /**
     * Each required child is looked up by ID, a missing one throws a NullPointerException naming
     * the resource, and the root must be a LinearLayout.
     */
    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_sport_match, group, false)
        fun missingView(id: Int) =
            NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
        val away = ViewBindings.findChildViewById<TextView>(view, R.id.away) ?: throw missingView(R.id.away)
        val crestAway = ViewBindings.findChildViewById<ShapeableImageView>(view, R.id.crestAway) ?: throw missingView(R.id.crestAway)
        val crestHome = ViewBindings.findChildViewById<ShapeableImageView>(view, R.id.crestHome) ?: throw missingView(R.id.crestHome)
        val home = ViewBindings.findChildViewById<TextView>(view, R.id.home) ?: throw missingView(R.id.home)
        val kickoff = ViewBindings.findChildViewById<TextView>(view, R.id.kickoff) ?: throw missingView(R.id.kickoff)
        val league = ViewBindings.findChildViewById<TextView>(view, R.id.league) ?: throw missingView(R.id.league)
        val leagueLogo = ViewBindings.findChildViewById<ImageView>(view, R.id.leagueLogo) ?: throw missingView(R.id.leagueLogo)
        val note = ViewBindings.findChildViewById<TextView>(view, R.id.note) ?: throw missingView(R.id.note)
        val score = ViewBindings.findChildViewById<TextView>(view, R.id.score) ?: throw missingView(R.id.score)
        val status = ViewBindings.findChildViewById<TextView>(view, R.id.status) ?: throw missingView(R.id.status)
        val watch = ViewBindings.findChildViewById<TextView>(view, R.id.watch) ?: throw missingView(R.id.watch)
        val root = view as LinearLayout
        defaultStatusColors = status.textColors
        binding = DialogSportMatchBinding(
            root, away, crestAway, crestHome, home, kickoff, league, leagueLogo, note, score, status, watch
        )
        return root
    }

    override fun onDestroyView() {
        // Binding is set to null before super runs, so any later binding!! access throws.
        binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        // A missing argument, or JSON that fails to parse or cast (runCatching turns the exception
        // into null), leads to dismiss() and an early return with nothing bound.
        val json = arguments?.getString(ARG_MATCH) ?: run { dismiss(); return }
        val m = runCatching { JsonMapper(1).fromJson(SportMatch::class.java, json) as SportMatch }.getOrNull()
            ?: run { dismiss(); return }

        binding!!.home.text = m.home.name
        binding!!.away.text = m.away.name
        // Before the start the score shows a lowercase vs, and afterwards a missing side shows as
        // a dash.
        binding!!.score.text = if (m.hasStarted) "${m.home.score ?: "-"} - ${m.away.score ?: "-"}" else "vs"
        binding!!.league.text = m.league.orEmpty()
        // The logo view is hidden when there is no logo URL, and in that case no request is made.
        binding!!.leagueLogo.isVisible = m.leagueLogo != null
        if (m.leagueLogo != null) {
            val logo = binding!!.leagueLogo
            val loader = Coil.imageLoader(logo.context)
            val request = ImageRequest.Builder(logo.context)
            request.data(m.leagueLogo)
            request.target(logo)
            loader.enqueue(request.build())
        }

        bindTeamCrest(binding!!.crestHome, m.home)
        bindTeamCrest(binding!!.crestAway, m.away)

        updateStatus(m)

        // The refresh runs in the view lifecycle's lifecycleScope, which is cancelled when that lifecycle is
        // destroyed. Each updated match it reports is passed to updateStatus.
        viewLifecycleOwner.lifecycleScope.launch {
            helper.refreshStatus(this@SportMatchDialog, m) { updated -> updateStatus(updated) }
        }

        // The click hands the helper the match parsed when the dialog opened, not a later
        // refreshed copy.
        binding!!.watch.setOnClickListener {
            helper.openPlayer(this@SportMatchDialog, m)
        }
    }

    /**
     * Picks one of three states, testing live before ended. Only the live branch sets a background
     * drawable. The other two clear it with 0 and set a grey text colour.
     */
    fun updateStatus(m: SportMatch) {
        val now = System.currentTimeMillis()
        when {
            m.isLive -> {
                binding!!.status.text = getString(R.string.sport_live)
                binding!!.status.setBackgroundResource(R.drawable.bg_sport_live)
                defaultStatusColors?.let { binding!!.status.setTextColor(it) }
                binding!!.note.text = getString(R.string.sport_live_now)
            }
            m.isEnded -> {
                binding!!.status.text = getString(R.string.sport_full_time)
                binding!!.status.setBackgroundResource(0)
                binding!!.status.setTextColor(0xFF8E8E93.toInt())
                binding!!.note.text = getString(R.string.sport_ended)
            }
            else -> {
                binding!!.status.text = formatRelativeTime(m.startTimeMs, now).substringBefore(' ')
                binding!!.status.setBackgroundResource(0)
                binding!!.status.setTextColor(0xFF8E8E93.toInt())
                // Whole minutes until kick-off, or null when the start is unknown or already past.
                val minutes = (m.startTimeMs - now).takeIf { m.startTimeMs > 0 && it > 0 }?.div(60_000)
                // Whole minutes are shown in the largest fitting unit using integer division: 45
                // gives 45m, 150 gives 2h, 3000 gives 2d, and less than a minute left gives 0m.
                val sub = when {
                    minutes == null -> ""
                    minutes < 60 -> "${minutes}m"
                    minutes < 60 * 24 -> "${minutes / 60}h"
                    else -> "${minutes / (60 * 24)}d"
                }
                // An empty span means there is no countdown, so only the relative time is shown.
                // Otherwise the span and the relative time both go into the sport_starts_in_full
                // string.
                binding!!.note.text = if (sub.isEmpty()) formatRelativeTime(m.startTimeMs, now)
                    else getString(R.string.sport_starts_in_full, sub, formatRelativeTime(m.startTimeMs, now))
            }
        }
    }

    companion object {
        const val ARG_MATCH = "match"

        /**
         * Uses the same crest scheme as the match card: an oval gradient from the team name's
         * hash, with the image cleared when the team has no crest URL.
         */
        fun bindTeamCrest(view: ShapeableImageView, team: SportTeam) {
            val hue = team.name.hashCode().mod(360).toFloat()
            val start = Color.HSVToColor(floatArrayOf(hue, 0.42f, 0.40f))
            val end = Color.HSVToColor(floatArrayOf((hue + 42f) % 360f, 0.55f, 0.20f))
            view.background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(start, end)).apply {
                shape = GradientDrawable.OVAL
            }
            if (team.crestUrl != null) {
                val loader = Coil.imageLoader(view.context)
                val request = ImageRequest.Builder(view.context)
                request.data(team.crestUrl)
                request.target(view)
                loader.enqueue(request.build())
            } else {
                view.setImageDrawable(null)
            }
        }
    }
}
