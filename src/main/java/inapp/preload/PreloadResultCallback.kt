package inapp.preload

/**
 * Result callback used by [AssetPreloader]: records the url pair's status and
 * forwards the pair to [callback].
 */
class PreloadResultCallback(
    val owner: AssetPreloader,
    val callback: Function1<Pair<*, *>, Unit>,
    val kind: Int
) : Function1<Any?, Unit> {

    override fun invoke(o: Any?) {
        // Every kind casts first, so a non-Pair result throws before any status is recorded.
        val pair = o as Pair<*, *>
        when (kind) {
            // Success: pass the stores along with the pair, mark it successful, forward it
            0 -> {
                R6.i_2.m(pair, owner.fileStore to owner.inAppAssetsStore)
                AssetPreloader.setStatus(pair, PreloadStatus.SUCCESSFUL)
                // The status is set before forwarding, so callback always sees the pair already
                // marked.
                callback.invoke(pair)
            }
            // Failure: mark it failed, forward it
            else -> {
                AssetPreloader.setStatus(pair, PreloadStatus.FAILED)
                callback.invoke(pair)
            }
        }
    }
}
