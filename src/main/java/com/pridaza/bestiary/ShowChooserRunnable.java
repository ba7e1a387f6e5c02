package com.pridaza.bestiary;

import android.app.WallpaperManager;
import android.content.Intent;
import android.widget.Toast;

import com.pridaza.bestiary.helpers.LocalBroadcaster;

/**
 * Saves the shown wallpaper as the choice, shows the chooser hint and opens the system live
 * wallpaper chooser from the renderer's context.
 */
final class ShowChooserRunnable implements Runnable {
    final WallpaperRenderer renderer;
    
    ShowChooserRunnable(final WallpaperRenderer renderer) {
        this.renderer = renderer;
    }
    
    @Override
    public final void run() {
        // The shown wallpaper becomes the choice, and a running wallpaper refreshes to it.
        renderer.saveShownWallpaper(System.nanoTime(), true);
        LocalBroadcaster.getInstance(renderer.context).sendBroadcast(new Intent("pridaza.intent.action.wallpaper.data.updated"));
        final Toast toast = Toast.makeText(renderer.context, R.string.runwallpaperlisttext, Toast.LENGTH_LONG);
        toast.show();
        
        final Intent chooseWpIntent = new Intent();
        chooseWpIntent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
        // NEW_TASK is needed because the renderer context may not be an activity.
        chooseWpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        renderer.context.startActivity(chooseWpIntent);
    }
}
