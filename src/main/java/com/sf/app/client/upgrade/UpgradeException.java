/*
 * Unchecked exception with a type code, 0 for an interrupted pause sleep or 1 for a failed task
 * step, plus optional objects; UpgradeTask passes the failing step and its input value.
 */
package com.sf.app.client.upgrade;

public class UpgradeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private int type;

	/**
	 * 线程sleep异常
	 */
	public static final int TYPE_SLEEP_ERR = 0;

	/**
	 * funtion执行异常
	 */
	public static final int TYPE_PROGRESS_ERR = 1;

	private Object[] userObject;

	public UpgradeException(int type, Throwable cause) {
		super(cause);
		this.type = type;
	}

	
	public UpgradeException(int type, Throwable cause, Object... userObject) {
		super(cause);
		this.type = type;
		this.userObject = userObject;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Object[] getUserObject() {
		return userObject;
	}

	public void setUserObject(Object[] userObject) {
		this.userObject = userObject;
	}
}
