/*
 * Runs on the worker's own looper and quits it, ending Looper.loop in WorkerLooperThread.
 */
package com.pridaza.bestiary.helpers;

final class QuitLooperTask implements Runnable {
    final WorkerThread worker;

    QuitLooperTask(WorkerThread worker) {
        this.worker = worker;
    }

    public final void run() {
        worker.handler.getLooper().quit();
    }
}
