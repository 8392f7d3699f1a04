/*
 * Routes the search screen's action buttons by mode: 0 leaves the screen by popping the navigation
 * back stack, 1 starts voice input, 2 submits the typed text, and any other mode empties the box
 * and focuses it. Modes 2 and above read the fragment's binding, which must be non-null at that
 * point.
 */
package app.search.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.speech.RecognizerIntent
import android.view.View
import android.widget.Toast
import androidx.navigation.fragment.NavHostFragment
import com.nortano.app.ui.search.SearchFragment
import com.sellania.movies.tv.R

class SearchActionClickListener(
    private val fragment: SearchFragment,
    private val mode: Int
) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (mode) {
            0 -> {
                NavHostFragment.findNavController(fragment).popBackStack()
            }

            1 -> {
                // Free-form speech recognition with the screen's prompt is launched through the
                // fragment's speechLauncher. If the device has no activity to handle it, the
                // launch throws ActivityNotFoundException and a short toast is shown instead.
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, fragment.getString(R.string.search_voice_prompt))
                try {
                    fragment.speechLauncher.launch(intent)
                } catch (error: ActivityNotFoundException) {
                    Toast.makeText(fragment.requireContext(), R.string.search_voice_unavailable, Toast.LENGTH_SHORT)
                        .show()
                }
            }

            2 -> {
                fragment.submitSearch(fragment.binding!!.searchInput.text.toString())
            }

            else -> {
                fragment.binding!!.searchInput.setText("")
                fragment.binding!!.searchInput.requestFocus()
            }
        }
    }
}
