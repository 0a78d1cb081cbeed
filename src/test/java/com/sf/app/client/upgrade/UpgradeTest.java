package com.sf.app.client.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sf.app.client.upgrade.data.UProxyInfo;
import com.sf.app.client.upgrade.ui.ProxyUI;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpgradeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Lays out parent/sfclient; with a url, its framework plugin jar names that update server. */
	static File client(File parent, String url) throws IOException {
		File client = new File(parent, "sfclient");
		new File(client, "plugins").mkdirs();
		if (null != url) {
			try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(client, "plugins/com.sf.framework.client.jar")))) {
				jar.putNextEntry(new JarEntry("com/sf/framework/META-INF/config/sysconfig.properties"));
				jar.write(("upgrade.url=" + url + "\n").getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return client;
	}

	static <T> List<T> find(Container container, Class<T> type) {
		List<T> result = new ArrayList<T>();
		for (Component child : container.getComponents()) {
			if (type.isInstance(child)) {
				result.add(type.cast(child));
			}
			if (child instanceof Container) {
				result.addAll(find((Container) child, type));
			}
		}
		return result;
	}

	private static List<Frame> visibleFrames() {
		List<Frame> result = new ArrayList<Frame>();
		for (Frame frame : Frame.getFrames()) {
			if (frame.isVisible()) {
				result.add(frame);
			}
		}
		return result;
	}

	// A failed start shows a modal dialog, so the time limit turns that into a failure
	@Test(timeout = 30000)
	public void startOpensTheWindowOnTheClientFolderOnly() throws Exception {
		Upgrade.main(new String[0]);
		assertTrue(visibleFrames().isEmpty());

		Upgrade.main(new String[] { client(tmp.getRoot(), null).getPath() });
		List<Frame> frames = visibleFrames();
		assertEquals(1, frames.size());
		Frame frame = frames.get(0);
		try {
			assertEquals("SF", frame.getTitle());
			assertEquals("修复", find(frame, JButton.class).get(0).getText());
			assertEquals(1, find(frame, ProxyUI.class).size());
		} finally {
			frame.dispose();
		}
	}

	@Test
	public void serverAddressComesFromTheFrameworkJar() throws Exception {
		String url = "http://127.0.0.1:18080/deploy";
		assertEquals(url, new UCore(client(tmp.newFolder(), url).getPath()).getInfo().getUrlServer());
		assertEquals("http://download.example:8080/deploy", new UCore(client(tmp.newFolder(), null).getPath()).getInfo().getUrlServer());
	}

	@Test
	public void savedProxyFillsAndEnablesTheProxyPanel() throws Exception {
		File client = client(tmp.getRoot(), null);
		UCore plain = new UCore(client.getPath());
		assertFalse(find(new ProxyUI(plain), JTextField.class).get(0).isEnabled());
		assertFalse(plain.getInfo().isUseProxy());

		new File(client, "data").mkdirs();
		Files.write(new File(client, "data/usercache.cache").toPath(),
				"proxyEnable=true\nproxyHost=proxy.test\nproxyPort=3128\nproxyUserName=bob\nproxyPassword=secret\n".getBytes(StandardCharsets.ISO_8859_1));
		UCore core = new UCore(client.getPath());
		ProxyUI proxyUI = new ProxyUI(core);
		UProxyInfo info = proxyUI.getProxyInfo();
		assertEquals("proxy.test", info.getIp());
		assertEquals("3128", info.getPort());
		assertEquals("bob", info.getUser());
		assertEquals("secret", info.getPwd());
		for (JTextField field : find(proxyUI, JTextField.class)) {
			assertTrue(field.isEnabled());
		}
		assertTrue(core.getInfo().isUseProxy());
	}

	@Test
	public void proxyButtonSwitchesTheProxyOnAndOff() throws Exception {
		UCore core = new UCore(client(tmp.getRoot(), null).getPath());
		ProxyUI proxyUI = new ProxyUI(core);
		JButton button = find(proxyUI, JButton.class).get(0);
		JTextField host = find(proxyUI, JTextField.class).get(0);
		assertEquals("使用代理", button.getText());

		button.doClick();
		assertTrue(host.isEnabled());
		assertTrue(core.getInfo().isUseProxy());
		assertEquals("取消代理", button.getText());

		button.doClick();
		assertFalse(host.isEnabled());
		assertFalse(core.getInfo().isUseProxy());
		assertEquals("使用代理", button.getText());
	}

	@Test
	public void proxyCheckRejectsAProxyWithoutHost() throws Exception {
		UCore core = new UCore(client(tmp.getRoot(), null).getPath());
		ProxyUI proxyUI = new ProxyUI(core);
		assertNull(core.checkConnection(proxyUI.getProxyInfo()));

		find(proxyUI, JButton.class).get(0).doClick();
		assertEquals("无法连接服务器，请检查代理配置!", core.checkConnection(proxyUI.getProxyInfo()));
	}
}
