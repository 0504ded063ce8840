/*
 * Integration tests for the packaged upgrader jar, run against an in-process HTTP server that
 * answers from a static map of request paths to response bodies. Most tests fill the map, prepare
 * a folder holding an old POS jar and optionally nama.properties, and run the upgrader as a child
 * java process or through POSUpgrader's static methods. They then check the jar's text, the
 * extracted files and that a pos-launcher.log appears. The map and server URL are static, so
 * entries persist across tests unless cleared.
 */
package com.alrito.pos.upgrader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alrito.upgrader.ProcessesUtil;
import com.sun.net.httpserver.HttpServer;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.Timer;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class POSUpgraderIT {

	/**
	 * The built upgrader jar, located through the basedir system property. Tests either run it or
	 * serve its bytes.
	 */
	private static final String JAR = System.getProperty("basedir") + "/target/nama-pos-upgrader.jar";
	/**
	 * Maps each request URI to the body the server returns for it.
	 */
	private static final Map<String, byte[]> files = new HashMap<>();
	private static String serverURL;

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 takes any free port, which is read back below to build serverURL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// A path missing from the map gets an empty body and therefore a 404.
			byte[] body = files.getOrDefault(exchange.getRequestURI().toString(), new byte[0]);
			exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		serverURL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@Test
	public void upgradeReplacesPosJarWithTheDomainServerRelease() throws Exception {
		File folder = posFolder(temp.newFolder(), true);
		files.put("/pos.zip", posZip("new"));
		ProcessesUtil.runProcessToConsole(folder, "java", "-DsystemCall=true", "-jar", JAR);
		assertEquals("new", posJar(folder));
		assertTrue(new File(folder, "lib/other.txt").exists());
		// The zip's pos/../outside.txt entry must not be written into the folder's parent.
		assertFalse(new File(temp.getRoot(), "outside.txt").exists());
		assertFalse(new File(folder, "pos-from-server.zip").exists());
		assertTrue(launched(folder));
	}

	@Test
	public void upgradeTakesTheLatestVersionFromTheLicenseServer() throws Exception {
		File folder = posFolder(temp.newFolder(), false);
		// The version reply and the zip path below share the 2.0 that the final assert expects.
		files.put("/release/download.php?releasename=get", "-2.0".getBytes());
		files.put("/bin/pos/pos-2.0.zip", posZip("2.0"));
		ProcessesUtil.runProcessToConsole(folder, "java", "-DsystemCall=true", "-DlicenseServerURL=" + serverURL, "-DdownloadServerURL=" + serverURL, "-jar", JAR);
		assertEquals("2.0", posJar(folder));
	}

	@Test
	public void downloadedUpgraderUpgradesThePos() throws Exception {
		// Uses the current directory because POSUpgrader runs inside this JVM here, not in a child
		// process with its own folder.
		File folder = posFolder(new File("").getAbsoluteFile(), true);
		// Points pos-config.json at this JVM's own Java home.
		Files.writeString(Path.of(folder + "\\pos-config.json"), "{\"jdk-path\": \"" + System.getProperty("java.home") + "\"}");
		// Serves the built upgrader jar itself as the file to download.
		files.put("/bin/nama-pos-upgrader.jar", Files.readAllBytes(Path.of(JAR)));
		files.put("/pos.zip", posZip("new"));
		System.setProperty("downloadServerURL", serverURL);
		POSUpgrader.downloadUpgraderAndStartItWithoutConfirmation();
		assertTrue(launched(folder));
		assertEquals("new", posJar(folder));
	}

	@Test
	public void closingTheWarningCancelsTheUpgrade() throws Exception {
		File upgrader = new File("nama-pos-upgrader.jar");
		upgrader.createNewFile();
		// With the map empty, every request gets a 404.
		files.clear();
		// Every 500 ms, sends a closing event to every open window, acting as a user who dismisses
		// each warning.
		Timer closer = new Timer(500, event -> {
			for (Window window : Window.getWindows()) {
				window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
			}
		});
		closer.start();
		POSUpgrader.downloadUpgraderAndStartIt();
		POSUpgrader.upgrade(null);
		closer.stop();
		// The pre-existing upgrader jar must still exist after both cancelled calls.
		assertTrue(upgrader.exists());
	}

	@Test
	public void shutDownRunningInstanceSendsShutdownToThePos() throws Exception {
		// Listens on port 6253 before the call so the shutdown message has a socket to reach.
		try (ServerSocket pos = new ServerSocket(6253)) {
			POSUpgrader.shutDownRunningInstance();
			try (Socket socket = pos.accept()) {
				assertEquals("SHUTDOWN-POS", new Scanner(socket.getInputStream()).nextLine());
			}
		}
	}

	@Test
	public void mainLaunchesThePos() throws Exception {
		File folder = temp.newFolder();
		// Runs the POSUpgrader class from the jar in an empty folder with no arguments.
		ProcessesUtil.runProcessToConsole(folder, "java", "-cp", JAR, "com.alrito.pos.upgrader.POSUpgrader");
		assertTrue(launched(folder));
	}

	/**
	 * Writes an old POS jar containing the text "old" and deletes any earlier launch log. With
	 * domainServer set, it also writes nama.properties pointing at the test server.
	 */
	static File posFolder(File folder, boolean domainServer) throws Exception {
		new File(folder, "pos-launcher.log").delete();
		Files.writeString(new File(folder, "pos-0.0.1-SNAPSHOT-jfx.jar").toPath(), "old");
		if (domainServer) {
			Files.writeString(new File(folder, "nama.properties").toPath(),
					"useDomainServerForRelease=true\nnamaServerURL=" + serverURL);
		}
		return folder;
	}

	/**
	 * Builds an in-memory zip with three entries under pos/, each holding the given text; one
	 * entry climbs out through "..".
	 */
	static byte[] posZip(String posJar) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (String name : List.of("pos/pos-0.0.1-SNAPSHOT-jfx.jar", "pos/lib/other.txt", "pos/../outside.txt")) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(posJar.getBytes());
			}
		}
		return bytes.toByteArray();
	}

	static boolean launched(File folder) throws Exception {
		File log = new File(folder, "pos-launcher.log");
		// Polls every 100 ms up to 600 times, about 60 seconds, before reporting whether the log
		// exists.
		for (int i = 0; i < 600 && !log.exists(); i++) {
			Thread.sleep(100);
		}
		return log.exists();
	}

	/**
	 * Returns "old" before an upgrade, or the text passed to posZip after one.
	 */
	static String posJar(File folder) throws Exception {
		return Files.readString(new File(folder, "pos-0.0.1-SNAPSHOT-jfx.jar").toPath());
	}

}
