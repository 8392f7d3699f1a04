/*
 * On each call, supplies the host activity's view-model store (kind 0), creation extras (kind 1)
 * or provider factory (any other kind).
 */
package app.home

import com.nortano.app.ui.home.HomeFragment

class ViewModelProviderLambda(val fragment: HomeFragment, val kind: Int) : () -> Any {
    override fun invoke(): Any {
        return when (kind) {
            0 -> fragment.requireActivity().viewModelStore
            1 -> fragment.requireActivity().defaultViewModelCreationExtras
            else -> fragment.requireActivity().defaultViewModelProviderFactory
        }
    }
}
