/*
 * No-argument callback that NetworkMonitorReceiver.notifyListeners invokes on each registered
 * listener.
 */
package com.tencent.tmassistantbase.network;

public interface NetworkChangeListener {
	public void onNetworkChanged();
}
