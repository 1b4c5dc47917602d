package com.sshtools.volman.core.impl;

import com.sshtools.sequins.Progress;
import com.sshtools.volman.core.OS;
import com.sshtools.volman.core.Sizes;
import com.sshtools.volman.core.StorageProvider;
import com.sshtools.volman.core.UndoableResult;
import com.sshtools.volman.core.Volume;
import com.sshtools.volman.core.VolumeGroup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonValue;

/**
 * Lists whole block devices from lsblk as volume groups, and their GPT partitions as volumes,
 * named by their GPT partition name. A device must already carry a GPT label: no partition table
 * is written here.
 */
public class BasicLinuxStorageProvider implements StorageProvider {

	@Override
	public List<VolumeGroup> getVolumeGroups() throws IOException {
		// -a includes empty devices, -d omits partitions, -r gives space-separated raw output, and
		// -b gives sizes in bytes, so field 3 parses as a long.
		var p = new ProcessBuilder("lsblk", "-adrb").redirectError(ProcessBuilder.Redirect.INHERIT).start();
		var l = new ArrayList<VolumeGroup>();
		try(var in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			/* Skip the header line */
			in.readLine();
			String line = "";
			while( ( line = in.readLine()) != null) {
				var arr = line.split("\\s+");
				l.add(new BasicLinuxBlockDevice(arr[0], Long.parseLong(arr[3])));
			}
		}
		return Collections.unmodifiableList(l);
	}
	
	class BasicLinuxBlockDevice implements VolumeGroup {
		private String name;
		private long size;

		BasicLinuxBlockDevice(String name, long size) {
			this.name = name;
			this.size = size;
		}
		
		@Override
		public String getName() {
			return name;
		}

		@Override
		public long getSize() {
			return size;
		}

		@Override
		public List<Volume> getVolumes() throws IOException {
			// START is in 512-byte units, whatever the device's logical sector size.
			var p = new ProcessBuilder("lsblk", "-Jb", "-o", "NAME,TYPE,START,SIZE,LOG-SEC,PARTUUID,PARTLABEL,MOUNTPOINT",
					getPath().toString()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			var l = new ArrayList<Volume>();
			try (var in = Json.createReader(p.getInputStream())) {
				for (var dev : in.readObject().getJsonArray("blockdevices")) {
					for (var child : dev.asJsonObject().getOrDefault("children", JsonValue.EMPTY_JSON_ARRAY).asJsonArray()) {
						var part = child.asJsonObject();
						if (part.getString("type").equals("part"))
							l.add(new BasicLinuxPartition(part));
					}
				}
			}
			return Collections.unmodifiableList(l);
		}

		@Override
		public Path getPath() {
			return Paths.get("/dev", name);
		}

		@Override
		public long getFree() {
			var t = getSize();
			try {
				for(var v : getVolumes()) {
					t -= v.getSize();
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			return Math.max(0, t);
		}

		@Override
		public UndoableResult<Volume> createVolume(long size, String name, Progress progress) throws IOException {
			// After the last partition, at a 1 MiB boundary. parted refuses a disk with no GPT label.
			long start = Sizes.MIB;
			for (var v : getVolumes()) {
				var part = (BasicLinuxPartition) v;
				start = Math.max(start, (part.startBytes() + part.size + Sizes.MIB - 1) / Sizes.MIB * Sizes.MIB);
			}
			OS.runCommand("parted", "-s", "-a", "none", getPath().toString(), "unit", "B", "mkpart", name,
					String.valueOf(start), String.valueOf(start + size - 1));
			OS.runCommand("udevadm", "settle");
			var volume = getVolumes().stream().filter(v -> v.getName().equals(name)).findFirst()
					.orElseThrow(() -> new IOException(String.format("Partition %s not found on %s.", name, getPath())));
			return new UndoableResult<>() {
				@Override
				public Volume getValue() {
					return volume;
				}

				@Override
				public void undo() throws IOException {
					volume.remove(progress);
				}
			};
		}

		/**
		 * A GPT partition of this device; its path is udev's link by partition name.
		 */
		class BasicLinuxPartition implements Volume {
			private final String kernelName;
			private final int number;
			private final long start;
			private final long size;
			private final int sectorSize;
			private final String uuid;
			private final String name;
			private final boolean mounted;

			BasicLinuxPartition(JsonObject part) throws IOException {
				kernelName = part.getString("name");
				number = Integer.parseInt(Files.readString(Paths.get("/sys/class/block", kernelName, "partition")).trim());
				start = part.getJsonNumber("start").longValue();
				size = part.getJsonNumber("size").longValue();
				sectorSize = part.getInt("log-sec");
				uuid = part.getString("partuuid", "");
				name = part.getString("partlabel", "");
				mounted = part.containsKey("mountpoint") && !part.isNull("mountpoint");
			}

			long startBytes() {
				return start * 512;
			}

			@Override
			public VolumeGroup getGroup() {
				return BasicLinuxBlockDevice.this;
			}

			@Override
			public String getUuid() {
				return uuid;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public long getSize() {
				return size;
			}

			@Override
			public Path getPath() {
				return Paths.get("/dev/disk/by-partlabel", name);
			}

			@Override
			public void remove(Progress progress) throws IOException {
				OS.runCommand("parted", "-s", BasicLinuxBlockDevice.this.getPath().toString(), "rm", String.valueOf(number));
				OS.runCommand("udevadm", "settle");
			}

			@Override
			public void increaseSpace(long increase) throws IOException {
				increaseSpaceTo(size + increase);
			}

			/**
			 * Rewrites the partition with the same start, name and PARTUUID (parted will not resize
			 * a mounted one), tells the kernel, then grows the ext filesystem on it.
			 */
			@Override
			public void increaseSpaceTo(long size) throws IOException {
				var dev = BasicLinuxBlockDevice.this.getPath().toString();
				OS.runCommand("sgdisk", "-d", String.valueOf(number), "-n",
						number + ":" + startBytes() / sectorSize + ":+" + size / Sizes.KIB + "K", "-c", number + ":" + name,
						"-u", number + ":" + uuid, dev);
				OS.runCommand("partx", "-u", "--nr", String.valueOf(number), dev);
				// udev may have probed the partition between the two steps and dropped its link
				OS.runCommand("udevadm", "trigger", "--settle", "--action=change", "/dev/" + kernelName);
				if (!mounted) {
					// resize2fs wants an unmounted filesystem checked first
					OS.runCommand("e2fsck", "-f", "-p", getPath().toString());
				}
				OS.runCommand("resize2fs", getPath().toString());
			}
		}
	}

}
