/*
 * Sends one binary POST to the configured server URL and reports the outcome to the owning
 * HttpRequestState through onRequestFinished. Each return yields REQUEST_RESULT. The connection is
 * kept in owner.connection while the request runs, and the finally block disconnects and clears
 * it. For cmwap, 3gwap, uniwap and ctwap APNs the connection goes through an HTTP proxy from
 * ProxyConfig, otherwise it is opened directly. A usable response body is passed on with code 0,
 * and each kind of failure is reported with its own numeric code and null data.
 */
package com.tencent.tmassistantbase.network;

import android.text.TextUtils;

import com.tencent.tmassistantbase.common.ConfigManager;
import com.tencent.tmassistantbase.util.DebugLog;
import com.tencent.tmassistantbase.util.StreamUtils;
import com.tencent.tmassistantbase.util.SystemEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.Callable;

class PostHttpRequestTask implements Callable {
	final HttpRequestState owner;
	final byte[] requestData;

	PostHttpRequestTask(HttpRequestState owner, byte[] requestData) {
		this.owner = owner;
		this.requestData = requestData;
	}

	public Integer postRequest() {
		OutputStream os = null;
		InputStream is = null;
		try {
			String serverUrl = ConfigManager.getInstance().getServerUrl();
			URL url = new URL(serverUrl);
			
			DebugLog.log("PostHttpRequest", "jxlhPush serverUrl=" + url);
			String apn = SystemEnvironment.getApnName();
			// A null or empty APN, or one not named below, skips the proxy branches entirely.
			if(!TextUtils.isEmpty(apn)) {
				if(apn.equalsIgnoreCase("cmwap") 
						|| apn.equalsIgnoreCase("3gwap") 
						|| apn.equalsIgnoreCase("uniwap")) {
					//dealing with cmwap like networks
					Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
							ProxyConfig.CMWAP_HOST, ProxyConfig.PROXY_PORT));
					owner.connection = (HttpURLConnection)url.openConnection(proxy);
				}else if(apn.equalsIgnoreCase("ctwap")) {
					//dealing with ctwap like networks
					Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
							ProxyConfig.CTWAP_HOST, ProxyConfig.PROXY_PORT));
					owner.connection = (HttpURLConnection)url.openConnection(proxy);
				}
			}
			
			// Opens a direct connection whenever neither proxy branch assigned one.
			if(owner.connection == null) {
				owner.connection = (HttpURLConnection)(url.openConnection());
			}
			owner.connection.setDoOutput(true);
			owner.connection.setDoInput(true);
			owner.connection.setUseCaches(false);
			owner.connection.addRequestProperty("User-Agent", "AssistantDownloader");
			owner.connection.addRequestProperty("Content-Type", "application/octet-stream");
			// Hitting either 30-second limit raises SocketTimeoutException, which is reported as
			// 602.
			owner.connection.setConnectTimeout(30000);
			owner.connection.setReadTimeout(30000);
			
			os = owner.connection.getOutputStream();

			os.write(requestData);
			os.flush();

			is = owner.connection.getInputStream();
			
			if (owner.connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				if (is != null) {
					byte[] data = StreamUtils.readBytes(is);
					// A body of four bytes or fewer counts as failure: five bytes is forwarded
					// with code 0, four bytes reports 701 with null data.
					if (data != null && data.length > 4) {
						owner.onRequestFinished(requestData, data, 0);
						return HttpRequestState.REQUEST_RESULT;
					} else {
						owner.onRequestFinished(requestData, null, 701);
						return HttpRequestState.REQUEST_RESULT;
					}
				} else {
					owner.onRequestFinished(requestData, null, 701);
					return HttpRequestState.REQUEST_RESULT;
				}
			} else {
				owner.onRequestFinished(requestData, null, 701);
				return HttpRequestState.REQUEST_RESULT;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			owner.onRequestFinished(requestData, null, 700);
			return HttpRequestState.REQUEST_RESULT;
		} catch (ConnectException e) {
			e.printStackTrace();
			owner.onRequestFinished(requestData, null, 1);
			return HttpRequestState.REQUEST_RESULT;
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			owner.onRequestFinished(requestData, null, 602);
			return HttpRequestState.REQUEST_RESULT;
		} catch (Exception e) {
			e.printStackTrace();
			owner.onRequestFinished(requestData, null, 604);
			return HttpRequestState.REQUEST_RESULT;
		} finally {
			// close stream
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (os != null) {
				try {
					os.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}

			// close conn
			if (owner.connection != null) {
				owner.connection.disconnect();
				// Clearing the shared field lets the next request on the same owner open a fresh
				// connection at the null check instead of reusing a disconnected one.
				owner.connection = null;
			}
		}
	}
	
	/**
	 * Callable entry point for executors. The Integer from postRequest is returned as a plain
	 * Object.
	 */
	@Override
	public Object call() {
		return postRequest();
	}
}
