/*
 * Coin check before a download: shows the cost against the balance (UpdateCollector 3), and once
 * the balance covers the "cost" argument it sends the "coin_gate" result and closes.
 */
package downloadui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.ui.updates.UpdateCollector
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.nortano.app.data.local.CoinRewards
import com.sellania.movies.tv.R
import kotlinx.coroutines.launch

class CoinGateSheet : BottomSheetDialogFragment() {

    class Binding(val root: View, val title: TextView, val content: TextView)

    lateinit var binding: Binding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.sheet_coin_gate, container, false)
        binding = Binding(view, view.findViewById<TextView>(R.id.title)!!, view.findViewById<TextView>(R.id.content)!!)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewLifecycleOwner.lifecycleScope.launch { CoinRewards.stateFlow.collect(UpdateCollector(this@CoinGateSheet, 3)) }
    }

    fun dismissSheet() = dismissAllowingStateLoss()
}
