package loginbinding

import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.material.button.MaterialButton

/** Views of fragment_login. */
class FragmentLoginBinding(
    val root: ScrollView,
    val btnGoogle: MaterialButton,
    val errorText: TextView,
    val logo: ImageView,
    val progress: ProgressBar,
)
