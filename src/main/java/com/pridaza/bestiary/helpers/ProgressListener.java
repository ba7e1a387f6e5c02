/*
 * Declares no methods, so implementing it needs nothing.
 */
package com.pridaza.bestiary.helpers;

public interface ProgressListener {
}
