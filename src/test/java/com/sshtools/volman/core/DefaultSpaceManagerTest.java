/*
 * Integration tests of the space manager on the live host, so they need root. setUp saves fstab,
 * exports, smb.conf, passwd and shadow, attaches a 200 MiB loop device and points mounts at
 * target/mounts. tearDown detaches the device and then writes every saved file back. Each test
 * checks a real effect: the partitions, the mount, the owning user, and the entries in the three
 * configuration files. setUp also asserts that the loop device is the first volume group with more
 * than SIZE free, because createSpace uses that group.
 */
package com.sshtools.volman.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.json.Json;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DefaultSpaceManagerTest {
	/**
	 * 40 MiB, which is 41,943,040 bytes, well within the 200 MiB device.
	 */
	private static final long SIZE = 40 * Sizes.MIB;
	private static final Path FSTAB = Paths.get("/etc/fstab");
	private static final Path EXPORTS = Paths.get("/etc/exports");
	private static final Path SMB_CONF = Paths.get("/etc/samba/smb.conf");

	/**
	 * Original bytes of each file, written back in tearDown.
	 */
	private final Map<Path, byte[]> saved = new LinkedHashMap<>();
	private LoopDevice loop;
	private DefaultManagerContext context;
	private SpaceManager manager;

	@BeforeEach
	void setUp() throws IOException {
		for (var file : List.of(FSTAB, EXPORTS, SMB_CONF, Paths.get("/etc/passwd"), Paths.get("/etc/shadow")))
			saved.put(file, Files.readAllBytes(file));
		loop = new LoopDevice(200 * Sizes.MIB);
		context = new DefaultManagerContext(Json.createObjectBuilder().build());
		// The mount root is absolute, so the expected space path in createsAndFindsSpace is built
		// from it.
		context.setMountsRoot(Files.createDirectories(Paths.get("target", "mounts").toAbsolutePath()));
		manager = context.getSpaceManager();
		// A space goes to the first volume group with room: it must be this test's own device.
		var first = context.getStorageProvider().getVolumeGroups().stream().filter(g -> g.getFree() > SIZE).findFirst();
		assertEquals(loop.name(), first.orElseThrow().getName());
	}

	@AfterEach
	void tearDown() throws IOException {
		// The finally block restores the files even when detaching the device fails.
		try {
			loop.close();
		} finally {
			for (var file : saved.entrySet())
				Files.write(file.getKey(), file.getValue());
		}
	}

	@Test
	void createsAndFindsSpace() throws IOException {
		var uuid = manager.createSpace(SIZE, Optional.empty(), Optional.of("My Space"), Optional.empty()).getUUID();
		assertTrue(manager.getSpaces().stream().anyMatch(s -> s.getUUID().equals(uuid)));
		var space = manager.getSpace(uuid);
		assertEquals(context.getMountsRoot().resolve(uuid.toString()), space.getPath());
		assertTrue(space.isMounted());
		// The owner is the user named from the space's UUID, and the group is always
		// UserProvider.GROUP.
		assertEquals(UserProvider.uuidToUsername(uuid), space.getOwner().getName());
		assertEquals(UserProvider.GROUP, space.getGroup().getName());
		assertEquals("My Space", space.getLabel());
		assertTrue(space.isShared());
		// The message names the file, so a failure shows which of the three lacks the entry.
		for (var file : List.of(FSTAB, EXPORTS, SMB_CONF))
			assertTrue(Files.readString(file).contains(space.getPath().toString()), file.toString());
		// Deleting here removes the user and the entries before tearDown restores the files.
		manager.deleteSpace(uuid);
	}

	@Test
	void growsSpace() throws IOException {
		var space = manager.createSpace(SIZE, Optional.empty(), Optional.empty(), Optional.empty());
		// The size is read before growing, and the same object is asked again afterwards.
		var before = space.getSize();
		// ext4 cannot grow while mounted on these machines
		context.getMountProvider().unmount(space.getVolume(), false);
		// SIZE grows to 80 MiB, twice the original.
		manager.increaseSpaceTo(space.getUUID(), 2 * SIZE);
		var uid = context.getUserProvider().getUID(UserProvider.uuidToUsername(space.getUUID()));
		// The space is remounted for its owner's UID, looked up from the name derived from its
		// UUID.
		context.getMountProvider().mount(manager.getSpace(space.getUUID()).getVolume(), Optional.empty(), uid);
		assertTrue(space.getSize() > before);
		manager.deleteSpace(space.getUUID());
	}

	@Test
	void deletesSpace() throws IOException {
		var space = manager.createSpace(SIZE, Optional.empty(), Optional.empty(), Optional.empty());
		manager.deleteSpace(space.getUUID());
		// After deletion the loop device's group must have no volumes left.
		assertEquals(List.of(), context.getStorageProvider().getVolumeGroup(loop.name()).getVolumes());
		assertFalse(Files.exists(space.getVolume().getPath()));
		assertFalse(context.getUserProvider().isUserExists(UserProvider.uuidToUsername(space.getUUID())));
		// The path must have gone from all three files as well as from the disk.
		for (var file : List.of(FSTAB, EXPORTS, SMB_CONF))
			assertFalse(Files.readString(file).contains(space.getPath().toString()), file.toString());
		assertFalse(Files.exists(space.getPath()));
	}

	@Test
	void failedCreationLeavesNothingBehind() throws IOException {
		// A PiB is far more than the 200 MiB device, so no group has room.
		var e = assertThrows(IOException.class,
				() -> manager.createSpace(Sizes.PIB, Optional.empty(), Optional.empty(), Optional.empty()));
		assertEquals("Not enough space on any volume groups.", e.getMessage());
		// mkfs.ntfs is not installed, so formatting fails and the new partition is removed again
		assertThrows(IOException.class,
				() -> manager.createSpace(SIZE, Optional.empty(), Optional.empty(), Optional.of(FileSystemType.NTFS)));
		// The partition made before formatting failed must be gone.
		assertEquals(List.of(), context.getStorageProvider().getVolumeGroup(loop.name()).getVolumes());
		// Every saved file, including passwd and shadow, must be byte-for-byte unchanged.
		for (var file : saved.entrySet())
			assertArrayEquals(file.getValue(), Files.readAllBytes(file.getKey()), file.getKey().toString());
		// Samba cannot read a key before the first section, so the NFS share made before it is undone
		Files.writeString(SMB_CONF, "workgroup = X\n" + Files.readString(SMB_CONF));
		// This creation fails at the Samba step, after the NFS export was added.
		assertThrows(IOException.class, () -> manager.createSpace(SIZE, Optional.empty(), Optional.empty(), Optional.empty()));
		assertEquals(List.of(), context.getStorageProvider().getVolumeGroup(loop.name()).getVolumes());
		// Only exports is compared, because the test itself changed smb.conf.
		assertArrayEquals(saved.get(EXPORTS), Files.readAllBytes(EXPORTS));
	}
}
