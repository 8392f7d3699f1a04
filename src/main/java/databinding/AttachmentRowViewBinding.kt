package databinding

import android.view.View

/** Views of fragment_rewards. The root is field g, the name Bridge.rewardsResume reads. */
class AttachmentRowViewBinding {
    @JvmField var g: View? = null
    var root: View? get() = g; set(v) { g = v }
    var balance: View? = null
    var claim: View? = null
    var dayStrip: View? = null
    var doubleReward: View? = null
    var shields: View? = null
    var streakDays: View? = null
    var tier: View? = null
    var watchAd: View? = null
    val streak get() = streakDays
    val shield get() = shields
    val doubleButton get() = doubleReward
}
