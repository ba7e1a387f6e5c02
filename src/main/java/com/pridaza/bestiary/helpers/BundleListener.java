/*
 * A callback that receives one Bundle, such as a reply from the service.
 */
package com.pridaza.bestiary.helpers;

import android.os.Bundle;

public interface BundleListener {
	void deliver(Bundle bundle);
}
