package com.sf.app.client.upgrade;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sf.app.client.upgrade.ui.ProxyUI;
import com.sf.app.client.upgrade.ui.UpgradeUI;
import com.sf.app.client.upgrade.util.CommonUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.UpgradeServer;

public class RepairTest {

	private static final File SAMPLE = new File("stubs/sample");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;

	@After
	public void stopServer() {
		if (null != server) {
			server.stop(0);
		}
	}

	private String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + UpgradeServer.BASE;
	}

	private static File copy(File from, File to) throws IOException {
		try (Stream<Path> files = Files.walk(from.toPath())) {
			for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
				Path dest = to.toPath().resolve(from.toPath().relativize(file));
				Files.createDirectories(dest.getParent());
				Files.copy(file, dest);
			}
		}
		return to;
	}

	/** A fresh copy of the sample client, its framework jar naming the running server. */
	private File sampleClient() throws IOException {
		return copy(new File(SAMPLE, "sfclient"), UpgradeTest.client(tmp.newFolder(), url()));
	}

	private static String read(File client, String path) throws IOException {
		return new String(Files.readAllBytes(new File(client, path).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void repairBringsTheClientToTheRelease() throws Exception {
		server = UpgradeServer.start(0, new File(SAMPLE, "release"));
		File client = sampleClient();
		File unchanged = new File(client, "readme.txt");
		unchanged.setLastModified(1000000000000L);
		// Left over from a stopped repair, and a plugin whose name begins with the updated one's
		File stale = new File(client.getParentFile(), "utemp/config/client.properties");
		stale.getParentFile().mkdirs();
		Files.write(stale.toPath(), "version=0.9\n".getBytes(StandardCharsets.UTF_8));
		File otherPlugin = new File(client, "plugins/com.sf.report.ext-1.0.jar");
		Files.write(otherPlugin.toPath(), new byte[0]);
		AtomicBoolean called = new AtomicBoolean();
		CountDownLatch finished = new CountDownLatch(1);
		new UCore(client.getPath()).startTask(() -> called.set(true), progress -> {
			if (100D == progress) {
				finished.countDown();
			}
		}, e -> false);

		assertTrue(finished.await(30, SECONDS));
		assertTrue(called.get());
		assertEquals("version=1.1\n", read(client, "config/client.properties"));
		assertEquals("report plugin 1.1\n", read(client, "plugins/com.sf.report-1.1.jar"));
		assertFalse(new File(client, "plugins/com.sf.report-1.0.jar").exists());
		assertTrue(new File(client, "plugins/com.sf.framework.client.jar").exists());
		assertTrue(otherPlugin.exists());
		assertEquals(1000000000000L, unchanged.lastModified());
		assertFalse(new File(client.getParentFile(), "utemp").exists());
		String log = read(client.getParentFile(), "applogs/upgrade-" + new SimpleDateFormat("yyyy-MM").format(new Date()) + ".log");
		assertTrue(log, log.contains("download[" + url() + "/plugins/com.sf.report-1.1.jar] end."));
		assertTrue(log, log.contains("download[" + url() + "/config/client.properties] end."));
	}

	@Test
	public void failedDownloadIsRetriedOnYesAndStopsOnNo() throws Exception {
		for (boolean retry : new boolean[] { false, true }) {
			File release = copy(new File(SAMPLE, "release"), tmp.newFolder());
			stopServer();
			server = UpgradeServer.start(0, release);
			File client = sampleClient();
			File plugin = new File(release, "plugins/com.sf.report-1.1.jar");
			File aside = new File(release, "aside");
			List<UpgradeException> failures = new ArrayList<UpgradeException>();
			AtomicBoolean called = new AtomicBoolean();
			AtomicBoolean moved = new AtomicBoolean();
			CountDownLatch ended = new CountDownLatch(1);
			new UCore(client.getPath()).startTask(() -> called.set(true), progress -> {
				// The first report comes once the temp folder is made, before any download
				if (moved.compareAndSet(false, true)) {
					plugin.renameTo(aside);
				} else if (100D == progress) {
					ended.countDown();
				}
			}, e -> {
				failures.add(e);
				aside.renameTo(plugin);
				if (!retry) {
					ended.countDown();
				}
				return retry;
			});

			assertTrue(ended.await(30, SECONDS));
			assertEquals(1, failures.size());
			assertEquals(UpgradeException.TYPE_PROGRESS_ERR, failures.get(0).getType());
			assertEquals(retry, called.get());
			assertEquals(retry, new File(client, "plugins/com.sf.report-1.1.jar").exists());
		}
	}

	@Test
	public void fileThatCannotBeReplacedFailsTheRepair() throws Exception {
		server = UpgradeServer.start(0, new File(SAMPLE, "release"));
		File client = sampleClient();
		// A folder that is not empty stands where the release's file goes
		File props = new File(client, "config/client.properties");
		props.delete();
		new File(props, "keep").mkdirs();
		AtomicBoolean called = new AtomicBoolean();
		List<UpgradeException> failures = new ArrayList<UpgradeException>();
		CountDownLatch ended = new CountDownLatch(1);
		new UCore(client.getPath()).startTask(() -> {
			called.set(true);
			ended.countDown();
		}, progress -> {
		}, e -> {
			failures.add(e);
			ended.countDown();
			return false;
		});

		assertTrue(ended.await(30, SECONDS));
		assertFalse(called.get());
		assertEquals(1, failures.size());
		assertEquals("version=1.1\n", read(client.getParentFile(), "utemp/config/client.properties"));
	}

	@Test
	public void answerOutsideTheClientFolderIsNeverDownloaded() throws Exception {
		AtomicInteger downloads = new AtomicInteger();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(UpgradeServer.BASE + "/compare", exchange -> {
			byte[] body = URLEncoder.encode("{\"/../x\":\"x\"}", "UTF-8").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.createContext(UpgradeServer.BASE + "/x", exchange -> {
			downloads.incrementAndGet();
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		File client = UpgradeTest.client(tmp.newFolder(), url());
		CountDownLatch finished = new CountDownLatch(1);
		new UCore(client.getPath()).startTask(() -> {
		}, progress -> {
			if (100D == progress) {
				finished.countDown();
			}
		}, e -> false);

		assertTrue(finished.await(30, SECONDS));
		assertEquals(0, downloads.get());
		assertFalse(new File(client.getParentFile(), "x").exists());
	}

	@Test
	public void comparisonGoesThroughTheSavedProxy() throws Exception {
		// The stand-in plays the proxy for a server name that cannot be reached without one; it
		// serves the client's own files, so nothing differs and nothing is downloaded
		File client = copy(new File(SAMPLE, "sfclient"), UpgradeTest.client(tmp.newFolder(), "http://update.invalid/deploy"));
		server = UpgradeServer.start(0, client);
		new File(client, "data").mkdirs();
		Files.write(new File(client, "data/usercache.cache").toPath(), ("proxyEnable=true\nproxyHost=127.0.0.1\nproxyPort=" + server.getAddress().getPort()
				+ "\nproxyUserName=bob\nproxyPassword=secret\n").getBytes(StandardCharsets.ISO_8859_1));
		UCore core = new UCore(client.getPath());
		assertNull(core.checkConnection(new ProxyUI(core).getProxyInfo()));
		CountDownLatch called = new CountDownLatch(1);
		core.startTask(called::countDown, progress -> {
		}, e -> false);

		assertTrue(called.await(30, SECONDS));

		// A download server that asks for a login is not handed the proxy's
		List<String> logins = new ArrayList<String>();
		HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		files.createContext("/", exchange -> {
			logins.add(exchange.getRequestHeaders().getFirst("Authorization"));
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"files\"");
			exchange.sendResponseHeaders(401, -1);
			exchange.close();
		});
		files.start();
		try {
			CommonUtil.download("http://127.0.0.1:" + files.getAddress().getPort() + "/deploy/readme.txt", in -> {
			});
		} catch (IOException e) {
			// 401 once no login is given
		} finally {
			files.stop(0);
		}
		assertEquals(Collections.singletonList(null), logins);
	}

	@Test
	public void clientIsStartedAgainByTheExitHook() throws Exception {
		File client = copy(new File(SAMPLE, "sfclient"), UpgradeTest.client(tmp.newFolder(), null));
		// The hook that the success dialog registers runs when the program exits
		Method bootClient = UpgradeUI.class.getDeclaredMethod("bootClient");
		bootClient.setAccessible(true);
		((Thread) bootClient.invoke(new UpgradeUI(client.getPath()))).run();

		File started = new File(client.getParentFile(), "sfclient-started.txt");
		for (int i = 0; i < 100 && started.length() == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals("sfclient.exe stand-in started\n", read(client.getParentFile(), "sfclient-started.txt"));
	}

	@Test(expected = ConnectException.class)
	public void unreachableServerFailsTheStart() throws Exception {
		int port;
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = closed.getLocalPort();
		}
		new UCore(UpgradeTest.client(tmp.newFolder(), "http://127.0.0.1:" + port + "/deploy").getPath()).startTask(() -> {
		}, progress -> {
		}, e -> false);
	}
}
