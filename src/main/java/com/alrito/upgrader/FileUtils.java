/*
 * Extracts a zip archive into a folder, dropping one leading root folder from entry names and
 * skipping any entry whose path would resolve outside that folder.
 */
package com.alrito.upgrader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {

	public static void unZipIt(File zipFile, String outputFolder, String rootFolder) throws IOException {
		// Canonical form, so the containment check below compares like with like even for relative
		// or linked output paths.
		File folder = new File(outputFolder).getCanonicalFile();
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				String name = entry.getName();
				// With rootFolder "pos", the entry "pos/lib/other.txt" becomes "lib/other.txt";
				// names without that prefix are kept whole.
				if (name.startsWith(rootFolder + "/")) {
					name = name.substring(rootFolder.length() + 1);
				}
				File file = new File(folder, name);
				// An entry such as "pos/../outside.txt" resolves to the output folder's parent and
				// is silently skipped.
				if (!file.getCanonicalFile().toPath().startsWith(folder.toPath())) {
					continue;
				}
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					// Parent folders are created here because a zip need not list directory
					// entries before their files.
					file.getParentFile().mkdirs();
					// Copies only the current entry's bytes, because ZipInputStream stops at the
					// end of each entry.
					Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

}
