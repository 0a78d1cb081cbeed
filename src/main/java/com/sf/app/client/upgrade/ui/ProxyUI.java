/*
 * Builds a titled panel with host, port, user and password fields and one toggle button, and tells
 * UCore whether a proxy is in use. The enabled state of proxyBox decides everything. useProxy
 * flips it, passes it to core.setUseProxy and relabels the button, and isUseProxy reads it back.
 * Saved proxy values from core's UpgradeInfo fill the fields, and getProxyInfo copies the current
 * field text into a new UProxyInfo.
 */
package com.sf.app.client.upgrade.ui;

import com.sf.app.client.upgrade.UCore;
import com.sf.app.client.upgrade.data.UProxyInfo;
import com.sf.app.client.upgrade.data.UpgradeInfo;
import com.sf.app.client.upgrade.util.CommonUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class ProxyUI extends JPanel {
	private static final long serialVersionUID = 1L;
	private UCore core;
	private Box proxyBox;
	private JTextField ip;
	private JTextField port;
	private JTextField user;
	private JPasswordField pwd;
	private JButton btn;

	public ProxyUI(UCore core) {
		this.core = core;
		init();
		// useProxy runs here once after init. When saved settings exist, init has already called
		// it, so the state is toggled twice in total.
		useProxy();
	}

	private void init() {
		Box container = Box.createVerticalBox();
		this.add(container, BorderLayout.CENTER);
		proxyBox = Box.createVerticalBox();
		container.add(proxyBox);
		btn = new JButton();
		// Each click flips the proxy state through useProxy.
		btn.addActionListener((e) -> useProxy());
		container.add(btn);
		container.setBorder(BorderFactory.createTitledBorder("代理"));
		ip = new JTextField(10);
		port = new JTextField(10);
		user = new JTextField(10);
		pwd = new JPasswordField(10);
		addLine(proxyBox, "主机:", ip);
		addLine(proxyBox, "端口:", port);
		addLine(proxyBox, "用户:", user);
		addLine(proxyBox, "密码:", pwd);
		UpgradeInfo info = core.getInfo();
		UProxyInfo userProxySetting = info.getUserProxySetting();
		if (null != userProxySetting) {
			ip.setText(userProxySetting.getIp());
			port.setText(userProxySetting.getPort());
			user.setText(userProxySetting.getUser());
			pwd.setText(userProxySetting.getPwd());
			useProxy();
		}
	}

	// Toggles the proxy fields between enabled and disabled
	private void useProxy() {
		// The new state is the opposite of proxyBox's current enabled flag. Core gets the value
		// read back from proxyBox after the change, not a separately computed flag.
		CommonUtil.enableChildren(proxyBox, !proxyBox.isEnabled());
		core.setUseProxy(proxyBox.isEnabled());
		resetBtnText();
	}

	private void resetBtnText() {
		btn.setText(proxyBox.isEnabled() ? "取消代理" : "使用代理");
	}
	
	/**
	 * Unlike useProxy, this leaves core untouched. UpgradeUI calls it only when core reports no
	 * proxy, to disable the fields again after enableMain has re-enabled all controls.
	 */
	public void disableProxy() {
		CommonUtil.enableChildren(proxyBox, false);
		resetBtnText();
	}

	private void addLine(Box box, String label, JComponent comp) {
		box.add(buildLine(label, comp));
		box.add(Box.createVerticalStrut(5));
	}

	/**
	 * Each row is a right-aligned label fixed at 70x20 pixels, a 5-pixel gap and the field, so the
	 * fields line up in one column.
	 */
	private Box buildLine(String label, JComponent comp) {
		Box box = Box.createHorizontalBox();
		JLabel l = new JLabel(label);
		l.setHorizontalAlignment(SwingConstants.RIGHT);
		l.setPreferredSize(new Dimension(70, 20));
		box.add(l);
		box.add(Box.createHorizontalStrut(5));
		box.add(comp);
		return box;
	}

	public UProxyInfo getProxyInfo() {
		UProxyInfo info = new UProxyInfo();
		info.setIp(ip.getText());
		info.setPort(port.getText());
		info.setUser(user.getText());
		// getPassword returns a char array, which is turned into a String here for UProxyInfo.
		info.setPwd(new String(pwd.getPassword()));
		return info;
	}
	
	public boolean isUseProxy() {
		return proxyBox.isEnabled();
	}
}
