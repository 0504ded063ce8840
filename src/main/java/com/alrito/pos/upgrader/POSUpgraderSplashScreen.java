/*
 * A Swing window that shows a title label above a progress bar and serves as a ProgressHandler, so
 * each download progress report moves the bar as a percentage.
 */
package com.alrito.pos.upgrader;

import com.alrito.upgrader.ProgressHandler;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

public class POSUpgraderSplashScreen extends JFrame implements ProgressHandler {

	private final JProgressBar progressBar = new JProgressBar();

	public POSUpgraderSplashScreen(String arabicTitle, String englishTitle) {
		super(englishTitle);
		add(new JLabel(arabicTitle, JLabel.CENTER), BorderLayout.NORTH);
		progressBar.setStringPainted(true);
		add(progressBar, BorderLayout.SOUTH);
		setSize(400, 120);
		setVisible(true);
	}

	@Override
	public void progress(long downloadedBytes, long totalBytes) {
		// Percentage of the total: 512 of 2048 bytes gives 512*100/2048 = 25. An unknown or zero
		// total shows 0, and multiplying before dividing keeps values under 100 from rounding to
		// zero.
		progressBar.setValue(totalBytes > 0 ? (int) (downloadedBytes * 100 / totalBytes) : 0);
	}

}
