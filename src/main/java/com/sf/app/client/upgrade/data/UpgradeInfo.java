/*
 * Holds the settings for one repair run as plain mutable fields: the server address, the proxy
 * flag, the client folder and its parent, and the saved proxy values.
 */
package com.sf.app.client.upgrade.data;

public class UpgradeInfo {
	private String urlServer;
	private boolean useProxy;
	/**
	 * UpgradeUI looks for sfclient.exe directly inside this folder when it starts the client after
	 * a successful repair.
	 */
	private String pathClient;
	private String pathClientParent;
	/**
	 * ProxyUI fills its fields from this when it is non-null; otherwise they stay empty.
	 */
	private UProxyInfo userProxySetting;
	public String getUrlServer() {
		return urlServer;
	}
	public void setUrlServer(String urlServer) {
		this.urlServer = urlServer;
	}
	public boolean isUseProxy() {
		return useProxy;
	}
	public void setUseProxy(boolean useProxy) {
		this.useProxy = useProxy;
	}
	public String getPathClient() {
		return pathClient;
	}
	public void setPathClient(String pathClient) {
		this.pathClient = pathClient;
	}
	public String getPathClientParent() {
		return pathClientParent;
	}
	public void setPathClientParent(String pathClientParent) {
		this.pathClientParent = pathClientParent;
	}
	public UProxyInfo getUserProxySetting() {
		return userProxySetting;
	}
	public void setUserProxySetting(UProxyInfo userProxySetting) {
		this.userProxySetting = userProxySetting;
	}
}
