/*
 * Mounts volumes on Linux by maintaining /etc/fstab and running system commands through
 * OS.runCommand. The nested Fstab class parses each line and can rebuild its text. mount and
 * unmount load the whole file, add or drop the entry whose device equals the volume's path,
 * rewrite the file, then run mount or umount. Size, free space and mounted state come from
 * matching the default file system's stores against the volume's device. init must run before
 * format, mount or unmount, since they read the stored context and configuration.
 */
package com.sshtools.volman.core.impl;

import com.sshtools.volman.core.FileSystemType;
import com.sshtools.volman.core.ManagerContext;
import com.sshtools.volman.core.MountProvider;
import com.sshtools.volman.core.OS;
import com.sshtools.volman.core.UndoableResult;
import com.sshtools.volman.core.UserProvider;
import com.sshtools.volman.core.Volume;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.FileStore;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringTokenizer;

import javax.json.JsonObject;
import javax.json.JsonString;

public class BasicLinuxMountProvider implements MountProvider {

	/**
	 * Represents one fstab line. raw is the exact text written back, so lines read from the file
	 * keep their original spacing unless buildRaw is called.
	 */
	static class Fstab {
		
		private String raw;
		private boolean comment;
		private String commentText;
		private String device;
		private String mountPoint;
		private String fsType;
		private int dump;
		private int pass = 1;
		
		private Map<String, String> options = new HashMap<>();
		
		/**
		 * Reads an "options" array of strings such as "uid=1000", split at the first '=', with
		 * bare names getting null values. Without that array it uses a fixed list. LinkedHashMap
		 * keeps the written order, and a non-string array element throws ClassCastException.
		 */
		static Map<String, String> createDefaultOptions(JsonObject configuration) {
			var o = new LinkedHashMap<String, String>();
			if(configuration.containsKey("options")) {
				var listOpts = configuration.get("options").asJsonArray();
				for(var listOpt : listOpts) {
					var str = ((JsonString)listOpt).getString();
					int idx = str.indexOf('=');
					if(idx == -1)
						o.put(str, null);
					else
						o.put(str.substring(0, idx), str.substring(idx + 1));
				} 
			}
			else  {
				o.put("rw", null);
				o.put("nodev", null);
				o.put("async", null);
				o.put("nosuid", null);
				o.put("nouser", null);
				o.put("noatime", null);
			}
			return o;
		}

		Fstab() {			
		}

		Fstab(JsonObject configuration, String device, String mountPoint, String fsType) {
			this(device, mountPoint, fsType, createDefaultOptions(configuration));
		}

		Fstab(String device, String mountPoint, String fsType, Map<String, String> options) {
			this.device = device;
			this.mountPoint = mountPoint;
			this.fsType = fsType;
			this.options = options;
			buildRaw();
		}
		
		/**
		 * A data row needs four whitespace-separated fields; fewer throws NoSuchElementException.
		 * The optional dump and pass fields default to 0. Options split on the first '=' only.
		 */
		static Fstab ofRow(String raw) {
			var e = new Fstab();
			e.raw = raw;
			
			var trimmed = raw.trim();
			// A blank line is kept as a comment with empty text, so buildRaw writes it back empty
			// rather than as a bare '#'.
			if(trimmed.equals("")) {
				e.comment = true;
				e.commentText = trimmed;
			}
			else if(trimmed.startsWith("#")) {
				e.comment = true;
				e.commentText = trimmed.substring(1);
			}
			else {
				var tkns = new StringTokenizer(trimmed);
				e.device = tkns.nextToken();
				e.mountPoint = tkns.nextToken();
				e.fsType = tkns.nextToken();
				var opts = tkns.nextToken();
				e.dump = tkns.hasMoreTokens() ? Integer.parseInt(tkns.nextToken()) : 0;
				e.pass = tkns.hasMoreTokens() ? Integer.parseInt(tkns.nextToken()) : 0;
				
				for(var opt : opts.split(",")) {
					var sidx = opt.indexOf('=');
					var name = sidx == -1 ? opt : opt.substring(0, sidx);
					var val = sidx == -1 ? null : opt.substring(sidx + 1);
					e.options.put(name, val);
				}
			}
			
			return e;
		}
		
		void buildRaw() {
			if(comment) {
				if(commentText.equals(""))
					this.raw = commentText;
				else
					this.raw = "# " + commentText;
			}
			else {
				var b = new StringBuilder(device);
				b.append('\t');
				// Spaces are escaped as \040, the octal form fstab uses, so /mnt/my vol becomes
				// /mnt/my\040vol.
				b.append(mountPoint.replace(" ", "\\040"));
				b.append('\t');
				b.append(fsType);
				b.append('\t');
				// An empty option map is written as "defaults" so the fourth field is never blank.
				if(options.isEmpty()) {
					b.append("defaults");
				}
				else {		
					int index = 0;
					for(var option : options.entrySet()) {
						if(index > 0)
							b.append(',');
						index++;
						b.append(option.getKey());
						if(option.getValue() != null) {
							b.append('=');
							b.append(option.getValue());
						}
					}
				}
				b.append('\t');
				b.append(dump);
				b.append('\t');
				b.append(pass);
				
				this.raw = b.toString();
			}
		}
	}

	/**
	 * Serialises the read-modify-write of /etc/fstab, so concurrent mount and unmount calls on
	 * this instance cannot overwrite each other's edits.
	 */
	private Object lock = new Object();
	private ManagerContext context;
	private JsonObject configuration;

	@Override
	public UndoableResult<FileSystemType> format(Volume volume, Optional<FileSystemType> type, String label, String uuid)
			throws IOException {
		// The type falls back to the configuration's "fileSystemType" enum name (default EXT4),
		// lowercased to choose the mkfs variant, such as mkfs.ext4. The returned undo does
		// nothing.
		var fsType = type.orElseGet(() -> FileSystemType.valueOf(configuration.getString("fileSystemType", FileSystemType.EXT4.name())));
		OS.runCommand("mkfs." + fsType.name().toLowerCase(), "-q", "-L", label, "-U", uuid, volume.getPath().toString());
		return new UndoableResult<>() {
			@Override
			public FileSystemType getValue() {
				return fsType;
			}
			@Override
			public void undo() throws IOException {
			}
		};
	}

	@Override
	public long getFree(Volume volume) throws IOException {
		try {
			for (var store : FileSystems.getDefault().getFileStores()) {
				if (isVolumeStore(volume, store))
					return store.getUnallocatedSpace();
			}
		}
		catch(FileSystemNotFoundException e) {
		}
		return 0;
	}

	@Override
	public long getSize(Volume volume) throws IOException {
		try {
			for (var store : FileSystems.getDefault().getFileStores()) {
				if (isVolumeStore(volume, store))
					return store.getTotalSpace();
			}
		}
		catch(FileSystemNotFoundException e) {
		}
		return 0;
	}

	@Override
	public void init(ManagerContext context, JsonObject configuration) {
		this.context = context;
		this.configuration = configuration;
	}

	@Override
	public boolean isMounted(Volume volume) {
		for (var store : FileSystems.getDefault().getFileStores()) {
			if (isVolumeStore(volume, store))
				return true;
		}
		return false;
	}

	@Override
	public UndoableResult<Void> mount(Volume volume, Optional<FileSystemType> type, long owner) throws IOException {
		synchronized (lock) {
			// The mount point is the volume's name under the mounts root. created records whether
			// this call made the directory, so undo deletes only what it created.
			var mountPoint = context.getMountsRoot().resolve(volume.getName());
			boolean created = false;
			if (!Files.exists(mountPoint)) {
				Files.createDirectories(mountPoint);
				created = true;
			}

			var fsType = type.orElseGet(() -> FileSystemType.valueOf(configuration.getString("fileSystemType", FileSystemType.EXT4.name())));

			// Permissions are set on the bare directory first. Mounting then covers it with the
			// file system's root, which is why they are applied again afterwards.
			setPermissions(owner, mountPoint);

			var devicePath = volume.getPath();
			var mounts = loadFile();
			var mount = getMount(mounts, devicePath.toString());
			// An existing entry for the device is left untouched, even if its options or mount
			// point differ, so repeated mounts add no duplicate lines.
			if(mount == null) {
				mounts.add(new Fstab(configuration, devicePath.toString(), mountPoint.toString(), fsType.name().toLowerCase()));
			}
			saveFile(mounts);

			// mount is given only the mount point, so it relies on the fstab entry just saved to
			// find the device, type and options.
			OS.runCommand("mount", mountPoint.toString());

			/* Set permissions AFTER mount */
			setPermissions(owner, mountPoint);

			var fCreated = created;
			return new UndoableResult<>() {
				@Override
				public Void getValue() {
					return null;
				}

				@Override
				public void undo() throws IOException {
					unmount(volume, fCreated);
				}
			};
		}
	}

	private void setPermissions(long owner, Path mountPoint) throws IOException {
		// Sets the numeric owner and the shared UserProvider.GROUP, then u=rwx and go=, leaving
		// owner-only access (mode 0700).
		OS.runCommand("chown", String.valueOf(owner), mountPoint.toString());
		OS.runCommand("chgrp", UserProvider.GROUP, mountPoint.toString());
		OS.runCommand("chmod", "u=rwx", mountPoint.toString());
		OS.runCommand("chmod", "go=", mountPoint.toString());
	}

	@Override
	public void unmount(Volume volume, boolean remove) throws IOException {
		synchronized (lock) {
			var r = context.getMountsRoot().resolve(volume.getName());
			// Unmounts first, then drops the device's fstab entry and rewrites the file. The
			// directory is deleted only when remove is true, and Files.delete fails if the
			// directory is not empty.
			OS.runCommand("umount", r.toString());
			var mounts = loadFile();
			var mount = getMount(mounts, volume.getPath().toString());
			if(mount != null) {
				mounts.remove(mount);
			}
			saveFile(mounts);
			if (remove && Files.exists(r)) {
				Files.delete(r);
			}
		}
	}

	private boolean isVolumeStore(Volume volume, FileStore store) {
		// A store name is treated as a path and compared with the volume device using isSameFile,
		// which follows links. Names that are not real paths throw IOException and count as no
		// match.
		var nameAsPath = Paths.get(store.name());
		var volPath = volume.getPath();
		try {
			if (!Files.isSameFile(nameAsPath, volPath))
				return false;
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	@Override
	public String getLabel(Volume volume) throws IOException {
		if (isMounted(volume)) {
			// Entries in /dev/disk/by-label are named after labels, with spaces encoded as \x20.
			// Unmounted or unlabelled volumes yield an empty string.
			try (var stream = Files.newDirectoryStream(Paths.get("/dev/disk/by-label"))) {
				for (var file : stream) {
					if (Files.isSameFile(file, volume.getPath()))
						return file.getFileName().toString().replace("\\x20", " ");
				}
			}
		}
		return "";
	}

	private Fstab getMount(List<Fstab> mounts, String device) {
		for(var mount : mounts) {
			if(device.equals(mount.device))
				return mount;
		}
		return null;
	}

	private void saveFile(List<Fstab> mounts) throws IOException {
		// Files.newBufferedWriter truncates the file, so all of /etc/fstab is rewritten from the
		// list. PrintWriter swallows write errors, hence the checkError test.
		try (var out = new PrintWriter(Files.newBufferedWriter(Paths.get("/etc/fstab")))) {
			for (var mount : mounts) {
				out.println(mount.raw);
			}
			if (out.checkError())
				throw new IOException("Failed to write /etc/fstab.");
		}
	}

	private List<Fstab> loadFile() throws IOException {
		var l = new ArrayList<Fstab>();
		try (var in = Files.newBufferedReader(Paths.get("/etc/fstab"))) {
			String line;
			while ((line = in.readLine()) != null) {
				// A data line with fewer than four fields makes ofRow throw, which stops mount or
				// unmount before anything is saved.
				l.add(Fstab.ofRow(line));
			}
		}
		return l;
	}
}
