/*
 * Handles taps on the account screen's buttons, choosing the response from the action code fixed
 * at construction, so each button gets its own instance with its own code.
 */
package app.history

import android.content.Intent
import android.view.View
import androidx.navigation.fragment.findNavController
import com.google.firebase.auth.FirebaseAuth
import com.nortano.app.ui.me.MeFragment
import com.nortano.app.ui.transfer.TransferReceiveActivity
import com.sellania.movies.tv.R

// 0: sign in or out, 1: receive transfer, 2: rewards, else: history
class MeClickListener(
    val fragment: MeFragment,
    val action: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        when (action) {
            0 -> {
                val auth = FirebaseAuth.getInstance()
                // A signed-in user is signed out and the fragment's onResume is called directly so
                // it redraws with no user; with no user, the tap opens the login destination
                // instead.
                if (auth.currentUser != null) {
                    auth.signOut()
                    fragment.onResume()
                } else {
                    fragment.findNavController().navigate(R.id.login)
                }
            }
            1 -> {
                fragment.startActivity(Intent(fragment.requireContext(), TransferReceiveActivity::class.java))
            }
            2 -> {
                fragment.findNavController().navigate(R.id.rewards)
            }
            else -> {
                fragment.findNavController().navigate(R.id.history)
            }
        }
    }
}
