package inapp.preload

import Q7.D_2
import f2.g
import io.sentry.g1_2
import r1.f

class AssetPreloader(
    val cleanupStrategy: g1_2,
    val preloaderStrategy: g,
    val inAppAssetsStore: G0.c_2,
    val fileStore: G0.a_2,
    legacyInAppsStore: io.sentry.internal.debugmeta.c_2,
) {
    /**
     * Launches the cleanup strategy for [urls]; every url it reports back is handed
     * to the file store and the in-app asset store.
     */
    fun preloadUrlsBlocking(urls: List<String>) {
        val successCallback = PreloadCallback(this, kind = 0)

        // The returned job is appended to cleanupStrategy.c. That field must be an ArrayList, or
        // the cast throws.
        val job = D_2.s(
            D_2.a(X7.d.a),
            null,
            null,
            C0.b(urls, cleanupStrategy, successCallback, null),
            3
        )
        (cleanupStrategy.c as ArrayList<Any?>).add(job)
    }

    /**
     * Passes to [preloadUrlsBlocking] every url of [ignoreRecentUsage] that is not in
     * [recentlyUsedMeta] and whose stored time in both stores is older than [timeStamp].
     *
     * @param ignoreRecentUsage the urls to check; by default all urls of both stores
     */
    fun collectUncached(
        recentlyUsedMeta: List<String> = listOf(),
        timeStamp: Long = System.currentTimeMillis(),
        ignoreRecentUsage: Set<String> = (
                fileStore.a.c()?.all?.keys.orEmpty() + inAppAssetsStore.a()
                )
    ) {
        val urls: Set<String> = ignoreRecentUsage

        // The map gives a constant-time membership test per url. Duplicate entries collapse into
        // one key.
        val recentlyUsedMetaUrlMap: Map<String, String> = recentlyUsedMeta.associateBy { it }

        // The later of the two stored times decides, and a store without the url counts as 0.
        // Example: stored times 1000 and 5000 with timeStamp 4000 give 5000, so the url is
        // skipped. A url stored nowhere passes for any positive timeStamp.
        preloadUrlsBlocking(urls.toList().filter {
            recentlyUsedMetaUrlMap.containsKey(it).not() &&
                Math.max(
                    fileStore.a.c()?.getLong(it, 0L) ?: 0L,
                    inAppAssetsStore.a.c()?.getLong(it, 0L) ?: 0L
                ).let { cachedTime ->
                    timeStamp > cachedTime
                }
        }.toList())
    }

    /**
     * Starts preloading [urlMeta] with the preloader strategy and tracks the status of
     * each url pair.
     */
    fun preload(
        urlMeta: ArrayList<*>,
        completionCallback: Function1<Any?, Unit>,
        successBlock: Function1<Pair<*, *>, Unit>,
        failureBlock: Function1<Pair<*, *>, Unit>
    ) {
        // Both result callbacks record the status before calling their block. The started callback
        // only marks the pair IN_PROGRESS.
        val successCallback = PreloadResultCallback(this, successBlock, kind = 0)
        val failureCallback = PreloadResultCallback(this, failureBlock, kind = 1)
        val startedCallback = PreloadCallback(this, kind = 1)

        val strategy = preloaderStrategy
        val adapter = E0.b(strategy, 0)

        // The job is appended to the strategy's d_2 list, which must be an ArrayList.
        val job = D_2.s(
            strategy.f_2 as V7.c_2,
            strategy.e as E0.f,
            null,
            E0.e(
                urlMeta,
                strategy,
                completionCallback,
                startedCallback,
                adapter,
                successCallback,
                failureCallback,
                null
            ),
            2
        )
        (strategy.d_2 as ArrayList<Any?>).add(job)
    }

    companion object {
        // Two weeks
        @JvmField
        val twoWeeks: Long = P7.b.b(f.F(14, P7.d.DAYS))

        @JvmField
        val listeners = LinkedHashSet<Any?>()

        /**
         * Last status set for each url pair, keyed by the pair's first value
         */
        @JvmField
        val statusByUrl = HashMap<Any?, PreloadStatus>()

        @JvmField
        val lock = Any()

        /**
         * Records the status of the pair; listeners are reached only while there are any.
         */
        @JvmStatic
        fun setStatus(pair: Pair<*, *>, status: PreloadStatus) {
            // statusByUrl is a plain HashMap, so every write goes through lock.
            synchronized(lock) {
                // Pairs sharing a first value overwrite each other, and the later status wins.
                statusByUrl[pair.first] = status
            }

            // Fast path to avoid locking when nobody listens
            listeners.isEmpty() && return

            synchronized(lock) {
                val iterator = listeners.iterator()
                if (iterator.hasNext()) {
                    if (iterator.next() == null) {
                        throw NullPointerException()
                    }
                    throw ClassCastException()
                }
            }
        }
    }
}
