package com.syretra.pos

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Non-scan requests share one thread, so they run one at a time in submission order.
 */
class RequestDispatch(
    private val background: ExecutorService = Executors.newSingleThreadExecutor(),
    private val scans: ExecutorService = Executors.newFixedThreadPool(2)
) {
    fun execute(method: String, path: String, task: () -> Unit) {
        // Barcode and lookup GETs run on their own pool so scans aren't queued behind other requests
        val executor = if (
            method == "GET" &&
            (path.startsWith("/api/lookup/") || path.startsWith("/api/products/barcode/"))
        ) {
            scans
        } else {
            background
        }
        executor.execute { task() }
    }

    fun shutdown() {
        // Queued tasks are dropped and running ones are interrupted.
        background.shutdownNow()
        scans.shutdownNow()
    }
}
