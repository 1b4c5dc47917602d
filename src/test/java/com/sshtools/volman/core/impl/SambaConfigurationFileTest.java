/*
 * Tests SambaConfigurationFile on files in a JUnit temporary directory. Loading and saving gives
 * back every line unchanged, including comments, blank lines and indentation. Shares can be added
 * with keys, found by name or by path, and removed. A key before the first section fails the load,
 * and a file covered by FullFile fails the save.
 */
package com.sshtools.volman.core.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sshtools.volman.core.FullFile;

class SambaConfigurationFileTest {
	/**
	 * Contains both "#" and ";" comments, blank lines and three-space indentation, all of which
	 * must survive a save.
	 */
	private static final String CONF = "# top\n[global]\n   workgroup = WORKGROUP\n; note\n\n[homes]\n   browseable = no\n\n[data]\n   path = /srv/data\n";

	@TempDir
	Path dir;

	@Test
	void savesEveryLineAsRead() throws IOException {
		var file = Files.writeString(dir.resolve("smb.conf"), CONF);
		new SambaConfigurationFile(file).save();
		assertEquals(CONF, Files.readString(file));
	}

	@Test
	void addsFindsAndRemovesShares() throws IOException {
		var file = Files.writeString(dir.resolve("smb.conf"), CONF);
		var conf = new SambaConfigurationFile(file);
		var share = SambaConfigurationFile.Share.newShare("new", Paths.get("/srv/new"));
		share.add("read only", "no");
		conf.add(share);
		conf.save();
		// The new share is appended after the existing text, with path first, then the added key,
		// each indented by three spaces.
		assertTrue(Files.readString(file).endsWith("[new]\n   path = /srv/new\n   read only = no\n"));

		var loaded = new SambaConfigurationFile(file);
		// Looking a share up by path finds it by its path key.
		assertEquals("data", loaded.get(Paths.get("/srv/data")).name());
		assertEquals("no", loaded.get("homes").get("browseable"));
		loaded.remove(loaded.get("data"));
		assertFalse(loaded.isShared(Paths.get("/srv/data")));
		assertTrue(loaded.isShared(Paths.get("/srv/new")));
		// Once a share is removed, looking it up by name throws, while isShared by path just
		// returns false.
		assertThrows(IllegalArgumentException.class, () -> loaded.get("data"));
	}

	@Test
	void refusesKeyBeforeFirstSectionAndReportsAFailedWrite() throws IOException {
		var file = Files.writeString(dir.resolve("smb.conf"), "workgroup = X\n[global]\n");
		// A key before the first section makes the load fail.
		assertThrows(IOException.class, () -> new SambaConfigurationFile(file));
		try (var full = new FullFile(file)) {
			// Loading still succeeds, since the covered file reads as empty; only the save fails.
			var conf = new SambaConfigurationFile(file);
			conf.add(SambaConfigurationFile.Share.newShare("data", Paths.get("/srv/data")));
			assertThrows(IOException.class, conf::save);
		}
	}
}
