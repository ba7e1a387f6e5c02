/*
 * Connects a LuaHost to a billing service reached by binding an intent. onStartCommand reads the
 * int extra "meth" and either forwards events, frames and received intents to the host, or queues
 * a billing request. sendRequest returns null while no binder is connected. In that case
 * queueRequest stores the request under lock, keyed by its request id, and onServiceConnected
 * replays stored requests once the binder arrives. A failed remote call drops the binder and binds
 * again, limited by one retry counter shared by every attempt.
 */
package com.pridaza.bestiary.helpers;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BService extends Service implements ServiceConnection {
	
	LuaHost host;
	
	private final Object lock = new Object();
	private IMarketBillingService billingService;
	private int retryCount = 0;

	private final Map pendingRequests = new HashMap();

	public BService() {
	}

	/**
	 * Attaches the given context before anything calls getApplicationContext, since that call
	 * needs a base context; then it creates the host and starts binding.
	 */
	public BService(Context context) {
		this();
		attachBaseContext(context);
		host = new LuaHost(getApplicationContext(), "areg", this);
		bindMarketService();
	}

	// Sends the request right away, or keeps it until the billing service is connected.
	private Bundle queueRequest(int reqId, Bundle request, BundleListener responseCallback) {
		// Holding lock across both the send and the store means onServiceConnected cannot replay
		// the map between a failed send and its put.
		synchronized (lock) {
			Bundle result = sendRequest(request);
			if (result == null) {
				ServiceTask serviceTask = new ServiceTask(this, request, responseCallback);
				pendingRequests.put(reqId, serviceTask);
			} else {
				responseCallback.deliver(result);
			}
		}
		return null;
	}

	private boolean bindMarketService() {
		// Counted before the attempt, so a thrown SecurityException also uses up a retry.
		retryCount ++;
		try {
			Intent i = new Intent("com.android.vending.billing.MarketBillingService.BIND");
			i.setPackage("com.android.vending");
			if (bindService(i, this, Context.BIND_AUTO_CREATE)) {
				return true;
			}
		} catch (SecurityException e) {
		}
		return false;
	}

	public final Bundle sendRequest(Bundle bundle) {
		Bundle response = null;
		synchronized (lock) {
			if (billingService == null) {
				return response;
			}
		}
		try {
			response = billingService.sendBillingRequest(bundle);
		} catch (RemoteException e) {
			billingService = null;
			// The counter is never reset here, so after ten bind attempts in all, no further
			// rebinding happens.
			if (retryCount < 10) {
				bindMarketService();
			}
		} catch (final NullPointerException ne) {
			Toast.makeText(getApplicationContext(), "ANDROID MARKET, NULL POINTER! " + retryCount, Toast.LENGTH_SHORT).show();
			if (billingService != null) {
				unbindService(this);
			}
			billingService = null;
			if (retryCount < 10) {
				bindMarketService();
			}
		}
		return response;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		host = new LuaHost(this.getApplicationContext(), "areg");
		bindMarketService();
	}
	
	@Override
	public void onDestroy() {
		if (host != null) {
			host.shutdown();
		}
		try {
			unbindService(this);
		} catch (IllegalArgumentException ex) {
		}
		super.onDestroy();
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		synchronized (lock) {
			billingService = IMarketBillingService.Stub.asInterface(service);
			List completedTasks = new ArrayList();
			// HashMap gives no fixed order, so stored requests are replayed in whatever order it
			// iterates.
			for (Iterator it = pendingRequests.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry entry = (Map.Entry) it.next();
				int reqId = ((Integer) entry.getKey()).intValue();
				BooleanTask task = (BooleanTask) entry.getValue();
				// The first task that returns false ends the replay; it and every task not yet
				// reached stay stored.
				if (task.execute()) {
					completedTasks.add(Integer.valueOf(reqId));
				} else {
					break;
				}
			}
			for (Iterator it = completedTasks.iterator(); it.hasNext(); ) {
				Integer requestId = (Integer) it.next();
				pendingRequests.remove(requestId);
			}
			completedTasks.clear();
		}
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
		billingService = null;
	}
	
	 @Override
	public int onStartCommand(Intent intent, int flags, int startId) {		 
		 if (intent != null) {
			int luaReqId;
			String reqData;
			switch (intent.getIntExtra("meth", 0)) {
			case 1:
				if (host != null) {
					reqData = intent.getStringExtra("prd");
					host.postEvent(reqData);
				}
				break;
			case 3:
				if (host != null) {
					host.postFrame();
				}
				break;
			case 1001:
				Bundle answer = intent.getParcelableExtra("answ");
				luaReqId = intent.getIntExtra("lua_resp_id", 0);
				BundleDelivery delivery = new BundleDelivery(this, luaReqId);
				queueRequest(luaReqId, answer, delivery);
				break;
			// Reached from BillingReceiver, which wraps the received broadcast in the "prd" extra.
			case 2:
				Intent recIntent = (Intent)intent.getParcelableExtra("prd");
				host.postIntent(recIntent);
				break;
			default:}
			
		 }
		 // START_NOT_STICKY: if the process is killed, the system does not recreate the service
		 // just to deliver a null intent.
		 return START_NOT_STICKY;
	}
	
}
