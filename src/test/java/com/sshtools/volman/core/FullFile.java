package com.sshtools.volman.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * An empty file on a one-page tmpfs under target/ that a filler has filled, bind-mounted over the
 * given file, so that reading it finds nothing and writing to it fails as on a full disk. Closing
 * it unmounts both.
 */
public class FullFile implements AutoCloseable {
	private final Path dir;
	private final Path target;

	public FullFile(Path target) throws IOException {
		this.target = target;
		dir = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "full").toAbsolutePath();
		// Needs root. size=4k is one page, so little data fills it.
		OS.runCommand("mount", "-t", "tmpfs", "-o", "size=4k", "tmpfs", dir.toString());
		try {
			// Created before the filler, so it exists, empty, with no room left for writes.
			var file = Files.createFile(dir.resolve("file"));
			try {
				// 8192 bytes is twice the 4k limit, so this write always ends in IOException.
				Files.write(dir.resolve("filler"), new byte[8192]);
			} catch (IOException e) {
				// full, as meant
			}
			// Readers of target now see the empty file.
			OS.runCommand("mount", "--bind", file.toString(), target.toString());
		} catch (IOException e) {
			OS.runCommand("umount", dir.toString());
			throw e;
		}
	}

	@Override
	public void close() throws IOException {
		try {
			OS.runCommand("umount", target.toString());
		} finally {
			// The tmpfs is unmounted even if unmounting target fails.
			OS.runCommand("umount", dir.toString());
			Files.delete(dir);
		}
	}
}
