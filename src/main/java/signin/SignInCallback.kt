package signin

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.navigation.fragment.findNavController
import com.nortano.app.ui.login.LoginFragment

/** Result of the sign-in screen: once it succeeds, the login screen closes. */
class SignInCallback(private val fragment: LoginFragment) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK && fragment.isAdded) fragment.findNavController().navigateUp()
    }
}
