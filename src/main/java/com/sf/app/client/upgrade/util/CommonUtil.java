/*
 * Static helpers for an upgrade client: string normalisation, host resolution, HTTP POST and
 * download with an optional HTTP proxy, recursive Swing enabling, and MD5 fingerprints of single
 * files or whole directory trees. getFilesMD5 walks a tree through getFiles and hashes each
 * collected entry via calculateMD5 and calculateFileMD5. request uses getProxyConnection when
 * proxy details are given, and that call also installs process-wide proxy credentials before it
 * returns the connection. The class has no fields; the only shared state it touches is the JVM
 * default Authenticator.
 */
package com.sf.app.client.upgrade.util;

import com.sf.app.client.upgrade.data.UProxyInfo;

import java.awt.Component;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.function.Consumer;

import javax.swing.JComponent;

public class CommonUtil {

	/**
	 * Object转成String对象
	 * 
	 * @param obj
	 * @param enableNull
	 *            是否支持null值
	 * @return
	 */
	public static String toString(Object obj, boolean enableNull) {
		// With enableNull false a null becomes an empty string, so getProxyConnection gets ""
		// rather than null for an absent user or password and can call toCharArray on it.
		if (obj == null) {
			return enableNull ? null : "";
		}
		if (obj instanceof String) {
			// Only String input is trimmed, so "  a " becomes "a", while other objects keep their
			// toString output untouched.
			return String.valueOf(obj).trim();
		} else {
			return obj.toString();
		}
	}

	/**
	 * Object转成String对象
	 * 
	 * @param obj
	 * @return
	 */
	public static String toString(Object obj) {
		return toString(obj, false);
	}

	/**
	 * 判断是否是IP地址
	 * 
	 * @param ip
	 * @return
	 */
	public static boolean isIp(String ip) {
		return ip.matches("^(\\d+)(\\.\\d+){3,5}$");
	}

	/**
	 * 获取域名的ip
	 * 
	 * @param domain
	 *            域名
	 * @return
	 */
	public static String getHostIpByDomain(String domain) {
		if (domain == null) {
			return null;
		}
		if (isIp(domain)) {
			return domain;
		} else {
			try {
				// A failed lookup returns the input unchanged, so a non-null domain always yields
				// a non-null string.
				return InetAddress.getByName(domain).getHostAddress();
			} catch (IOException e) {
				return domain;
			}
		}
	}

	/**
	 * 通过URL获取HttpURLConnection
	 * 
	 * @param url
	 * @return
	 * @throws IOException
	 */
	public static HttpURLConnection getProxyConnection(URL url) throws IOException {
		return (HttpURLConnection) url.openConnection();
	}

	/**
	 * 通过代理和URL获取HttpURLConnection
	 * 
	 * @return
	 * @throws IOException
	 */
	public static HttpURLConnection getProxyConnection(UProxyInfo proxyInfo, URL url) throws IOException {
		// Host stays null and port stays 0 when the values are absent or not numeric; a port of
		// "80a" fails the digit check and leaves 0.
		String proxyHost = null;
		int proxyPort = 0;
		String _proxyHost = proxyInfo.getIp();
		if (_proxyHost != null && _proxyHost.length() > 0) {
			proxyHost = getHostIpByDomain(_proxyHost);
		}
		String _proxyPort = proxyInfo.getPort();
		if (_proxyPort != null && _proxyPort.matches("[0-9]+")) {
			proxyPort = Integer.parseInt(proxyInfo.getPort());
		}
		String proxyUserName = CommonUtil.toString(proxyInfo.getUser());
		String proxyPassword = CommonUtil.toString(proxyInfo.getPwd());

		Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));

		Authenticator auth = new Authenticator() {
			// The credentials are captured once, when the connection is built.
			private PasswordAuthentication pa = new PasswordAuthentication(proxyUserName, proxyPassword.toCharArray());

			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				// Only proxy challenges get the credentials; a challenge from the target server
				// gets null.
				return RequestorType.PROXY == getRequestorType() ? pa : null;
			}
		};
		// This replaces the JVM-wide default authenticator; these credentials answer only later
		// proxy authentication requests in the process.
		Authenticator.setDefault(auth);

		// Only this connection goes through the proxy, while the authenticator set above stays
		// installed after the method returns.
		return (HttpURLConnection) url.openConnection(proxy);
	}

	/**
	 * 启用或停用 component 及其所有子组件
	 * 
	 * @param component
	 * @param enable
	 */
	public static void enableChildren(JComponent component, boolean enable) {
		// Non-JComponent children are enabled or disabled but not descended into.
		component.setEnabled(enable);
		Component[] components = component.getComponents();
		if (null != components) {
			for (Component comp : components) {
				if (comp instanceof JComponent) {
					enableChildren((JComponent) comp, enable);
				} else {
					comp.setEnabled(enable);
				}
			}
		}
	}

	/**
	 * 计算文件的MD5值.
	 * 
	 * @param file
	 * @return
	 */
	public static String calculateFileMD5(File file) {
		FileInputStream fis = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			fis = new FileInputStream(file);
			DigestInputStream dis = new DigestInputStream(fis, md);

			byte[] buf = new byte[2048];
			// Reading through the DigestInputStream feeds every byte into the digest; the buffer
			// contents themselves are discarded.
			while (-1 != (dis.read(buf))) {
			}
			StringBuffer md5StrBuff = new StringBuffer();
			byte[] digest = dis.getMessageDigest().digest();
			for (int i = 0; i < digest.length; i++) {
				// Single-digit bytes are padded with a leading zero so each byte yields two hex
				// characters, e.g. 0x0A gives "0a"; a 16-byte MD5 gives 32 characters.
				if (Integer.toHexString(0xFF & digest[i]).length() == 1) {
					md5StrBuff.append("0").append(Integer.toHexString(0xFF & digest[i]));
				} else {
					md5StrBuff.append(Integer.toHexString(0xFF & digest[i]));
				}
			}
			return md5StrBuff.toString();
		} catch (Exception e) {
			// Any failure, such as an unreadable file, is printed and the method falls through to
			// return null.
			e.printStackTrace();
		} finally {
			if (null != fis) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	public static void getFiles(File dir, List<File> fileList) {
		getFiles(dir, fileList, false);
	}

	/**
	 * 获取dir下的所有file.
	 * 
	 * @param dir
	 * @param fileList
	 */
	public static void getFiles(File dir, List<File> fileList, boolean includeDir) {
		// The directory itself is added after its contents, so children precede their parent. A
		// path that is not a directory, including one that does not exist, is added as it is.
		if (dir.isDirectory()) {
			File[] listFiles = dir.listFiles();
			if (null != listFiles) {
				for (File file : listFiles) {
					getFiles(file, fileList, includeDir);
				}
			}
			if (includeDir) {
				fileList.add(dir);
			}
		} else {
			fileList.add(dir);
		}
	}

	/**
	 * A path to a single file yields a one-entry map, and files that cannot be hashed map to null.
	 */
	public static Map<File, String> getFilesMD5(String path) {
		File file = new File(path);
		List<File> fileList = new ArrayList<File>();
		getFiles(file, fileList);
		return calculateMD5(fileList);
	}

	/**
	 * 计算md5的值
	 * 
	 * @param fileList
	 * @return
	 */
	private static Map<File, String> calculateMD5(List<File> fileList) {
		Map<File, String> result = new HashMap<File, String>();
		for (File file : fileList) {
			result.put(file, calculateFileMD5(file));
		}
		return result;
	}

	/**
	 * POST请求
	 * 
	 * @param destUrl
	 *            URL
	 * @param data
	 *            数据
	 * @param proxyInfo
	 *            代理对象
	 * @return
	 * @throws Exception
	 */
	public static String request(String destUrl, String data, UProxyInfo proxyInfo) throws Exception {

		HttpURLConnection httpUrl = null;
		StringBuilder response = new StringBuilder();
		Scanner scanner = null;
		try {
			URL url = new URL(destUrl);
			if (null != proxyInfo) {
				httpUrl = getProxyConnection(proxyInfo, url);
			} else {
				httpUrl = (HttpURLConnection) url.openConnection();
			}
			// 设置读取超时时间为5分钟
			httpUrl.setReadTimeout(5 * 60 * 1000);
			// 设置连接超时时间为5分钟
			httpUrl.setConnectTimeout(5 * 60 * 1000);
			// 设置请求方式为POST
			httpUrl.setRequestMethod("POST");

			httpUrl.setDoOutput(true);
			httpUrl.setDoInput(true);

			httpUrl.setRequestProperty("Content-Type", " application/x-www-form-urlencoded ");

			httpUrl.connect();

			DataOutputStream out = new DataOutputStream(httpUrl.getOutputStream());
			// The body is a single form field named data, e.g. "a b" is sent as "data=a+b".
			String content = "data=" + URLEncoder.encode(data, "UTF-8");
			// URL encoding leaves only ASCII characters, so the platform default charset used by
			// getBytes does not change the bytes.
			out.write(content.getBytes());
			out.flush();
			out.close();

			scanner = new Scanner(httpUrl.getInputStream(), "UTF-8");

			// Scanner splits on whitespace and the tokens are appended with no separator, so
			// whitespace in the response is dropped: "a%20b c" becomes "a bc".
			while (scanner.hasNext()) {
				response.append(URLDecoder.decode(scanner.next(), "UTF-8"));
			}

		} finally {
			try {
				scanner.close();
			} catch (Exception e) {
				System.err.print(e);
			}
			if (httpUrl != null) {
				httpUrl.disconnect();
			}
		}

		return response.toString();
	}

	public static void download(String destUrl, Consumer<InputStream> serverInputStreamConsumer) throws Exception {

		HttpURLConnection httpUrl = null;
		try {
			URL url = new URL(destUrl);
			httpUrl = (HttpURLConnection) url.openConnection();
			// 设置读取超时时间为5分钟
			httpUrl.setReadTimeout(5 * 60 * 1000);
			// 设置连接超时时间为5分钟
			httpUrl.setConnectTimeout(5 * 60 * 1000);
			httpUrl.connect();

			// No proxy is used here, and the consumer has to finish reading before it returns,
			// because the connection is disconnected in the finally block.
			serverInputStreamConsumer.accept(httpUrl.getInputStream());

		} finally {
			if (httpUrl != null) {
				httpUrl.disconnect();
			}
		}
	}

	public static void main(String[] args) throws Exception {
		// Prints the hex digest of a fixed local file, or null if it cannot be read.
		System.out.println(CommonUtil.calculateFileMD5(new File("e:/msvci70.dll")));
	}

}
