/*
 * Callback that receives cumulative downloaded bytes and the expected total.
 */
package com.alrito.upgrader;

public interface ProgressHandler {

	void progress(long downloadedBytes, long totalBytes);

}
