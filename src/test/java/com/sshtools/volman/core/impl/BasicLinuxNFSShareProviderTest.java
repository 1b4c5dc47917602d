/*
 * Tests BasicLinuxNFSShareProvider and its Export row class. They parse a row into the exported
 * path and per-host option maps, and build rows from configured hosts or the default "*" host.
 * They round-trip a path containing a space and expect an IOException when /etc/exports is covered
 * by a FullFile. The last test mounts file systems, so it needs root.
 */
package com.sshtools.volman.core.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.json.Json;

import org.junit.jupiter.api.Test;

import com.sshtools.volman.core.Fields;
import com.sshtools.volman.core.FullFile;
import com.sshtools.volman.core.impl.BasicLinuxNFSShareProvider.Export;

class BasicLinuxNFSShareProviderTest {

	@Test
	void parsesHostsWithAndWithoutOptions() throws Exception {
		// Host b has no parentheses, so it maps to an empty option map.
		var row = Export.ofRow("/srv/data  a(rw,fsid=1) b");
		assertEquals("/srv/data", Fields.get(row, "export"));
		var a = new HashMap<String, String>(Map.of("fsid", "1"));
		a.put("rw", null);
		// Within a host, options split as in fstab: "fsid=1" gives key and value, and "rw" maps to
		// null.
		assertEquals(Map.of("a", a, "b", Map.of()), Fields.get(row, "options"));
		var spaced = new Export(Json.createObjectBuilder().build(), "/srv/my data");
		// With no hosts configured, the row exports to "*" with rw, sync and no_subtree_check, and
		// the space is escaped as \040.
		assertEquals("/srv/my\\040data *(rw,sync,no_subtree_check)", Fields.get(spaced, "raw"));
		// Parsing the built row turns \040 back into a space.
		assertEquals("/srv/my data", Fields.get(Export.ofRow(Fields.get(spaced, "raw")), "export"));
	}

	@Test
	void reportsAnExportsFileThatCannotBeWritten() throws IOException {
		var provider = new BasicLinuxNFSShareProvider();
		// The provider is initialised with null for the first argument and an empty configuration.
		provider.init(null, Json.createObjectBuilder().build());
		try (var full = new FullFile(Paths.get("/etc/exports"))) {
			assertThrows(IOException.class, () -> provider.share("data", Paths.get("/srv/data")));
		}
	}

	@Test
	void buildsOptionsPerHostOrDefaults() throws Exception {
		var hosts = Json.createObjectBuilder().add("hosts", Json.createArrayBuilder()
				.add(Json.createObjectBuilder().add("host", "a").add("options", Json.createArrayBuilder().add("rw").add("fsid=1")))
				.add(Json.createObjectBuilder().add("host", "b").add("keyedOptions", Json.createObjectBuilder().add("anonuid", "5"))))
				.build();
		var a = new HashMap<String, String>(Map.of("fsid", "1"));
		a.put("rw", null);
		// Entries in an "options" list are split at "=", and a "keyedOptions" object is taken as
		// key and value.
		assertEquals(Map.of("a", a, "b", Map.of("anonuid", "5")), Export.createDefaultOptions(hosts));
		// Hosts are written in the order they are configured.
		assertEquals("/srv a(rw,fsid=1) b(anonuid=5)", Fields.get(new Export(hosts, "/srv"), "raw"));
		assertEquals("/srv *(rw,sync,no_subtree_check)", Fields.get(new Export(Json.createObjectBuilder().build(), "/srv"), "raw"));
	}
}
