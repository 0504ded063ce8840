package com.alrito.pos.upgrader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class POSUpgraderIT {

	private static final String JAR = System.getProperty("basedir") + "/target/nama-pos-upgrader.jar";
	private static final Map<String, byte[]> files = new HashMap<>();
	private static String serverURL;

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().toString());
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		serverURL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@Test
	public void upgradeReplacesPosJarWithTheDomainServerRelease() throws Exception {
		File folder = posFolder(temp.newFolder(), "useDomainServerForRelease=true\nnamaServerURL=" + serverURL);
		files.put("/pos.zip", posZip("new"));
		run(folder, "-DsystemCall=true", "-jar", JAR);
		assertEquals("new", read(new File(folder, "pos-0.0.1-SNAPSHOT-jfx.jar")));
		assertTrue(new File(folder, "lib/other.txt").exists());
		assertFalse(new File(folder, "pos-from-server.zip").exists());
	}

	static File posFolder(File folder, String properties) throws Exception {
		Files.writeString(new File(folder, "pos-0.0.1-SNAPSHOT-jfx.jar").toPath(), "old");
		if (properties != null) {
			Files.writeString(new File(folder, "nama.properties").toPath(), properties);
		}
		return folder;
	}

	static byte[] posZip(String posJar) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (String name : new String[] { "pos/pos-0.0.1-SNAPSHOT-jfx.jar", "pos/lib/other.txt" }) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(posJar.getBytes());
			}
		}
		return bytes.toByteArray();
	}

	static void run(File folder, String... args) throws Exception {
		ProcessBuilder builder = new ProcessBuilder("java").directory(folder).inheritIO();
		builder.command().addAll(java.util.List.of(args));
		builder.start().waitFor();
	}

	static String read(File file) throws Exception {
		return Files.readString(file.toPath());
	}

}
