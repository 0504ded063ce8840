/*
 * Streams a URL's body into a local file and reports the running byte count to a ProgressHandler
 * after each chunk.
 */
package com.alrito.upgrader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloader {

	public static File download(String url, ProgressHandler handler, File file) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		// The value is -1 when the server sends no length, and handlers receive it as is.
		long totalBytes = connection.getContentLengthLong();
		// Both streams close even if a read or write fails; the target file is truncated and
		// overwritten.
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			long downloadedBytes = 0;
			// read returns -1 at end of stream, which ends the loop; each chunk is written before
			// it is reported, so the count never runs ahead of the file.
			for (int read; (read = in.read(buffer)) > 0;) {
				out.write(buffer, 0, read);
				downloadedBytes += read;
				handler.progress(downloadedBytes, totalBytes);
			}
		}
		return file;
	}

}
