/*
 * An ordered list of steps run as a Runnable. Each step receives the previous step's return value,
 * starting from null, and after each step the progress handler gets the percentage done. A failing
 * step goes to the failed handler: true retries the same step with the same input, and false stops
 * the run. Both handlers must be set before run starts.
 */
package com.sf.app.client.upgrade;

import java.util.ArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

public class UpgradeTask extends ArrayList<Function<Object, Object>> implements Runnable {

	private static final long serialVersionUID = 1L;

	private boolean pause;

	private boolean exit;

	private Function<UpgradeException, Boolean> failedHandler;

	private Consumer<Double> progressHandler;

	public UpgradeTask() {
		this.pause = false;
		this.exit = false;
	}

	/**
	 * Runs the list once and then exits. pause matters only before runTask starts, because runTask
	 * never checks it; while paused, the loop polls every 500 ms.
	 */
	@Override
	public void run() {
		this.exit = false;
		while (!this.exit) {
			if (this.pause) {
				if (!this.sleep()) {
					break;
				}
			} else {
				this.runTask();
				this.exit();
			}
		}
	}

	private void runTask() {
		int size = this.size();
		Object value = null;
		for (int i = 0; i < size; i++) {
			Function<Object, Object> task = this.get(i);
			try {
				value = task.apply(value);
				if (i == size - 1) {
					this.progressHandler.accept(100D);
				} else {
					// For example, with 4 steps the handler gets 25.0, 50.0 and 75.0, then exactly
					// 100.0 after the last step.
					double progress = ((double) (i + 1) / size) * 100D;
					this.progressHandler.accept(progress);
				}
			} catch (Exception e) {
				if (this.failedHandler.apply(new UpgradeException(UpgradeException.TYPE_PROGRESS_ERR, e, task, value))) {
					// Together with the loop's i++, this repeats step i. value was not replaced
					// because apply threw, so the retry gets the same input. A handler that always
					// answers true can retry without end.
					i--;
				} else {
					break;
				}
			}
		}
	}

	private boolean sleep() {
		try {
			Thread.sleep(500);
			return true;
		} catch (InterruptedException e) {
			// On interrupt the handler decides: true keeps polling, false ends run.
			return this.failedHandler.apply(new UpgradeException(UpgradeException.TYPE_SLEEP_ERR, e));
		}
	}

	public boolean isPause() {
		return pause;
	}

	public void setPause(boolean pause) {
		this.pause = pause;
	}

	public void setProgressHandler(Consumer<Double> progressHandler) {
		this.progressHandler = progressHandler;
	}

	public void setFailedHandler(Function<UpgradeException, Boolean> failedHandler) {
		this.failedHandler = failedHandler;
	}

	public void exit() {
		this.exit = true;
	}
}
