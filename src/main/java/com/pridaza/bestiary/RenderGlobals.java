/*
 * Process-wide lock object and shared current id, starting at -1.
 */
package com.pridaza.bestiary;

public final class RenderGlobals {
    public static final Object LOCK = new Object();
    public static int currentId = -1;
}
