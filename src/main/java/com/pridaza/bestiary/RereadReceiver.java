package com.pridaza.bestiary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Asks the renderer to have its scripts read their stored data again on any received broadcast.
 */
final class RereadReceiver extends BroadcastReceiver {
    final WallpaperRenderer renderer;
    
    RereadReceiver(final WallpaperRenderer renderer) {
        this.renderer = renderer;
    }
    
    @Override
	public final void onReceive(final Context cont, final Intent intent) {
        // Neither context nor intent is read; every broadcast this receiver gets asks for the same
        // reread.
        WallpaperRenderer.requestReset(renderer);
    }
}
