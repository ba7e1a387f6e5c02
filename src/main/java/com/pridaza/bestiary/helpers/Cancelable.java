/*
 * Token handed back for a download; cancel() marks it, and running work polls isCancelled().
 */
package com.pridaza.bestiary.helpers;

public interface Cancelable {
    void cancel();

    boolean isCancelled();
}
