/*
 * Prepares a looper on its own thread and publishes its Handler to the WorkerThread under the
 * lock. It wakes the waiting constructor, then loops until quit.
 */
package com.pridaza.bestiary.helpers;

import android.os.Handler;
import android.os.Looper;

final class WorkerLooperThread extends Thread {
    final WorkerThread worker;

    WorkerLooperThread(WorkerThread worker) {
        this.worker = worker;
    }

    public final void run() {
        Looper.prepare();
        synchronized (worker.lock) {
            worker.handler = new Handler();
            worker.lock.notifyAll();
        }
        Looper.loop();
    }
}
