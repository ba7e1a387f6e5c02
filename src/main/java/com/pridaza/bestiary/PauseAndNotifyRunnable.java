/*
 * Runs on the GL thread during CybMain.onPause. It drops the renderer's surface, if there is a
 * renderer, and wakes the activity thread waiting on the lock.
 */
package com.pridaza.bestiary;

final class PauseAndNotifyRunnable implements Runnable {
    final CybMain mainActivity;
    private final Object lock;
    
    PauseAndNotifyRunnable(final CybMain mainActivity, final Object lock) {
        this.mainActivity = mainActivity;
        this.lock = lock;
    }
    
    @Override
    public final void run() {
        if(mainActivity.renderer != null) {
            mainActivity.renderer.onSurfaceLost();
        }
        
        //Notify lock
        synchronized (lock) {
            lock.notifyAll();
        }
    }
}
