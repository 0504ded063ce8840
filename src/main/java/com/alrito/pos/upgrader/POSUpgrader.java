package com.alrito.pos.upgrader;

import com.github.cliftonlabs.json_simple.JsonObject;
import com.github.cliftonlabs.json_simple.Jsoner;
import com.alrito.upgrader.ConsoleProgressHandler;
import com.alrito.upgrader.FileDownloader;
import com.alrito.upgrader.FileUtils;
import com.alrito.upgrader.ProcessesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.Scanner;

import javax.swing.JOptionPane;

public class POSUpgrader {

	private static final String POS_UPGRADER_JAR_NAME = "nama-pos-upgrader.jar";

	public static void upgrade(final String[] args) {
		String systemCall = System.getProperty("systemCall");

		// Only a value of "true" (any case) skips the prompt; the relaunch from
		// downloadUpgraderAndStartIt passes it because the user already confirmed there.
		if (systemCall == null || !systemCall.equalsIgnoreCase("true")) {
			int dialogResult = showConfirmationDialog();
			if (dialogResult != JOptionPane.YES_OPTION) {
				return;
			}
		}
		try {

			POSUpgraderSplashScreen screen = new POSUpgraderSplashScreen("تنزيل أخر أصدار نقاط بيع ", "POS Download");

			Properties properties = loadProperties();

			String useDomainServerForRelease = properties.getProperty("useDomainServerForRelease", "false").trim();
			// Accepts "1" as well as "true" in any case; anything else, or a missing key, means
			// false.
			boolean useDomainServer = useDomainServerForRelease.equals("1") || Boolean.parseBoolean(useDomainServerForRelease);
			// With the domain server the zip is named "pos-from-server.zip" and no version is
			// fetched.
			String latestVersion = "-from-server";

			// Get latest version
			if (!useDomainServer) {
				// The "\A" delimiter makes next() return the whole response body, used untrimmed
				// as the version suffix.
				latestVersion = new Scanner(
						new URL(System.getProperty("licenseServerURL", "https://licenses.example/")
								+ "release/download.php?releasename=get").openStream(), "UTF-8")
						.useDelimiter("\\A").next();
			}

			/// get latest pos
			String posLatestName = "pos" + latestVersion;
			File releaseFile = new File(posLatestName + ".zip");
			// Removes any leftover zip from an earlier run before downloading.
			releaseFile.delete();
			if (useDomainServer) {
				// Required when useDomainServer is set; a trailing slash is added so "pos.zip"
				// joins correctly.
				String serverURL = properties.getProperty("namaServerURL").trim();
				if (!serverURL.endsWith("/")) {
					serverURL += "/";
				}
				releaseFile = FileDownloader.download(serverURL + "pos.zip", screen, releaseFile);
			} else {
				releaseFile = FileDownloader.download(downloadServerURL() + "bin/pos/" + posLatestName + ".zip", screen,
						releaseFile);
			}

			File file = new File("pos-0.0.1-SNAPSHOT-jfx.jar");
			// Keeps asking a running POS to shut down until its jar can be deleted, waiting one
			// second after each failed delete.
			do {
				shutDownRunningInstance();
				if (!file.delete()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					System.out.println("Could not delete pos jar, retrying in 1 second");
				}
			} while (file.exists());

			FileUtils.unZipIt(releaseFile, ".", "pos");

			releaseFile.delete();

			launchPosApp();

		} catch (IOException e) {
			e.printStackTrace();
		}
		// Exits even after a failed download or unzip.
		System.exit(0);

	}

	public static void shutDownRunningInstance() {
		try {
			// A ConnectException here means nothing is listening on port 6253 locally.
			Socket clientSocket = new Socket(InetAddress.getLocalHost(), 6253);
			OutputStream out = clientSocket.getOutputStream();
			out.write("SHUTDOWN-POS\n".getBytes());
			out.close();
			clientSocket.close();
		} catch (ConnectException e) {
			System.out.println("No running instance of POS was found.");
		} catch (IOException e) {
			System.err.println("Could not notify instance to shutdown, attempting release downlaod any way");
			e.printStackTrace();
		}
	}

	public static void downloadUpgraderAndStartItWithoutConfirmation() {
		downloadUpgraderAndStartIt(false);
	}

	public static void downloadUpgraderAndStartIt() {
		downloadUpgraderAndStartIt(true);
	}

	private static void downloadUpgraderAndStartIt(boolean showConfirmation) {
		File downloadDirectory = null;
		File jarFile = null;
		try {
			if (showConfirmation) {
				int dialogResult = showConfirmationDialog();
				if (dialogResult != JOptionPane.YES_OPTION) {
					return;
				}
			}
			// For working directory C:\pos the absolute path is C:\pos\. and its parent is C:\pos.
			downloadDirectory = new File(".").getAbsoluteFile().getParentFile();
			jarFile = new File(downloadDirectory, POS_UPGRADER_JAR_NAME);
			jarFile.delete();

			FileDownloader.download(downloadServerURL() + "bin/" + POS_UPGRADER_JAR_NAME, new ConsoleProgressHandler(),
					jarFile);

			String configPath = downloadDirectory + "\\pos-config.json";
			File configFile = Paths.get(configPath).toFile();
			JsonObject config = (JsonObject) Jsoner.deserialize(new FileReader(configFile));
			String jdkPath = (String) config.get("jdk-path");
			String javaExecutable = "java";
			if (jdkPath != null && !jdkPath.isBlank()) {
				// "C:\jdk\bin" gives C:\jdk\bin\java; "C:\jdk" gives C:\jdk\bin\java too.
				boolean hasBin = jdkPath.toLowerCase().endsWith("bin");
				javaExecutable = hasBin ? Paths.get(jdkPath, "java").toString()
						: Paths.get(jdkPath, "bin", "java").toString();
			}
			// "start" detaches the new process; posFolder is quoted so paths with spaces survive.
			ProcessesUtil.runProcessToConsole(downloadDirectory, "cmd", "/c", "start", javaExecutable,
					"-DposFolder=\"" + downloadDirectory + "\"", "-DsystemCall=true", "-jar",
					jarFile.getAbsolutePath());
		} catch (Exception e) {
			// if all else fails, try default java
			try {
				ProcessesUtil.runProcessToConsole(downloadDirectory, "cmd", "/c", "start", "java",
						"-DposFolder=\"" + downloadDirectory + "\"", "-DsystemCall=true", "-jar",
						jarFile.getAbsolutePath());
			} catch (Exception ex) {
				System.out.println(ex);
			}
		}
	}

	public static int showConfirmationDialog() {
		return JOptionPane.showConfirmDialog(null,
				"This will delete the current release and download the latest one. Are you sure ?\n"
						+ "سوف يتم مسح النسخة الحالية من نقاط البيع و تحميل اخر إصدار هل انت متأكد من ذلك ؟",
				"Warning", JOptionPane.YES_NO_OPTION);
	}

	public static void main(String[] args) {
		launchPosApp();
	}

	public static void launchPosApp() {
		try {
			Runtime.getRuntime().exec("pos-launcher.exe");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private static String downloadServerURL() {
		return System.getProperty("downloadServerURL", "https://downloads.example/");
	}

	private static Properties loadProperties() throws IOException {
		Properties namaProperties = new Properties();
		File propertiesFile = new File("nama.properties");
		// A missing file yields empty properties, so the license server route is used.
		if (propertiesFile.exists()) {
			FileInputStream propertiesStream = new FileInputStream(propertiesFile);
			namaProperties.load(propertiesStream);
			propertiesStream.close();
		}
		return namaProperties;
	}

}
