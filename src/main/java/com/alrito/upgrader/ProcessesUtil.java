/*
 * Runs an external command in a given folder and blocks until it ends. The child shares this
 * process's console, and its exit code is discarded.
 */
package com.alrito.upgrader;

import java.io.File;
import java.io.IOException;

public class ProcessesUtil {

	public static void runProcessToConsole(File directory, String... command) throws IOException, InterruptedException {
		new ProcessBuilder(command).directory(directory).inheritIO().start().waitFor();
	}

}
