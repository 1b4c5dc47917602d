/*
 * Runs an external command, waits for it to finish, and turns a nonzero exit or an interruption
 * into IOException.
 */
package com.sshtools.volman.core;

import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;

public class OS {

	public static void runCommand(String... args) throws IOException {
		runCommand(false, args);
	}

	public static void runCommand(boolean silent, String... args) throws IOException {
		var b = new ProcessBuilder(args);
		b.redirectError(silent ? Redirect.DISCARD : Redirect.INHERIT);
		b.redirectOutput(silent ? Redirect.DISCARD : Redirect.INHERIT);
		b.redirectInput(Redirect.INHERIT);
		var p = b.start();
		try {
			// Blocks until the process exits. With silent false, output and errors go to this
			// process's streams; exit code 2, for example, gives "Command failed. Exit code 2".
			if (p.waitFor() != 0) {
				throw new IOException(String.format("Command failed. Exit code %d", p.exitValue()));
			}
		} catch (InterruptedException ie) {
			throw new IOException("Interrupted.", ie);
		}
	}
}
