/*
 * Drives a client self-update. On construction it reads the update server URL from a properties
 * resource inside a plugin jar, and optional proxy settings from a user cache file, storing both
 * in one UpgradeInfo. startTask sends the local file checksums from CommonUtil.getFilesMD5 to the
 * server's compare endpoint and turns each returned entry into a download step. It queues these on
 * an UpgradeTask between steps that recreate a temp folder, move the downloaded files into place,
 * empty the temp folder and run the callback. The task runs on a new thread, so the callback and
 * handlers are called from that thread.
 */
package com.sf.app.client.upgrade;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sf.app.client.upgrade.data.UProxyInfo;
import com.sf.app.client.upgrade.data.UpgradeInfo;
import com.sf.app.client.upgrade.util.CommonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Function;

public class UCore {

	private UpgradeTask task;
	private UpgradeInfo info;

	/**
	 * The logger is set up first so that errors while reading the server path and proxy file reach
	 * the log file. Task and info must exist before searchInfo, which writes into info.
	 */
	public UCore(String pathClient) throws Exception {
		ULogger.getInstance().init(pathClient);
		this.task = new UpgradeTask();
		this.info = new UpgradeInfo();
		this.searchInfo(pathClient);
	}

	private void searchInfo(String pathClient) throws Exception {
		String urlServer = this.getServerPath(pathClient);
		this.info.setUrlServer(urlServer);
		this.info.setPathClient(pathClient);
		File file = new File(pathClient);
		File parentFile = file.getParentFile();
		// The parent folder is where the utemp work folder and the sfclient target paths are
		// built.
		this.info.setPathClientParent(parentFile.getAbsolutePath());
		// getProxyInfo may also set useProxy on info, so info must already exist here.
		this.info.setUserProxySetting(this.getProxyInfo(pathClient));
	}

	/**
	 * Reads data/usercache.cache under the client path as Java properties. A proxy is returned
	 * only when proxyEnable is exactly "true"; otherwise the result is null. Any read failure,
	 * such as a missing file, is logged and also gives null. useProxy is set to true only on
	 * success and is never reset to false here.
	 */
	private UProxyInfo getProxyInfo(String appPath) {
		UProxyInfo result = null;
		String userProps = appPath + File.separator + "data" + File.separator + "usercache.cache";
		FileInputStream inStream = null;
		try {
			Properties p = new Properties();
			inStream = new FileInputStream(new File(userProps));
			p.load(inStream);
			if ("true".equals(p.getProperty("proxyEnable"))) {
				result = new UProxyInfo();
				result.setIp(p.getProperty("proxyHost"));
				result.setPort(p.getProperty("proxyPort"));
				result.setUser(p.getProperty("proxyUserName"));
				result.setPwd(p.getProperty("proxyPassword"));
				this.info.setUseProxy(true);
			}
		} catch (Exception e) {
			ULogger.error("getProxyInfo err", e);
			result = null;
		} finally {
			if (null != inStream) {
				try {
					inStream.close();
				} catch (IOException e) {
					ULogger.error("getProxyInfo err", e);
				}
			}
		}
		return result;
	}

	/**
	 * Opens the jar through a short-lived URLClassLoader only to read sysconfig.properties from
	 * it. If the jar or the resource is missing, Properties.load fails on the null stream and a
	 * fixed default URL is returned instead. Closing the loader in finally releases the jar file.
	 */
	private String getServerPath(String appPath) throws Exception {
		String urlServer = "";
		String jarPath = appPath + File.separator + "plugins" + File.separator + "com.sf.framework.client.jar";
		URLClassLoader ucl = null;
		try {
			URL url = new File(jarPath).toURI().toURL();
			ucl = new URLClassLoader(new URL[] { url });
			Properties p = new Properties();
			p.load(ucl.getResourceAsStream("com/sf/framework/META-INF/config/sysconfig.properties"));
			urlServer = CommonUtil.toString(p.getProperty("upgrade.url"));
		} catch (Exception e) {
			urlServer = "http://download.example:8080/deploy";
			ULogger.error("getServerPath err", e);
		} finally {
			if (null != ucl) {
				ucl.close();
			}
		}
		return urlServer;
	}

	/**
	 * The local scan and the compare request run on the caller's thread before the list is built,
	 * so their errors are thrown from here and never reach failedHandler. Each step receives the
	 * previous step's result, so the download steps run only after rebuildTempFolder returns true.
	 */
	public void startTask(Runnable callback, Consumer<Double> progressHandler, Function<UpgradeException, Boolean> failedHandler) throws Exception {
		List<Function<Object, Object>> createTask = this.createTask(this.compare(this.getLocalMD5()));
		// Clearing keeps a repeated call from appending to the steps of an earlier run.
		this.task.clear();
		this.task.add(t -> this.rebuildTempFolder());
		this.task.addAll(createTask);
		this.task.add(t -> this.replaceFiles());
		this.task.add(t -> this.deleteTempFolder());
		// The last step passes the previous value through unchanged after running the callback.
		this.task.add(t -> {
			callback.run();
			return t;
		});
		this.task.setProgressHandler(progressHandler);
		this.task.setFailedHandler(failedHandler);
		ULogger.info("upgrade task start...");
		new Thread(this.task).start();
	}

	/**
	 * Deletes each entry CommonUtil.getFiles collects under utemp and ignores delete results. The
	 * null it returns is passed on to the callback step.
	 */
	private Object deleteTempFolder() {
		File tempFolder = this.getTempFolder();
		if (tempFolder.exists()) {
			List<File> children = new ArrayList<File>();
			CommonUtil.getFiles(tempFolder, children, true);
			for (File child : children) {
				child.delete();
			}
		}
		return null;
	}

	/**
	 * Moves each file in utemp to the same relative path under <parent>/sfclient. For example,
	 * utemp/plugins/a-2.jar goes to sfclient/plugins/a-2.jar. Older plugin jars with the same base
	 * name are deleted first. A failed move throws RuntimeException, which the task hands to
	 * failedHandler; files already moved stay where they are.
	 */
	private boolean replaceFiles() {
		File tempFolder = this.getTempFolder();
		String appPath = tempFolder.getParentFile().getAbsolutePath();
		List<File> children = new ArrayList<File>();
		CommonUtil.getFiles(tempFolder, children);
		String oldPath = appPath + File.separator + "sfclient" + File.separator + "plugins";
		List<File> plugins = new ArrayList<File>();
		// The installed plugin list is read once before the loop, so every deletion works against
		// this snapshot.
		CommonUtil.getFiles(new File(oldPath), plugins);
		for (File file : children) {
			String relativePath = this.getRelativePath(file, tempFolder);
			String destPath = appPath + File.separator + "sfclient" + relativePath;
			this.beforeReplacePlugins(plugins, relativePath);
			try {
				File destFile = new File(destPath);
				if (destFile.exists()) {
					destFile.delete();
				}
				// mkdirs followed by delete creates the parent directories while leaving the
				// destination path itself free for renameTo.
				destFile.mkdirs();
				destFile.delete();
				// renameTo reports failure by returning false rather than throwing, so it is
				// turned into an exception here.
				if (!file.renameTo(destFile)) {
					throw new IOException(destPath + " replace failed.");
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

		}
		return true;
	}

	// Deletes installed plugins named as the new plugin without its version suffix, alone or followed by '-'
	private void beforeReplacePlugins(List<File> plugins, String relativePath) {
		// For example, "/plugins/foo-1.2.jar" is cut at its first '-' to "/plugins/foo" and then
		// to "foo". Installed "foo" and "foo-1.1.jar" are deleted, but "foobar.jar" is kept.
		if (relativePath.startsWith("\\plugins") || relativePath.startsWith("/plugins")) {
			String pluginName = this.rebuildSpecifyKey(relativePath).replaceAll("\\\\", "/");
			String word = "/plugins/";
			int index = pluginName.indexOf(word);
			if (-1 != index) {
				pluginName = pluginName.substring(index + word.length(), pluginName.length());
			}
			for (File plugin : plugins) {
				if (plugin.getName().equals(pluginName) || plugin.getName().startsWith(pluginName + "-")) {
					plugin.delete();
				}
			}
		}
	}

	/**
	 * Empties an existing utemp folder, then creates it. The mkdir result becomes the first
	 * download step's input, so if mkdir returns false, every download step passes false along
	 * without downloading.
	 */
	private boolean rebuildTempFolder() {
		File file = this.getTempFolder();
		if (file.exists() && file.isDirectory()) {
			this.deleteTempFolder();
		}
		return file.mkdir();
	}

	private File getTempFolder() {
		String pathClientParent = info.getPathClientParent();
		return new File(pathClientParent + File.separator + "utemp");
	}

	/**
	 * The map is a HashMap, so the order of the download steps is not defined.
	 */
	private List<Function<Object, Object>> createTask(Map<File, String> fileMap) {
		List<Function<Object, Object>> result = new ArrayList<Function<Object, Object>>();
		fileMap.forEach((key, value) -> {
			result.add(this.createTask(key, value));
		});
		return result;
	}

	private Function<Object, Object> createTask(File key, String value) {
		return previousValue -> {
			return this.taskImpl(previousValue, key, value);
		};
	}

	/**
	 * <p>
	 * Description:下载file
	 * </p>
	 *
	 * @param key
	 * @param value
	 * @return
	 */
	private Object taskImpl(Object previousValue, File key, String value) {
		// Downloads only when the previous step produced Boolean true. Any other value is
		// forwarded unchanged, so one false or null skips every later download. A failure is
		// rethrown with the URL in the message.
		if (previousValue instanceof Boolean && (Boolean) previousValue) {
			try {
				// This overload logs begin and end entries with the elapsed milliseconds.
				ULogger.info("download[" + value + "]", () -> {
					CommonUtil.download(value, inputStream -> {
						this.download(key, inputStream);
					});
				});
				return true;
			} catch (Exception e) {
				throw new RuntimeException(value + " download failed.\n" + e.getMessage());
			}
		}
		return previousValue;
	}

	/**
	 * <p>
	 * Description:下载到临时文件夹
	 * </p>
	 *
	 * @param key
	 * @param inputStream
	 */
	private void download(File key, InputStream inputStream) {
		// Recreates the target's path relative to the client folder under utemp. For example,
		// <client>/plugins/a.jar becomes <parent>/utemp/plugins/a.jar. The bytes are copied in
		// 2048-byte chunks, and the input stream is not closed here.
		File tempFolder = this.getTempFolder();
		File parent = new File(this.info.getPathClient());
		String relativePath = this.getRelativePath(key, parent);
		String tempFilePath = tempFolder.getAbsolutePath() + File.separator + relativePath;
		File file = new File(tempFilePath);
		file.mkdirs();
		file.delete();
		FileOutputStream fos = null;
		try {
			file.createNewFile();
			fos = new FileOutputStream(file);
			byte[] buf = new byte[2048];
			int length = -1;
			while (-1 != (length = inputStream.read(buf))) {
				fos.write(buf, 0, length);
			}
			fos.flush();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			if (null != fos) {
				try {
					fos.close();
				} catch (IOException e) {
					ULogger.error("download err", e);
				}
			}
		}
	}

	/**
	 * <p>
	 * Description:客户端文件与服务器进行对比
	 * </p>
	 *
	 * @param values
	 * @return
	 * @throws Exception
	 */
	private Map<File, String> compare(Map<String, String> values) throws Exception {
		Map<File, String> result = new HashMap<File, String>();
		Gson gson = new Gson();
		String json = gson.toJson(values);
		String request = CommonUtil.request(this.getCompareUrl(), json, this.info.getUserProxySetting());
		Object fromJson = gson.fromJson(request, new TypeToken<Map<String, String>>() {

		}.getType());
		Map<String, String> serverFilePath = (Map<String, String>) (fromJson instanceof Map ? fromJson : new HashMap<String, String>());
		for (Iterator<Map.Entry<String, String>> iterator = serverFilePath.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String, String> e = iterator.next();
			String fileRelativePath = e.getKey();
			String serverDownloadPath = this.info.getUrlServer() + "/" + e.getValue();
			serverDownloadPath = serverDownloadPath.replaceAll("\\\\", "/");
			String filePath = this.info.getPathClient() + File.separator + fileRelativePath;
			File localFile = new File(filePath);
			// Entries whose canonical path leaves the client folder, such as "../x", are logged
			// and skipped.
			if (!this.isInsideFolder(localFile, new File(this.info.getPathClient()))) {
				ULogger.info("skip[" + fileRelativePath + "]");
				continue;
			}
			result.put(localFile, serverDownloadPath);
		}
		return result;
	}

	/**
	 * The trailing separator stops a sibling such as "client2" from matching the prefix "client".
	 * Canonical paths resolve "..", and an IOException here propagates out of compare.
	 */
	private boolean isInsideFolder(File file, File folder) throws IOException {
		String folderPath = folder.getCanonicalPath();
		if (!folderPath.endsWith(File.separator)) {
			folderPath = folderPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(folderPath);
	}

	private String getCompareUrl() {
		String urlServer = this.info.getUrlServer();
		if (!urlServer.endsWith("/")) {
			urlServer = urlServer + "/";
		}
		urlServer = urlServer + "compare";
		return urlServer;
	}

	/**
	 * <p>
	 * Description:获取客户端所有文件的md5
	 * </p>
	 *
	 * @return
	 */
	private Map<String, String> getLocalMD5() {
		Map<String, String> result = new HashMap<String, String>();
		String pathClient = this.info.getPathClient();
		Map<File, String> filesMD5 = CommonUtil.getFilesMD5(pathClient);
		File parent = new File(pathClient);
		for (Iterator<Map.Entry<File, String>> iterator = filesMD5.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<File, String> e = iterator.next();
			File key = e.getKey();
			String md5 = e.getValue();
			String relativePath = this.getRelativePath(key, parent);
			result.put(this.rebuildSpecifyKey(relativePath).replaceAll("\\\\", "/"), md5);
		}
		return result;
	}

	/**
	 * <p>
	 * Description:重新构建服务器端路径
	 * </p>
	 *
	 * @param path
	 * @return
	 */
	private String rebuildSpecifyKey(String path) {
		// Only paths under plugins are cut, at the first '-' anywhere in the path;
		// "/plugins/foo.jar" stays unchanged.
		if (path.startsWith("\\plugins") || path.startsWith("/plugins")) {
			int index = path.indexOf("-");
			if (-1 != index) {
				path = path.substring(0, index);
			}
		}
		return path;
	}

	/**
	 * <p>
	 * Description:获取相对路径
	 * </p>
	 *
	 * @param file
	 * @param parentFile
	 * @return
	 */
	private String getRelativePath(File file, File parentFile) {
		// The parent is found with indexOf rather than a prefix test. When it is absent, the full
		// absolute path is returned. The result keeps its leading separator.
		String parentAbsolutePath = parentFile.getAbsolutePath();
		String absolutePath = file.getAbsolutePath();
		int indexOf = absolutePath.indexOf(parentAbsolutePath);
		if (-1 != indexOf) {
			absolutePath = absolutePath.substring(indexOf + parentAbsolutePath.length(), absolutePath.length());
		}
		return absolutePath;
	}

	public UpgradeInfo getInfo() {
		return info;
	}

	/**
	 * <p>
	 * Description:检查代理是否正常
	 * </p>
	 *
	 * @param proxyInfo
	 * @return
	 */
	public String checkProxy(UProxyInfo proxyInfo) {
		String result = null;
		HttpURLConnection httpUrl = null;
		BufferedReader reader = null;
		try {
			httpUrl = CommonUtil.getProxyConnection(proxyInfo, new URL(info.getUrlServer()));
		} catch (Exception e) {
			result = "无法连接服务器，请检查代理配置!";
			ULogger.error("checkProxy err", e);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				ULogger.error("checkProxy err", e);
			}
			if (httpUrl != null) {
				httpUrl.disconnect();
			}
		}
		return result;
	}

	/**
	 * <p>
	 * Description:检查代理状态
	 * </p>
	 *
	 * @param proxyInfo
	 *            代理信息
	 * @return 如果代理错误就返回错误信息，否则返回null。
	 */
	public String checkConnection(UProxyInfo proxyInfo) {
		String message = null;
		if (info.isUseProxy()) {
			message = this.checkProxy(proxyInfo);
			info.setUserProxySetting(proxyInfo);
		} else {
			info.setUserProxySetting(null);
		}
		return message;
	}

	/**
	 * <p>
	 * Description:是否使用代理
	 * </p>
	 *
	 * @param selection
	 */
	public void setUseProxy(boolean selection) {
		this.info.setUseProxy(selection);
	}
}
