/*
 * Each click advances the shared step counter and rebinds the carousel, or dismisses the dialog
 * once the last step is showing.
 */
package transfer2

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.nortano.app.ui.transfer.TransferActivity
import views.ItemSavedBinding
import kotlin.jvm.internal.Ref

class NextStepListener(
    private val stepCounter: Ref.IntRef,
    private val steps: List<Triple<Int, Int, Int>>,
    private val dialog: AlertDialog,
    private val binding: ItemSavedBinding,
    private val activity: TransferActivity,
) : View.OnClickListener {
    override fun onClick(view: View) {
        // With three steps, clicks at counter 0 and 1 advance it to 1 and 2, and a click at 2
        // closes the dialog.
        if (stepCounter.element < steps.size - 1) {
            stepCounter.element++
            TransferActivity.onCreate(binding, steps, stepCounter, activity)
        } else {
            dialog.dismiss()
        }
    }
}
