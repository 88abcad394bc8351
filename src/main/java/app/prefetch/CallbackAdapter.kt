/*
 * Turns an (id, kind) pair into a fetch result and is the resolve step that prefetchAll calls. It
 * asks the supplier for a ProviderCallback on every call and then dispatches on the kind. The when
 * covers all three kinds, so it needs no else branch.
 */
package app.prefetch

import fetch.FetchKind
import inapp.preload.SupplierAdapter
import provider.ProviderCallback

// Resolves one url with the provider method that matches its kind.
class CallbackAdapter(private val supplier: SupplierAdapter) : (Pair<String, FetchKind>) -> Any? {
    override fun invoke(input: Pair<String, FetchKind>): Any? {
        val callbacks: ProviderCallback = supplier()

        val (id, kind) = input

        return when (kind) {
            FetchKind.APPEARANCE -> callbacks.fetchAppearance(id)
            FetchKind.SEARCH -> callbacks.fetchSearch(id)
            FetchKind.APPLICATION -> callbacks.fetchApplication(id)
        }
    }
}
