/*
 * Integration test of the Linux storage provider on a fresh 200 MiB loop device, so it needs root.
 * It creates two partitions and checks their sizes and the group's free space. It formats the
 * second, grows it, and compares the file system's size with the partition's. It then removes the
 * first partition and undoes the second's creation, leaving none. The values from createVolume
 * offer getValue for the volume and undo to reverse the creation.
 */
package com.sshtools.volman.core.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.json.Json;

import org.junit.jupiter.api.Test;

import com.sshtools.sequins.Progress;
import com.sshtools.volman.core.DefaultManagerContext;
import com.sshtools.volman.core.LoopDevice;
import com.sshtools.volman.core.Sizes;
import com.sshtools.volman.core.Volume;

class BasicLinuxStorageProviderTest {
	@Test
	void createsGrowsAndRemovesPartitions() throws Exception {
		try (var loop = new LoopDevice(200 * Sizes.MIB)) {
			var context = new DefaultManagerContext(Json.createObjectBuilder().build());
			var group = context.getStorageProvider().getVolumeGroup(loop.name());
			var free = group.getFree();
			// Progress.sink() discards all progress, and each volume is named with a random UUID.
			var first = group.createVolume(40 * Sizes.MIB, UUID.randomUUID().toString(), Progress.sink());
			var second = group.createVolume(30 * Sizes.MIB, UUID.randomUUID().toString(), Progress.sink());
			var a = first.getValue();
			var b = second.getValue();
			assertEquals(Map.of(a.getName(), 40 * Sizes.MIB, b.getName(), 30 * Sizes.MIB), sizes(group.getVolumes()));
			// Free space must fall by exactly the 40 + 30 MiB requested.
			assertEquals(free - 70 * Sizes.MIB, group.getFree());
			assertTrue(Files.exists(b.getPath()));

			context.getMountProvider().format(b, Optional.empty(), "grown", UUID.randomUUID().toString());
			// The partition grows from 30 to 60 MiB after being formatted, so the file system must
			// grow with it.
			b.increaseSpaceTo(60 * Sizes.MIB);
			assertEquals(60 * Sizes.MIB, sizes(group.getVolumes()).get(b.getName()));
			var fs = LoopDevice.run("dumpe2fs", "-h", b.getPath().toString());
			// For example, 15360 blocks of 4096 bytes is 62,914,560 bytes, which is 60 MiB.
			assertEquals(60 * Sizes.MIB, field(fs, "Block count") * field(fs, "Block size"));

			a.remove(Progress.sink());
			// Undoing the creation removes the second partition just as remove does for the first.
			second.undo();
			assertEquals(List.of(), group.getVolumes());
			assertFalse(Files.exists(a.getPath()) || Files.exists(b.getPath()));
		}
	}

	private static Map<String, Long> sizes(List<Volume> volumes) {
		return volumes.stream().collect(Collectors.toMap(Volume::getName, Volume::getSize));
	}

	/**
	 * Reads the number after "Name:" in dumpe2fs output, and throws when the field is absent.
	 */
	private static long field(String dump, String name) {
		return dump.lines().filter(l -> l.startsWith(name + ":")).mapToLong(l -> Long.parseLong(l.substring(name.length() + 1).trim()))
				.findFirst().orElseThrow();
	}
}
