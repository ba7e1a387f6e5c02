/*
 * Background thread whose posted Runnables run one at a time, in order, on a looper.
 */
package com.pridaza.bestiary.helpers;

import android.os.Handler;

public final class WorkerThread {
    Handler handler;
    Object lock = new Object();
    private boolean quit = false;
    Thread thread;

    /**
     * Blocks until the looper thread sets handler. The lock is held before start, so the notify
     * cannot come before the wait.
     */
    public WorkerThread() {
        synchronized (lock) {
            thread = new Thread(
                new WorkerLooperThread(
                    this
                )
            );
            thread.start();
            try {
                lock.wait();
            } catch (InterruptedException e) {}
        }
    }

    public final void quit() {
        if (!quit) {
            quit = true;
            if (handler != null) {
                handler.postAtFrontOfQueue(new QuitLooperTask(this));
            }
        }
    }

    public final void post(Runnable r) {
        handler.post(r);
    }
}
