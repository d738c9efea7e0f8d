/*
 * Receives Android connectivity-change broadcasts through one shared instance and passes them on
 * to NetworkChangeListener callbacks. register and unregister attach and detach the receiver using
 * the context from SystemEnvironment, and record the result in registered. Each broadcast restarts
 * a delayed message on a static handler built around this receiver. notifyListeners calls
 * onNetworkChanged on each listener in the order they were added.
 */
package com.tencent.tmassistantbase.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;

import com.tencent.tmassistantbase.util.SystemEnvironment;
import com.tencent.tmassistantbase.util.TMLog;

import java.util.ArrayList;
import java.util.Iterator;

public class NetworkMonitorReceiver extends BroadcastReceiver {
	
	/**
	 * Created lazily by getInstance; unregister does nothing while this is still null.
	 */
	protected static NetworkMonitorReceiver instance = null;
	protected boolean registered = false;
	
	protected static Handler handler = null;
	
	ArrayList listeners = new ArrayList();
	
	public synchronized static NetworkMonitorReceiver getInstance() {
		if(instance == null) {
			instance = new NetworkMonitorReceiver();
		}
		return instance;
	}
	
	public void addListener(NetworkChangeListener listener) {
		// Null listeners and ones already present are ignored, so adding the same listener twice
		// leaves one entry.
		if(!listeners.contains(listener) && listener != null) {
			listeners.add(listener);
		}
	}
	
	public void register() {
		Context context = SystemEnvironment.getInstance().getContext();
		// Without a context nothing is registered and registered keeps its previous value.
		if(context == null) {
			return;
		}
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		try {
        	context.registerReceiver(this, intentFilter);
        	registered = true;
		}catch(Throwable e) {
			registered = false;
			e.printStackTrace();
		}
	}

	public void removeListener(NetworkChangeListener listener) {
		if(listener != null) {
			listeners.remove(listener);
		}
	}
	
	public void unregister() {
		if(instance == null) {
			return;
		}
		
		Context context = SystemEnvironment.getInstance().getContext();
		if(context == null) {
			return;
		}
		try {
			// Guarded because unregistering a receiver that was never registered throws.
			if(registered) {
				context.unregisterReceiver(this);
				registered = false;
			}
		}catch(Throwable e) {
			e.printStackTrace();
		}
	}
	
	public void notifyListeners() {
		Iterator it = listeners.iterator();
		while(it.hasNext()) {
			((NetworkChangeListener)it.next()).onNetworkChanged();
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		TMLog.i("NetworkMonitorReceiver", "network changed!");
		// listeners are notified after a delay so that bursts of changes collapse into one
		if(handler == null) {
			handler = new NetworkChangeHandler(this);
		}
		// Dropping any pending message first means three broadcasts one second apart yield one
		// message, sent 3500 ms after the last.
		handler.removeMessages(NetworkChangeHandler.MSG_NETWORK_CHANGED);
		Message msg = Message.obtain();
		msg.what = NetworkChangeHandler.MSG_NETWORK_CHANGED;
		handler.sendMessageDelayed(msg, 3500);
	}
}
