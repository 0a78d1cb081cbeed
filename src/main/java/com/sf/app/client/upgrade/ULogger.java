/*
 * Appends timestamped INFO and ERROR entries to a monthly file applogs/upgrade-yyyy-MM.log next to
 * the client folder, through one shared instance. init must run first; until then, or when the
 * file cannot be opened, write discards messages. The static info and error methods are
 * synchronized on the class, so entries from the task thread and the caller do not interleave. A
 * timed info overload wraps a runnable with begin and end entries.
 */
package com.sf.app.client.upgrade;

import com.sf.app.client.upgrade.util.UThrowsRunnable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 升级日志类
 */
public class ULogger {

	/**
	 * The eager single instance has no channel until init sets it.
	 */
	private static ULogger instance = new ULogger();

	private FileChannel channel;

	public static final String FMT_YMDHMSTIME = "yyyy-MM-dd HH:mm:ss";

	public static final String FMT_YM = "yyyy-MM";

	/**
	 * SimpleDateFormat is not thread-safe; it is used only inside the synchronized info and error
	 * methods.
	 */
	private static SimpleDateFormat formatter = new SimpleDateFormat(ULogger.FMT_YMDHMSTIME);

	/**
	 * <p>
	 * Description:初始化
	 * </p>
	 */
	void init(String pathClient) {
		// The log sits in applogs beside the client folder, one file per month. The stream is
		// opened in append mode and its channel stays open for the life of the instance. closeLock
		// runs in finally, so the lock is released once init returns, and the shutdown hook calls
		// it again.
		File file = new File(pathClient);
		File parentFile = file.getParentFile();
		String absolutePath = parentFile.getAbsolutePath();
		SimpleDateFormat logFormatter = new SimpleDateFormat(ULogger.FMT_YM);
		absolutePath = absolutePath + File.separator + "applogs" + File.separator + "upgrade-" + logFormatter.format(new Date()) + ".log";
		FileOutputStream fileOutputStream = null;
		AtomicReference<FileLock> lockRef = new AtomicReference<FileLock>(null);
		try {
			File buildLogFile = this.buildLogFile(absolutePath);
			fileOutputStream = new FileOutputStream(buildLogFile, true);
			this.channel = fileOutputStream.getChannel();
			lockRef.set(channel.tryLock());
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				this.closeLock(lockRef);
			}));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			this.closeLock(lockRef);
		}
	}

	/**
	 * <p>
	 * Description:关闭文件锁
	 * </p>
	 * 
	 * @param lockRef
	 */
	private void closeLock(AtomicReference<FileLock> lockRef) {
		// A null lock, left when opening failed or when tryLock returned null, is skipped.
		if (null != lockRef.get()) {
			try {
				lockRef.get().close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * <p>
	 * Description:写入日志
	 * </p>
	 * 
	 * @param str
	 * @throws IOException
	 */
	private void write(String str) throws IOException {
		// Nothing is written when the log file could not be opened at init.
		if (null == channel) {
			return;
		}
		// getBytes uses the platform default charset.
		byte[] bytes = str.getBytes();
		ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
		buffer.put(bytes);
		buffer.flip();
		// Seeking to the current size before each write keeps entries appended at the end.
		channel.position(channel.size());
		channel.write(buffer);
	}

	/**
	 * <p>
	 * Description:建立日志文件
	 * </p>
	 * 
	 * @param absolutePath
	 * @return
	 * @throws IOException
	 */
	private File buildLogFile(String absolutePath) throws IOException {
		// A missing path, or an empty directory standing at it, is replaced by a new empty file;
		// mkdirs then delete leaves only the parent directories.
		File file = new File(absolutePath);
		if (!file.exists() || !file.isFile()) {
			file.mkdirs();
			file.delete();
			file.createNewFile();
		}
		return file;
	}

	/**
	 * Manual check: initializes with a fixed path, then logs an entry every 50 ms without end.
	 */
	public static void main(String[] args) throws InterruptedException {
		ULogger.getInstance().init("D:\\Program Files\\bsp-client 2.0SP1\\sfclient");
		while (true) {
			Thread.sleep(50);
			ULogger.info("12333");
		}
	}

	/**
	 * <p>
	 * Description:获取log类实例
	 * </p>
	 * 
	 * @return
	 */
	public static ULogger getInstance() {
		return instance;
	}

	/**
	 * <p>
	 * Description:记录执行某方法的耗时
	 * </p>
	 * 
	 * @param title
	 *            title的参数
	 * @param runnable
	 *            记录耗时的方法
	 * @throws Exception
	 */
	public static void info(String title, UThrowsRunnable runnable) throws Exception {
		// Elapsed time comes from the wall clock. If the runnable throws, no end entry is written
		// and the exception propagates.
		ULogger.info(title + " begin");
		long old = System.currentTimeMillis();
		runnable.run();
		long now = System.currentTimeMillis();
		ULogger.info(title + " end." + (now - old) + "ms");
	}

	/**
	 * <p>
	 * Description:输入错误日志
	 * </p>
	 * 
	 * @param message
	 * @param e
	 */
	public static synchronized void error(String message, Exception e) {
		// The entry includes the full stack trace of e.
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			e.printStackTrace(new PrintWriter(buf, true));
			String expMessage = buf.toString();
			String infoMsg = String.format("ERROR [%s] : %s \n%s", ULogger.formatter.format(new Date()), message, expMessage);
			ULogger.getInstance().write(infoMsg);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * <p>
	 * Description:输入一般日志
	 * </p>
	 * 
	 * @param message
	 */
	public static synchronized void info(String message) {
		try {
			String infoMsg = String.format("INFO [%s] : %s \n", ULogger.formatter.format(new Date()), message);
			ULogger.getInstance().write(infoMsg);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
