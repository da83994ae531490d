/*
 * Serializes ad content loads so that only one request loads at a time, keeping later ones in a
 * FIFO queue guarded by a single lock. startLoad either makes a request active and initializes its
 * adapter, or enqueues it. onRequestCompleted then clears the active slot and posts the next
 * queued loader back through startLoad. A failure for a non-view format ends the whole queue
 * through failAll, which fails every pending request. Native loaders are also held in
 * activeLoaders while they are active or queued.
 */
package com.velvovik.internal.content

import android.util.Log
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.main.MainAdManager
import com.velvovik.mediation.debug
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import kotlin.collections.ArrayDeque

internal class LoadQueue {

    private val lock = Any()
    private var pendingRequests = ArrayDeque<AdRequest2>()
    private var activeLoaders = ArrayList<AdContentLoader>()
    private var activeRequest: AdRequest2? = null

    fun onRequestCompleted(
        completedRequest: AdRequest2,
        error: AdError?,
        loader: AdContentLoader?
    ) {
        // Failure for non-view content - stop loading all.
        if (error != null && !completedRequest.format.isAdView) {
            failAll(error)
            return
        }

        synchronized(lock) {
            if (loader != null) {
                activeLoaders.remove(loader)
            }
            // A completion from a request other than the active one only removes that request from
            // the queue and leaves the active load running.
            if (activeRequest != null && completedRequest !== activeRequest) {
                // Fail safe for another request
                completedRequest.debug("Load queue completed not active request", Log.VERBOSE)
                pendingRequests.remove(completedRequest)
                return
            }
            activeRequest = null
            var nextLoader: AdContentLoader? = null
            var nextRequest: AdRequest2? = null
            // Queued requests whose callback is not an AdContentLoader are dropped from the queue
            // without being started.
            while (pendingRequests.isNotEmpty() && nextLoader == null) {
                nextRequest = pendingRequests.removeFirst()
                nextLoader = nextRequest.getLoadCallback() as? AdContentLoader
            }

            // The queue is drained: no request stays active and the tracked loaders are released.
            if (nextLoader == null) {
                completedRequest.debug("Load queue done", Log.VERBOSE)
                activeLoaders.clear()
                return
            }
            activeRequest = nextRequest
            nextLoader.debug("Load queue continue, left ${pendingRequests.size}", Log.VERBOSE)

            // Runs on a later handler turn, outside the lock. Because activeRequest is already
            // that request, startLoad skips queuing and goes straight to loading.
            CASHandler.post {
                // Prepare next request in queue
                val next = nextLoader as AdContentLoader
                val adapter = MainAdManager.requireAdapter(next.request.casId)
                startLoad(next, adapter)
            }
        }
    }

    fun startLoad(
        loader: AdContentLoader,
        mainAd: MainAdAdapter
    ) {
        val request = loader.request
        val asyncLoading = request.format == AdFormat.NATIVE
        request.setLoadCallback(loader)
        synchronized(lock) {
            val currentRequest = activeRequest
            if (currentRequest == null) {
                activeRequest = request
                if (asyncLoading) {
                    activeLoaders.add(loader)
                }
            } else if (currentRequest !== request) {
                // A repeated enqueue of the same request is ignored, although the waiting message
                // is still logged.
                if (!pendingRequests.contains(request)) {
                    pendingRequests.add(request)
                    if (asyncLoading) {
                        activeLoaders.add(loader)
                    }
                }
                // Another request is active, this one waits in the queue
                request.debug(
                    "Another ad is already in the process of loading. " +
                            "The next loading will continue after the current one is completed. " +
                            "In queue ${pendingRequests.size}",
                    Log.DEBUG
                )
                return
            }
        }
        try {
            request.setLoadCallback(loader)
            request.initAdapter()
        } catch (e: Throwable) {
            // Initialization errors are reported through the loader, wrapped together with their
            // cause.
            loader.onAdLoadFailure(
                request,
                AdShowException("Load ad content", e)
            )
            return
        }
        loader.reportLoadMode(mainAd)
    }

    fun failAll(error: AdError) {
        val pending: Collection<AdRequest2>
        val loaders: ArrayList<AdContentLoader>

        synchronized(lock) {
            // Fresh collections are swapped in under the lock, so the failure callbacks run
            // without holding it.
            pending = pendingRequests
            pendingRequests = ArrayDeque()
            loaders = activeLoaders
            activeLoaders = ArrayList()
            activeRequest = null
        }
        pending.forEach { request ->
            request.onFailure(error)
        }
        loaders.clear()
    }
}
