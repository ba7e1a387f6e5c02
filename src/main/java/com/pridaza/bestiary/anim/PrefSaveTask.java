/*
 * Writes one id-keyed string into the cache's SharedPreferences when run on the worker queue;
 * AnimCache.saveString posts it after already updating its in-memory copy.
 */
package com.pridaza.bestiary.anim;

import android.content.SharedPreferences;

import com.pridaza.bestiary.RenderGlobals;

final class PrefSaveTask implements Runnable
{
    PrefSaveTask(final AnimCache cache, final int key, final String value)
    {
        this.cache = cache;
        this.key = key;
        this.value = value;
    }
    
    @Override
    public final void run()
    {
                // Takes the same lock as the direct write in saveString, so the two kinds of write
                // never overlap.
                synchronized (RenderGlobals.LOCK) {
                    SharedPreferences.Editor editor = this.cache.prefs.edit();
                    editor.putString(String.valueOf(this.key), this.value);
                    editor.commit();
                }
    }
    
    final AnimCache cache;
    private final int key;
    private final String value;
}
