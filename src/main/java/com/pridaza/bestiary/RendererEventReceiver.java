package com.pridaza.bestiary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards any received broadcast to the renderer's doubleClick.
 */
final class RendererEventReceiver extends BroadcastReceiver {
    final WallpaperRenderer renderer;
    
    RendererEventReceiver(final WallpaperRenderer renderer) {
        this.renderer = renderer;
    }
    
    @Override
	public final void onReceive(final Context cont, final Intent intent) {
        WallpaperRenderer.requestReset(renderer);
    }
}
