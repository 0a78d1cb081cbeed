/*
 * Runs the repair window: a repair button, the ProxyUI panel and a progress bar, all around one
 * UCore. A click disables the controls and starts a background thread. That thread checks the
 * connection through the entered proxy, then gives UCore three callbacks for completion, progress
 * and failure. These callbacks post their UI work back to the Swing event thread. Failures either
 * ask whether to retry or re-enable the controls. On success the frame is disposed and a shutdown
 * hook launches sfclient.exe from the client folder.
 */
package com.sf.app.client.upgrade.ui;

import com.sf.app.client.upgrade.UCore;
import com.sf.app.client.upgrade.ULogger;
import com.sf.app.client.upgrade.util.CommonUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class UpgradeUI {
	static {
		try {
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private UCore core;
	private JFrame frame;
	private ProxyUI proxyUI;
	private Box main;
	private JLabel progressLabel;
	private JProgressBar progressBar;
	private static final String STR_ERROR = "错误";
	private static final int PADDING = 10;

	public UpgradeUI(String clientFolder) {
		init(clientFolder);
	}

	/**
	 * If UCore cannot be built from the folder, frame stays null and show() does nothing, so the
	 * user sees only the error dialog.
	 */
	private void init(String clientFolder) {
		try {
			core = new UCore(clientFolder);
			initUI();
		} catch (Exception e1) {
			showFailed(e1);
		}
	}

	private void initUI() {
		frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		main = Box.createVerticalBox();
		proxyUI = new ProxyUI(core);
		Box operationPanel = Box.createHorizontalBox();
		JButton btn = new JButton("修复");
		btn.addActionListener((e) -> upgrade());
		operationPanel.add(btn);
		main.add(Box.createVerticalStrut(PADDING));
		main.add(operationPanel);
		main.add(proxyUI);
		frame.getContentPane().add(main, BorderLayout.WEST);
		Box progressBox = Box.createVerticalBox();
		JPanel progressPanel = new JPanel();
		GridBagLayout mgr = new GridBagLayout();
		progressPanel.setLayout(mgr);
		GridBagConstraints c = new GridBagConstraints();
		progressLabel = new JLabel("");
		// The label and the bar share cell (0,0), so the percentage text sits in the same grid
		// cell as the bar.
		c.gridx = 0;
		c.gridy = 0;
		mgr.setConstraints(progressLabel, c);
		progressPanel.add(progressLabel);
		progressBar = new JProgressBar();
		progressBar.setPreferredSize(new Dimension(158, 25));
		c.gridx = 0;
		c.gridy = 0;
		mgr.setConstraints(progressBar, c);
		progressPanel.add(progressBar);
		progressBox.add(progressPanel);
		progressBox.add(Box.createVerticalStrut(PADDING));
		frame.getContentPane().add(progressBox, BorderLayout.SOUTH);
		try {
			// An IOException while reading the icon is only logged, and the window keeps its
			// default icon.
			frame.setIconImage(ImageIO.read(UpgradeUI.class.getResourceAsStream("images/sf-tray.png")));
		} catch (IOException e) {
			ULogger.error("", e);
		}
		frame.setTitle("SF");
		frame.setResizable(false);
	}

	private void upgrade() {
		// The controls stay disabled until enableMain runs on a finish or error path, so a second
		// click cannot start another run meanwhile.
		CommonUtil.enableChildren(main, false);
		new Thread(() -> {
			upgradeTask();
		}).start();
	}

	private void upgradeTask() {
		// A non-null result is an error message to show. Null means the connection works and the
		// task starts.
		String msg = core.checkConnection(proxyUI.getProxyInfo());
		if (null != msg) {
			SwingUtilities.invokeLater(() -> {
				JOptionPane.showMessageDialog(frame, msg, STR_ERROR, JOptionPane.ERROR_MESSAGE);
				enableMain();
			});
		} else {
			try {
				core.startTask(() -> {
					taskCompleted();
				}, progress -> {
					updateProgress(progress);
				}, e1 -> {
					// handleException's boolean goes back to UCore and is true when the user chose
					// to retry.
					return handleException(e1);
				});
			} catch (Exception e) {
				ULogger.error("", e);
				SwingUtilities.invokeLater(() -> {
					JOptionPane.showMessageDialog(frame, getExceptionMsg(e), STR_ERROR, JOptionPane.ERROR_MESSAGE);
					enableMain();
				});
			}
		}
	}

	/**
	 * invokeAndWait blocks the calling thread until the user answers, and the AtomicBoolean
	 * carries that answer out of the lambda. If invokeAndWait itself throws, result stays false
	 * and the error is shown asynchronously.
	 */
	private boolean handleException(Exception e) {
		e.printStackTrace();
		AtomicBoolean result = new AtomicBoolean(false);
		try {
			SwingUtilities.invokeAndWait(() -> {
				JOptionPane.showMessageDialog(frame, getExceptionMsg(e), STR_ERROR, JOptionPane.ERROR_MESSAGE);
				if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(frame, "下载文件失败，是否重试？", "修复", JOptionPane.YES_NO_OPTION)) {
					result.set(true);
				} else {
					enableMain();
				}
			});
		} catch (Exception e1) {
			SwingUtilities.invokeLater(() -> {
				JOptionPane.showMessageDialog(frame, getExceptionMsg(e1), STR_ERROR, JOptionPane.ERROR_MESSAGE);
				enableMain();
			});
		}
		return result.get();
	}

	/**
	 * ConnectException always gets a fixed network hint. Other messages keep only the text after
	 * the first colon, so "Read failed: timeout" becomes " timeout" with the leading space
	 * included.
	 */
	private String getExceptionMsg(Exception e) {
		String message = CommonUtil.toString(e.getMessage());
		if (e instanceof ConnectException) {
			message = "连接服务器失败，请检查本机网络是否正常!";
		} else {
			int index = message.indexOf(":");
			if (-1 != index) {
				message = message.substring(index + 1, message.length());
			}
		}
		return message;
	}

	private void updateProgress(Double progress) {
		SwingUtilities.invokeLater(() -> {
			// "#.00" forces two decimals and an optional integer part: 42.5 shows as "42.50%"
			// while the bar gets the truncated 42, and 0.5 shows as ".50%".
			NumberFormat df = new DecimalFormat("#.00");
			progressLabel.setText(df.format(progress) + "%");
			progressBar.setValue(progress.intValue());
		});
	}

	/**
	 * Re-enabling all children also re-enables the proxy fields, so they are disabled again when
	 * core says no proxy is in use. The label is cleared only if the bar never moved from zero.
	 */
	private void enableMain() {
		CommonUtil.enableChildren(main, true);
		if (!core.getInfo().isUseProxy()) {
			proxyUI.disableProxy();
		}
		if (progressBar.getValue() == 0) {
			progressLabel.setText("");
		}
	}

	private void taskCompleted() {
		SwingUtilities.invokeLater(() -> {
			enableMain();
			JOptionPane.showMessageDialog(frame, "修复成功.");
			closeAppAndBootClient();
		});
	}

	/**
	 * The client is started from a shutdown hook, so it launches only as this JVM exits after the
	 * frame is disposed.
	 */
	private void closeAppAndBootClient() {
		Runtime.getRuntime().addShutdownHook(bootClient());
		frame.setVisible(false);
		frame.dispose();
	}

	private Thread bootClient() {
		return new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ULogger.info("RUN CMD START..");
					// The executable must sit directly inside pathClient. If it is absent, only a
					// log line is written.
					File exeFile = new File(core.getInfo().getPathClient() + File.separator + "sfclient.exe");
					if (exeFile.exists()) {
						File parentFile = exeFile.getParentFile();
						if (parentFile.exists()) {
							// Runs the executable by its full path, with this program's environment and the client folder as
							// the working directory.
							Runtime.getRuntime().exec(new String[] { exeFile.getAbsolutePath() }, null, parentFile);
						}
					} else {
						ULogger.info("App folder not exists.");
					}
					ULogger.info("App Stopping Run..");
				} catch (Exception e1) {
					e1.printStackTrace();
					ULogger.error("", e1);
				}
			}
		});
	}

	/**
	 * A null parent is passed because the frame may not exist when construction has failed.
	 */
	private void showFailed(Exception e1) {
		ULogger.error("", e1);
		String msg = "无法启动程序，请检查程序目录!";
		JOptionPane.showMessageDialog(null, msg, STR_ERROR, JOptionPane.ERROR_MESSAGE);
	}

	public void show() {
		// frame is null when init failed, so nothing is shown then.
		if (null != frame) {
			// The window has a fixed 185x260 size and is centered on screen, because the location
			// is relative to null.
			frame.setSize(185, 260);
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
		}
	}
}
