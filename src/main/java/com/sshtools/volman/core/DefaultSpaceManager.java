/*
 * Manages spaces, each a logical volume that is formatted, given a dedicated user, mounted under
 * the mounts root by its UUID, and shared. createSpace runs these steps in order through the
 * context's preferred providers. Each step returns an undoable result, so a failure unwinds the
 * finished steps newest first, and deleteSpace runs the teardown steps in reverse order. init must
 * run before any other method, because every operation reads its providers from the stored
 * context. Every public operation closes the Progress it is given, whether it succeeds or fails.
 */
package com.sshtools.volman.core;

import com.sshtools.sequins.Progress;
import com.sshtools.sequins.Progress.Level;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.json.JsonObject;

public class DefaultSpaceManager implements SpaceManager {

	/**
	 * Set only by init, and null until then.
	 */
	private ManagerContext context;
	private FileSystemType fileSystemType;

	/**
	 * A thin view over one volume. Label, size, free space and mount state are asked of the mount
	 * provider on every call and are not cached.
	 */
	class DefaultSpace implements Space {
		private Volume volume;

		DefaultSpace(Volume volume) {
			this.volume = volume;
		}

		@Override
		public UUID getUUID() {
			// The UUID comes from the last element of the volume's path; a name that is not a
			// valid UUID yields ZERO_UUID.
			try {
				return UUID.fromString(getVolume().getPath().getFileName().toString());
			} catch (IllegalArgumentException iae) {
				return ZERO_UUID;
			}
		}

		@Override
		public String getLabel() {
			// I/O errors are swallowed here: the label becomes an empty string, and the size and
			// free-space methods below return 0.
			try {
				return context.getMountProvider().getLabel(volume);
			} catch (IOException e) {
				return "";
			}
		}

		@Override
		public long getSize() {
			try {
				return context.getMountProvider().getSize(volume);
			} catch (IOException e) {
				return 0;
			}
		}

		@Override
		public long getFree() {
			try {
				return context.getMountProvider().getFree(volume);
			} catch (IOException e) {
				return 0;
			}
		}

		@Override
		public Volume getVolume() {
			return volume;
		}

		@Override
		public Path getPath() {
			// For a volume named by UUID u and a mounts root of /mnt, this gives /mnt/u, the same
			// path that createShare shares.
			return context.getMountsRoot().resolve(getUUID().toString());
		}

		@Override
		public boolean isMounted() {
			return context.getMountProvider().isMounted(volume);
		}

		@Override
		public boolean isShared() {
			// Asks only the default share provider. When there are no share providers, getProvider
			// throws UnsupportedOperationException, and that case is reported as not shared.
			try {
				return context.getShareProvider().isShared(getPath());
			}
			catch(UnsupportedOperationException uoe) {
				return false;
			}
		}
	}

	@Override
	public Space createSpace(long size, Optional<UUID> uuid, Optional<String> name, Optional<FileSystemType> fileSystemType, Progress progress)
			throws IOException {
		// Each nested try guards one step. If a later step throws, the handler undoes the step it
		// encloses and rethrows, so the outer handlers undo the earlier steps in turn. For
		// example, a failing share undoes the mount, then the user, then the format, then the
		// volume.
		try {
			// Without an explicit UUID a random one is used; it names the volume, the filesystem,
			// the user and the mount directory.
			var uuidVal = uuid.orElse(UUID.randomUUID());
			var nameVal = name.orElse("");
			var vg = findSuitableVolumeGroup(size, progress);
			var volume = createVolume(size, uuidVal, vg, progress);
			try {
				// Uses the fileSystemType argument, not the field; an empty value leaves the type
				// choice to the mount provider.
				var fs = formatVolume(fileSystemType, uuidVal, nameVal, volume.getValue(), progress);
				try {
					// The returned value is the user's numeric id, which is passed on as the owner
					// of the mount.
					var user = createUser(uuidVal, volume.getValue(), progress);
					try {
						var mount = createMount(Optional.of(fs.getValue()), uuidVal, volume.getValue(), user.getValue(), progress);
						try {
							createShare(uuidVal, progress);
						} catch (RuntimeException | IOException ioe) {
							mount.undo();
							throw ioe;
						}
					} catch (RuntimeException | IOException ioe) {
						user.undo();
						throw ioe;
					}
				} catch (RuntimeException | IOException ioe) {
					fs.undo();
					throw ioe;
				}
			} catch (RuntimeException | IOException ioe) {
				volume.undo();
				throw ioe;
			}

			var space = new DefaultSpace(volume.getValue());
			progress.message(Level.INFO, "Created Space {0}", space.getUUID().toString());
			return space;
		} finally {
			// Closed on every path, so the caller's Progress cannot be reused after this method
			// returns.
			progress.close();
		}
	}

	@Override
	public void init(ManagerContext context, JsonObject configuration) {
		this.context = context;
	}

	@Override
	public List<Space> getSpaces() throws IOException {
		var l = new ArrayList<Space>();
		// Only the volume groups of the preferred storage provider are listed, and every volume in
		// them is reported as a space.
		for (var vg : context.getStorageProvider().getVolumeGroups()) {
			for (var vol : vg.getVolumes()) {
				l.add(new DefaultSpace(vol));
			}
		}
		return l;
	}

	@Override
	public void deleteSpace(UUID uuid, Progress progress) throws IOException {
		try {
			var space = getSpace(uuid);
			var mountPoint = space.getPath();
			// Unsharing
			try (var j1 = progress.newJob("Unsharing")) {
				// Unlike isShared, every share provider is checked, so a path shared by several
				// mechanisms is unshared from each one.
				var providers = context.getShareProviders();
				if (providers.isEmpty()) {
					j1.message(Level.WARNING, "The space {0} was not shared to {1} (no supported sharing mechanism found).",
							space.getUUID(), mountPoint);
				} else {
					for (var sp : providers) {
						if (sp.isShared(mountPoint)) {
							try (var j2 = j1.newJob("Unsharing from {0}", sp)) {
								delay();
								sp.unshare(mountPoint);
							}
						}
					}
				}
			}
			// Unmounting
			try (var j1 = progress.newJob("Unmounting")) {
				// A missing mount, user or share produces a warning instead of an error, so
				// deleting a half-created space still reaches the later steps. The unmount is
				// forced.
				if(context.getMountProvider().isMounted(space.getVolume())) {
					delay();
					context.getMountProvider().unmount(space.getVolume(), true);
				}
				else
					j1.message(Level.WARNING, "The space {0} was not mounted.", uuid);
			}
			// Remove space user
			try (var j1 = progress.newJob("Removing user")) {
				// The username comes from the same UUID mapping that createUser used, so the user
				// checked is the one made for this space.
				String username = UserProvider.uuidToUsername(uuid);
				if (context.getUserProvider().isUserExists(username)) {
					delay();
					context.getUserProvider().delete(username);
				} else {
					j1.message(Level.WARNING, "The user {0} did not exist.", username);
				}
			}
			// Remove volume
			try (var j1 = progress.newJob("Removing logical volume")) {
				// The volume is removed last, after its shares, its mount and its user are gone.
				space.getVolume().remove(j1);
			}
			progress.message(Level.INFO, "Finished deleting space {0}", uuid);
		} finally {
			progress.close();
		}
	}

	@Override
	public void increaseSpace(UUID uuid, long amount, Progress progress) throws IOException {
		try {
			var space = getSpace(uuid);
			space.getVolume().increaseSpace(amount);
		} finally {
			progress.close();
		}
	}

	@Override
	public void increaseSpaceTo(UUID uuid, long size, Progress progress) throws IOException {
		try {
			var space = getSpace(uuid);
			space.getVolume().increaseSpaceTo(size);
		} finally {
			progress.close();
		}
	}

	public FileSystemType getFileSystemType() {
		return fileSystemType;
	}

	public void setFileSystemType(FileSystemType fileSystemType) {
		this.fileSystemType = fileSystemType;
	}

	private UndoableResult<Void> createMount(Optional<FileSystemType> type, UUID uuid, Volume volume, long owner, Progress progress)
			throws IOException {
		try (var p = progress.newJob("Mounting {0}", volume.getPath())) {
			// The mount provider's undo result is returned unchanged, so createSpace can unmount
			// if sharing fails.
			return context.getMountProvider().mount(volume, type, owner);
		}
	}

	private UndoableResult<Void> createShare(UUID uuid, Progress progress) throws IOException {
		// The mount point is rebuilt from the UUID rather than asked of a space, and it matches
		// DefaultSpace.getPath.
		var mountPoint = context.getMountsRoot().resolve(uuid.toString());
		var name = UserProvider.uuidToUsername(uuid);
		try (var p = progress.newJob("Sharing {0} ({1})", mountPoint, name)) {
			var providers = context.getShareProviders();
			// Having no share providers is not an error: the space is left unshared, and the
			// default result is returned for undo.
			if (providers.isEmpty()) {
				p.message(Level.WARNING, "The space {0} was not shared (no supported sharing mechanism found).", uuid);
				return UndoableResult.defaultResult();
			}
			var res = new ArrayList<UndoableResult<Void>>();
			for (var sp : providers) {
				try (var p2 = p.newJob("Sharing using {0}", sp)) {
					delay();
					// Results are collected in success order. A failing provider adds nothing, so
					// only completed shares are undone.
					res.add(sp.share(name, mountPoint));
				} catch (RuntimeException | IOException ioe) {
					// If a later provider fails, the shares already made are undone, newest first.
					Collections.reverse(res);
					for (var u : res)
						u.undo();
					throw ioe;
				}
			}
			/* Undo in the reverse order the shares were made */
			Collections.reverse(res);
			// The composite undo walks the already reversed list, so the last share made is undone
			// first.
			return new UndoableResult<>() {
				@Override
				public void undo() throws IOException {
					for (var u : res)
						u.undo();
				}

				@Override
				public Void getValue() {
					return null;
				}
			};
		}
	}

	private UndoableResult<Long> createUser(UUID uuid, Volume volume, Progress progress) throws IOException {
		var uname = UserProvider.uuidToUsername(uuid);
		try (var p = progress.newJob("Creating user {0}.", uname)) {
			delay();
			// Returns the user's id as an undoable result, so the user can be deleted if mounting
			// or sharing fails.
			return context.getUserProvider().add(uname, volume);
		}
	}

	private UndoableResult<Volume> createVolume(long size, UUID uuid, VolumeGroup vg, Progress progress)
			throws IOException {
		try (var p = progress.newJob("Creating volume {0} of {1}", uuid, Formatters.formatSize(size))) {
			delay();
			// The volume is named by the UUID string, which DefaultSpace.getUUID later parses
			// back.
			return vg.createVolume(size, uuid.toString(), p);
		}
	}

	private UndoableResult<FileSystemType> formatVolume(Optional<FileSystemType> type, UUID uuid, String name, Volume volume, Progress progress)
			throws IOException {
		// The progress text shows DEFAULT when no type is given.
		try (var p = progress.newJob("Formatting volume {0} as {1} and labelling it {2}", uuid, type.isEmpty() ? "DEFAULT" : type.get().name(), name)) {
			delay();
			return context.getMountProvider().format(volume, type, name, uuid.toString());
		}
	}

	private VolumeGroup findSuitableVolumeGroup(long size, Progress progress) throws IOException {
		try (var findVg = progress.newJob("Finding volume group with enough space.")) {
			for (var vg : context.getStorageProvider().getVolumeGroups()) {
				delay();
				// The comparison is strict, so for a 10 GiB request a group with exactly 10 GiB
				// free is skipped; the first group in provider order with more free space wins.
				if (size < vg.getFree()) {
					return vg;
				}
			}
		}
		// Reached only after every group has been checked, including when there are no groups.
		throw new IOException("Not enough space on any volume groups.");
	}

	/**
	 * A fixed 500 ms pause before each step. An interrupt ends it early and is otherwise ignored,
	 * and subclasses can override the method to change or remove the pause.
	 */
	protected void delay() {
		try {
			Thread.sleep(500L);
		}
		catch(InterruptedException e) {
		}
	}

}
