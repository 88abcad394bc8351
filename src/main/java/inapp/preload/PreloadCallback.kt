package inapp.preload

/**
 * Callback used by [AssetPreloader]: kind 0 hands a url to the file store and the
 * in-app asset store, any other kind marks a url pair as in progress.
 */
class PreloadCallback(
    val owner: AssetPreloader,
    val kind: Int
) : Function1<Any?, Unit> {

    /**
     * o must be a String for kind 0 and a Pair for any other kind. Anything else throws
     * ClassCastException.
     */
    override fun invoke(o: Any?) {
        when (kind) {
            0 -> {
                val s = o as String
                owner.fileStore.a.b(s)
                owner.inAppAssetsStore.a.b(s)
            }

            else -> {
                val pair = o as Pair<*, *>
                AssetPreloader.setStatus(pair, PreloadStatus.IN_PROGRESS)
            }
        }
    }
}
