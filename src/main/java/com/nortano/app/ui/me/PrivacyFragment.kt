/*
 * Renders the privacy screen by appending text views to the content container in onViewCreated:
 * two opening paragraphs, then seven title-and-body sections. The order of the calls is the order
 * on screen, because each helper adds its views at the end of content. addSection styles a bold
 * title and passes the body to addParagraph, so all body text shares one style. Sizes given in dp
 * are multiplied by the screen density and rounded to whole pixels.
 */
package com.nortano.app.ui.me

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.viewbinding.ViewBindings
import base.BaseFragment
import bindings.PrivacyBinding
import androidx.navigation.fragment.findNavController
import com.sellania.movies.tv.R
import imaging.HandlerAdapter
import kotlin.math.roundToInt

/** In-app privacy policy, built natively from string resources. */
class PrivacyFragment : BaseFragment() {

    private var binding: PrivacyBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?): View {
        val view = inflater.inflate(R.layout.fragment_privacy, container, false)

        // Binds the children in layout order; the first missing one aborts with its resource name.
        fun <T : View> requireChild(id: Int): T =
            ViewBindings.findChildViewById<T>(view, id)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + view.resources.getResourceName(id),
                )

        val back = requireChild<ImageButton>(R.id.back)
        val content = requireChild<LinearLayout>(R.id.content)
        val root = view as LinearLayout
        binding = PrivacyBinding(root, back, content)
        return root
    }

    /**
     * Runs once per created view and fills a freshly inflated content container, so rebuilding the
     * view does not duplicate the paragraphs.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding!!.back.setOnClickListener { findNavController().navigateUp() }
        ViewCompat.setOnApplyWindowInsetsListener(binding!!.root, HandlerAdapter(14))

        // The first paragraph is muted: smaller text and a tighter top margin than the intro below
        // it.
        addParagraph(R.string.privacy_updated, muted = true)
        addParagraph(R.string.privacy_intro, muted = false)

        addSection(R.string.privacy_data_title, R.string.privacy_data_body)
        addSection(R.string.privacy_account_title, R.string.privacy_account_body)
        addSection(R.string.privacy_crash_title, R.string.privacy_crash_body)
        addSection(R.string.privacy_analytics_title, R.string.privacy_analytics_body)
        addSection(R.string.privacy_ads_title, R.string.privacy_ads_body)
        addSection(R.string.privacy_third_title, R.string.privacy_third_body)
        addSection(R.string.privacy_choices_title, R.string.privacy_choices_body)
    }

    /**
     * Both kinds of paragraph use the secondary text color; muted ones get 12sp text and a 4dp top
     * margin, others 14sp and 6dp. Extra line spacing is 3dp rounded to pixels on top of a 1.15
     * multiplier, so at density 2.75 it adds 8 px per line.
     */
    private fun addParagraph(resId: Int, muted: Boolean) {
        binding!!.content.addView(
            TextView(requireContext()).apply {
                setText(resId)
                setTextColor(ContextCompat.getColor(requireContext(), R.color.text_secondary))
                textSize = if (muted) 12f else 14f
                includeFontPadding = false
                typeface = ResourcesCompat.getFont(requireContext(), R.font.mulish_regular)
                setLineSpacing(
                    (3 * this@PrivacyFragment.resources.displayMetrics.density).roundToInt().toFloat(),
                    1.15f,
                )
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                topMargin = ((if (muted) 4 else 6) * resources.displayMetrics.density).roundToInt()
            },
        )
    }

    /**
     * Titles get a 20dp top margin, 55 px at density 2.75, to separate sections, while the body
     * paragraph that follows keeps its own 6dp margin, so each title sits close to its body.
     */
    private fun addSection(titleRes: Int, bodyRes: Int) {
        binding!!.content.addView(
            TextView(requireContext()).apply {
                setText(titleRes)
                setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))
                textSize = 15f
                includeFontPadding = false
                typeface = ResourcesCompat.getFont(requireContext(), R.font.mulish_bold)
                setLineSpacing(0f, 1.1f)
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                topMargin = (20 * resources.displayMetrics.density).roundToInt()
            },
        )
        addParagraph(bodyRes, muted = false)
    }

    override fun onDestroyView() {
        // Drops the view references; addParagraph and addSection use binding!! and must only run
        // while the view exists.
        binding = null
        super.onDestroyView()
    }
}
