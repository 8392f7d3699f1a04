/*
 * Supplies view model inputs from an owner resolved lazily on first use. Kind 0 yields the owner's
 * view model store, and any other kind yields its default creation extras.
 */
package app.home

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

class ViewModelLambda(val viewModelProvider: Lazy<*>, val kind: Int) : () -> Any {
    override fun invoke(): Any {
        return when (kind) {
            // Reading value forces the lazy provider. A result that is not a ViewModelStoreOwner
            // makes this cast throw ClassCastException.
            0 -> (viewModelProvider.value as ViewModelStoreOwner).viewModelStore
            else -> {
                val owner = viewModelProvider.value as ViewModelStoreOwner
                // Owners without their own defaults get empty creation extras.
                val factoryOwner = if (owner is HasDefaultViewModelProviderFactory) owner else null
                if (factoryOwner != null) factoryOwner.defaultViewModelCreationExtras else CreationExtras.Empty
            }
        }
    }
}
