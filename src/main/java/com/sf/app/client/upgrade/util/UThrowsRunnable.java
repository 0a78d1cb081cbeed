/*
 * A task like Runnable whose run method may throw checked exceptions.
 */
package com.sf.app.client.upgrade.util;

public interface UThrowsRunnable {
    void run() throws Exception;
}
