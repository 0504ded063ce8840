/*
 * A ProgressHandler that prints each progress report as a line on standard output.
 */
package com.alrito.upgrader;

public class ConsoleProgressHandler implements ProgressHandler {

	@Override
	public void progress(long downloadedBytes, long totalBytes) {
		System.out.println("Downloaded " + downloadedBytes + " of " + totalBytes + " bytes");
	}

}
