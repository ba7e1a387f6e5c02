package com.pridaza.bestiary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Asks the renderer to refresh its wallpaper on any received broadcast.
 */
final class DataUpdatedReceiver extends BroadcastReceiver {
    final WallpaperRenderer renderer;
    
    DataUpdatedReceiver(final WallpaperRenderer renderer) {
        this.renderer = renderer;
    }
    
    @Override
	public final void onReceive(final Context cont, final Intent intent) {
        // Neither the context nor the intent is read, so every broadcast this receiver gets
        // triggers the same refresh.
        WallpaperRenderer.requestRefresh(renderer);
    }
}
