package com.sshtools.volman.core;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * A sparse image under target/, attached to a loop device of its own (no partition scan) and
 * labelled GPT. Closing it detaches that device by name and deletes the image.
 */
public class LoopDevice implements AutoCloseable {
	private final Path image;
	private final String device;

	public LoopDevice(long size) throws IOException {
		image = Files.createTempFile(Files.createDirectories(Paths.get("target")), "disk", ".img");
		try (var file = new RandomAccessFile(image.toFile(), "rw")) {
			// Sets the length without writing data, leaving the image sparse.
			file.setLength(size);
		}
		// -f takes the first free loop device; --show prints its path, with a newline that trim
		// drops.
		device = run("losetup", "-f", "--show", image.toString()).trim();
		if (!device.startsWith("/dev/loop"))
			throw new IOException("losetup gave " + device);
		try {
			OS.runCommand("parted", "-s", device, "mklabel", "gpt");
		} catch (IOException e) {
			// A constructor that throws leaves the caller nothing to close, so it detaches and
			// deletes here.
			close();
			throw e;
		}
	}

	public String name() {
		// For example "/dev/loop3" gives "loop3", the storage provider's volume group name.
		return Paths.get(device).getFileName().toString();
	}

	public static String run(String... args) throws IOException {
		var process = new ProcessBuilder(args).redirectError(Redirect.INHERIT).start();
		// Output is read to the end before waitFor, so a full pipe cannot stall the process;
		// stderr goes to the console.
		var out = new String(process.getInputStream().readAllBytes());
		try {
			if (process.waitFor() != 0)
				throw new IOException(String.join(" ", args) + " failed");
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		return out;
	}

	@Override
	public void close() throws IOException {
		try {
			// The kernel keeps a loop device's partitions after it is detached.
			OS.runCommand(true, "partx", "-d", device);
		} catch (IOException e) {
			// none were left
		}
		// Detached before the image is deleted.
		OS.runCommand("losetup", "-d", device);
		Files.delete(image);
	}
}
