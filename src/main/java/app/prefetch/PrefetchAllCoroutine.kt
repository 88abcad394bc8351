/*
 * Starts one async job per (id, kind) entry. Each job confirms the entry, resolves it, then logs
 * it on a non-null result or marks it on a null one. A shared map starts with every id set to
 * false, and each job writes its own result under a lock. Because of that, a timeout still reports
 * finished ids with their outcome and unfinished ids as false.
 */
package app.prefetch

import fetch.FetchKind
import inapp.preload.PreloadCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withTimeoutOrNull
import prefetcher.PrefetchManager

// Resolves every entry concurrently and reports which ones succeeded; on timeout the
// results collected so far are reported instead.
suspend fun CoroutineScope.prefetchAll(
    batches: List<Pair<String, FetchKind>>,
    context: PrefetchManager,
    onComplete: (Map<String, Boolean>) -> Unit,
    confirm: PreloadCallback,
    resolve: CallbackAdapter,
    log: (Pair<String, FetchKind>) -> Unit,
    mark: (Pair<String, FetchKind>) -> Unit
) {

    val jobs = mutableListOf<Deferred<Pair<String, Boolean>>>()
    // Entries that share an id collapse to one key, so the last write for that id decides its
    // value.
    val loaded = batches.map { it.first to false }.associate { it }.toMutableMap()

    for (query in batches) {
        jobs.add(
            async {
                confirm(query)

                var success: Boolean
                val t0 = System.currentTimeMillis()

                if (resolve(query) != null) {
                    log(query)
                    success = true
                } else {
                    mark(query)
                    success = false
                }

                val t1 = System.currentTimeMillis()

                synchronized(loaded) { loaded[query.first] = success }
                query.first to success
            }
        )
    }

    // A null result means timeoutMillis passed before every job finished; if a job fails, awaitAll
    // rethrows that failure instead.
    val results = withTimeoutOrNull(context.timeoutMillis) {
        jobs.awaitAll()
    }

    if (results != null) {
        onComplete(results.toMap())
    } else {
        // Unfinished jobs are cancelled first, then a copy of the partial map is taken under the
        // same lock the jobs use.
        jobs.forEach { it.cancel() }
        onComplete(synchronized(loaded) { loaded.toMap() })
    }
}
