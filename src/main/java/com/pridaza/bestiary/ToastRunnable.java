/*
 * Shows the given message as a long toast in the renderer's context when run.
 */
package com.pridaza.bestiary;

import android.widget.Toast;

final class ToastRunnable implements Runnable {
    final WallpaperRenderer renderer;
    private final String message;
    
    ToastRunnable(final WallpaperRenderer renderer, final String message) {
        this.renderer = renderer;
        this.message = message;
    }
    
    @Override
    public final void run() {
        Toast.makeText(renderer.context, message, Toast.LENGTH_LONG).show();
    }
}
