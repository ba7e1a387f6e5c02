/*
 * Drives a purchase from the preview's script buffer through BService to the bound billing service
 * and on to the purchase activity. It then feeds billing broadcasts to BillingReceiver and checks
 * what reaches the "ESRE" preferences and the renderer. bindMarket has to run before BService
 * looks for the binding. serve delivers the service starts that Robolectric only records.
 */
package com.pridaza.bestiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.MarketBillingStandIn;
import com.pridaza.bestiary.helpers.BService;
import com.pridaza.bestiary.helpers.BillingReceiver;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Buying (script command 901) and the market's billing broadcasts, through BService and the areg
 * script, against the market's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Each request Bundle the bound billing service receives, in arrival order; the purchase test
	 * reads only the first.
	 */
	final List requests = new ArrayList();

	// The market's billing service, bound as the system would bind it.
	void bindMarket() {
		Intent bind = new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending");
		// Robolectric answers a bindService for exactly this intent with this component and
		// binder. The anonymous subclass records each request, then answers as its superclass
		// does.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), new MarketBillingStandIn(app) {
			@Override
			public Bundle sendBillingRequest(Bundle request) {
				requests.add(request);
				return super.sendBillingRequest(request);
			}
		});
	}

	// The system's part: BService, created for the intent that started it, gets the intents that
	// are started for it later, while the main thread and the clock run, until done or 25 seconds.
	BService serve(Intent start, java.util.function.BooleanSupplier done) throws InterruptedException {
		// Robolectric runs no started service by itself, so the first intent builds, creates and
		// starts BService by hand. Later starts aimed at BService go to this same instance;
		// intents for other components are taken from the queue and dropped.
		BService service = Robolectric.buildService(BService.class, start).create().startCommand(0, 0).get();
		// 500 rounds of a 10 ms sleep and 50 ms of main-looper time give about 5 s real and 25 s
		// looper time. done is checked before each round, and the method returns even if done
		// never holds, leaving the verdict to the caller's asserts.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Intent next = shadowOf(app).getNextStartedService();
			if (next != null && new ComponentName(app, BService.class).equals(next.getComponent())) {
				service.onStartCommand(next, 0, 0);
			}
		}
		return service;
	}

	@Test
	public void aBuyReachesTheMarketAndItsPurchaseScreenUnpaid() throws InterruptedException {
		bindMarket();
		// The services queued by the launch are cleared next, so the next started service read
		// below is the one the buy command causes.
		CybMain preview = CybMainTest.launchAgain(new Intent());
		shadowOf(app).clearStartedServices();
		Frames.show(preview.renderer, 1);
		// Command 901 with the product name as text is queued; the frame drawn after it is what
		// starts BService.
		Frames.command(preview.renderer, "fish_full", 901);
		Frames.draw(preview.renderer, 1);
		final Intent[] started = new Intent[1];
		// The condition stores the next started activity in started[0] as a side effect, so the
		// loop stops on the first activity BService starts and keeps it for the asserts.
		serve(shadowOf(app).getNextStartedService(), () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		Bundle request = (Bundle) requests.get(0);
		assertEquals("REQUEST_PURCHASE", request.getString("BILLING_REQUEST"));
		assertEquals("fish_full", request.getString("ITEM_ID"));
		assertEquals(app.getPackageName(), request.getString("PACKAGE_NAME"));
		assertEquals(MRunEmptyActivity.class.getName(), started[0].getComponent().getClassName());
		// setup runs onCreate, which starts the PendingIntent from its "ddd" extra and finishes at
		// once, so the next started activity is the one that PendingIntent carries.
		MRunEmptyActivity purchase = Robolectric.buildActivity(MRunEmptyActivity.class, started[0]).setup().get();
		assertTrue(purchase.isFinishing());
		assertEquals("com.android.vending.billing.CHECKOUT", shadowOf(app).getNextStartedActivity().getAction());
		// Nothing was paid, so no E1 entry is stored.
		assertFalse(app.getSharedPreferences("ESRE", 0).contains("E1"));
	}

	@Test
	public void aBillingBroadcastIsStoredAndTheScriptsReadAgain() throws InterruptedException {
		final SharedPreferences prefs = app.getSharedPreferences("ESRE", 0);
		WallpaperRenderer renderer = WallpaperRendererTest.preview();
		Frames.show(renderer, 1);
		// request_id is a long 7 and response_code 0; the stored E1 value shows the id as the
		// string "7", followed by the code.
		Intent broadcast = new Intent("com.android.vending.billing.RESPONSE_CODE").putExtra("request_id", 7L).putExtra("response_code", 0);
		// Extras of many non-ASCII characters, past what the script's input holds, come first.
		new BillingReceiver().onReceive(app, new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").putExtra("inapp_signed_data", "\u00e9".repeat(16500)));
		// Each onReceive queues a start of BService, and serve delivers those starts in order.
		new BillingReceiver().onReceive(app, broadcast);
		// Waits until the renderer's pendingReset flag is set.
		serve(shadowOf(app).getNextStartedService(), () -> renderer.pendingReset);
		assertEquals("[\"7\",0]", prefs.getString("E1", ""));
		Frames.draw(renderer, 1);
		// Only the frame after the reset is expected to show the new value in sceneBuffer[259],
		// compared with zero tolerance.
		assertEquals(11501.0f, renderer.sceneBuffer[259], 0.0f);
	}
}
