/*
 * Entry point: the first argument, passed through CommonUtil.toString, is the client folder handed
 * to UpgradeUI; with no arguments nothing happens.
 */
package com.sf.app.client.upgrade;

import com.sf.app.client.upgrade.ui.UpgradeUI;
import com.sf.app.client.upgrade.util.CommonUtil;

/**
 * <p>
 * Title: Upgrade
 * </p>
 */
public class Upgrade {

	public static void main(String[] args) {
		if (null != args && args.length > 0) {
			String dir = CommonUtil.toString(args[0]);
			new UpgradeUI(dir).show();
		}
	}
}
