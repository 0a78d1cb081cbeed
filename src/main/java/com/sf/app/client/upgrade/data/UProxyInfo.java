package com.sf.app.client.upgrade.data;

/**
 * Plain holder of the HTTP proxy that the comparison is sent through.
 */
public class UProxyInfo {
	private String ip;
	private String port;
	private String user;
	private String pwd;
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public String getPort() {
		return port;
	}
	public void setPort(String port) {
		this.port = port;
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public String getPwd() {
		return pwd;
	}
	public void setPwd(String pwd) {
		this.pwd = pwd;
	}
}
