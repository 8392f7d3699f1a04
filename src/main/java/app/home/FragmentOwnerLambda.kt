/*
 * Maps a numeric kind to a view model input: kinds 0 to 2 read the store, creation extras or
 * factory from the object P() returns, and any other kind returns the fragment itself.
 */
package app.home

// Supplies the activity's view model store, creation extras or factory, or the fragment itself, by kind.
class FragmentOwnerLambda(val fragment: FeedFragment, val kind: Int) : () -> Any {
    override fun invoke(): Any {
        return when (kind) {
            0 -> fragment.requireParentFragment().viewModelStore
            1 -> fragment.requireParentFragment().defaultViewModelCreationExtras
            2 -> fragment.requireParentFragment().defaultViewModelProviderFactory
            else -> fragment
        }
    }
}
