package clicks

import android.app.Activity
import android.content.Intent
import android.view.View

/** Tap on the sender's address: offers it to the share sheet. */
class AddressClickListener(val kind: Int, val activity: Activity, val url: String) : View.OnClickListener {
    override fun onClick(view: View) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
        activity.startActivity(Intent.createChooser(send, null))
    }
}
