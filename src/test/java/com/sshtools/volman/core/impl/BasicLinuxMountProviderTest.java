/*
 * Unit tests of BasicLinuxMountProvider's Fstab row class, read through its private fields. They
 * cover comment and blank rows, splitting a mount line into fields and an options map, and
 * building new tab-separated rows from configured or default options.
 */
package com.sshtools.volman.core.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import javax.json.Json;

import org.junit.jupiter.api.Test;

import com.sshtools.volman.core.Fields;
import com.sshtools.volman.core.impl.BasicLinuxMountProvider.Fstab;

class BasicLinuxMountProviderTest {

	@Test
	void parsesRowsAndKeepsTheirText() throws Exception {
		var comment = Fstab.ofRow("# static information");
		assertTrue(Fields.<Boolean>get(comment, "comment"));
		// The stored text is what follows the "#", with its leading space kept.
		assertEquals(" static information", Fields.get(comment, "commentText"));
		assertTrue(Fields.<Boolean>get(Fstab.ofRow("   "), "comment"));

		// Fields are split on runs of whitespace, and "gid=6=7" is split only at its first "=",
		// giving the value "6=7".
		var line = "UUID=1234 /srv/data  ext4 rw,uid=5,gid=6=7 0 2";
		var row = Fstab.ofRow(line);
		assertEquals("UUID=1234", Fields.get(row, "device"));
		assertEquals("/srv/data", Fields.get(row, "mountPoint"));
		assertEquals("ext4", Fields.get(row, "fsType"));
		assertEquals(2, (int) Fields.get(row, "pass"));
		var options = new HashMap<String, String>(Map.of("uid", "5", "gid", "6=7"));
		// A flag option such as "rw" maps to null, which Map.of cannot hold, hence the HashMap.
		options.put("rw", null);
		assertEquals(options, Fields.get(row, "options"));
		// The original line is kept unchanged in raw.
		assertEquals(line, Fields.get(row, "raw"));
		// A row without the last two fields gets pass 0.
		assertEquals(0, (int) Fields.get(Fstab.ofRow("tmpfs /tmp tmpfs defaults"), "pass"));
	}

	@Test
	void buildsNewRowsFromConfiguredOrDefaultOptions() throws Exception {
		var configured = Json.createObjectBuilder().add("options", Json.createArrayBuilder().add("ro").add("uid=5")).build();
		// The space in the mount point is written as \040, and new rows always end with dump 0 and
		// pass 1.
		assertEquals("/dev/a\t/m/my\\040a\text4\tro,uid=5\t0\t1", Fields.get(new Fstab(configured, "/dev/a", "/m/my a", "ext4"), "raw"));
		// With no "options" array, these default options are used.
		assertEquals("/dev/a\t/m/a\txfs\trw,nodev,async,nosuid,nouser,noatime\t0\t1",
				Fields.get(new Fstab(Json.createObjectBuilder().build(), "/dev/a", "/m/a", "xfs"), "raw"));
	}
}
