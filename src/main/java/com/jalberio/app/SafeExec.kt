package com.jalberio.app

import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/** Executor del motor: las tareas que llegan después de shutdown se descartan sin error. */
class SafeExec(private val ex: ScheduledExecutorService) {
    fun execute(task: () -> Unit) {
        try { ex.execute(task) } catch (ignore: RejectedExecutionException) {}
    }

    fun schedule(task: () -> Unit, delay: Long, unit: TimeUnit) {
        try { ex.schedule(task, delay, unit) } catch (ignore: RejectedExecutionException) {}
    }

    fun shutdown() = ex.shutdown()
}
