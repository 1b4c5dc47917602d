package com.sshtools.volman.core.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import javax.json.Json;

import org.junit.jupiter.api.Test;

import com.sshtools.volman.core.Fields;
import com.sshtools.volman.core.impl.BasicLinuxNFSShareProvider.Export;

class BasicLinuxNFSShareProviderTest {

	@Test
	void parsesHostsWithAndWithoutOptions() throws Exception {
		var row = Export.ofRow("/srv/data  a(rw,fsid=1) b");
		assertEquals("/srv/data", Fields.get(row, "export"));
		var a = new HashMap<String, String>(Map.of("fsid", "1"));
		a.put("rw", null);
		assertEquals(Map.of("a", a, "b", Map.of()), Fields.get(row, "options"));
	}

	@Test
	void buildsOptionsPerHostOrDefaults() throws Exception {
		var hosts = Json.createObjectBuilder().add("hosts", Json.createArrayBuilder()
				.add(Json.createObjectBuilder().add("host", "a").add("options", Json.createArrayBuilder().add("rw").add("fsid=1")))
				.add(Json.createObjectBuilder().add("host", "b").add("keyedOptions", Json.createObjectBuilder().add("anonuid", "5"))))
				.build();
		var a = new HashMap<String, String>(Map.of("fsid", "1"));
		a.put("rw", null);
		assertEquals(Map.of("a", a, "b", Map.of("anonuid", "5")), Export.createDefaultOptions(hosts));
		assertEquals("/srv a(rw,fsid=1) b(anonuid=5)", Fields.get(new Export(hosts, "/srv"), "raw"));
		assertEquals("/srv *(rw,sync,no_subtree_check)", Fields.get(new Export(Json.createObjectBuilder().build(), "/srv"), "raw"));
	}
}
