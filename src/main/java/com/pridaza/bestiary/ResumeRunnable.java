/*
 * Queued by CybMain.onResume so the renderer, if present, resumes on the GL thread.
 */
package com.pridaza.bestiary;

final class ResumeRunnable implements Runnable {
    final CybMain mainActivity;
    
    ResumeRunnable(final CybMain mainActivity) {
        this.mainActivity = mainActivity;
    }
    
    @Override
    public final void run() {
        if(mainActivity.renderer != null) {
            mainActivity.renderer.resume();
        }
    }
}
