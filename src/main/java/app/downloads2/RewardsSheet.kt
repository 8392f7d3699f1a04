/*
 * Offers a rewarded ad for coins; the ad result comes back through CallbackDispatcher 12, which
 * re-enables the button and grants the bonus.
 */
package app.downloads2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.support.CallbackDispatcher
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.nortano.app.data.local.RewardAdManager
import com.sellania.movies.tv.R

class RewardsSheet : BottomSheetDialogFragment() {

    /**
     * Holds the inflated sheet and its watch-ad button. It is set only between onCreateView and
     * onDestroyView.
     */
    class Binding(val root: View, val watchAdButton: TextView)

    var binding: Binding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.sheet_rewards, container, false)
        binding = Binding(view, view.findViewById<TextView>(R.id.watchAdButton)!!)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The binding!! relies on onCreateView having set the binding first.
        binding!!.watchAdButton.setOnClickListener {
            // Disabled before the request so further taps cannot start a second ad while one is
            // pending.
            it.isEnabled = false
            // Whether rewarded or not, the result is handed to CallbackDispatcher kind 12 together
            // with this sheet.
            RewardAdManager.requestRewardedAd(requireActivity()) { rewarded -> CallbackDispatcher(this, 12).invoke(rewarded) }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so the sheet does not hold views that no longer exist.
        binding = null
    }
}
