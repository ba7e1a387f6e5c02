/*
 * A one-method task that reports through its boolean result whether it succeeded.
 */
package com.pridaza.bestiary.helpers;

public interface BooleanTask {
	boolean execute();
}
