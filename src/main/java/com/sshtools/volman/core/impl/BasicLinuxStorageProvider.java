package com.sshtools.volman.core.impl;

import com.sshtools.sequins.Progress;
import com.sshtools.volman.core.StorageProvider;
import com.sshtools.volman.core.UndoableResult;
import com.sshtools.volman.core.Volume;
import com.sshtools.volman.core.VolumeGroup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists whole block devices from lsblk as volume groups. Volume operations are not supported.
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
		public List<Volume> getVolumes() {
			throw new UnsupportedOperationException("TODO");
		}

		@Override
		public Path getPath() {
			return Paths.get("/dev", name);
		}

		@Override
		public long getFree() {
			var t = getSize();
			for(var v : getVolumes()) {
				t -= v.getSize();
			}
			return Math.max(0, t);
		}

		@Override
		public UndoableResult<Volume> createVolume(long size, String name, Progress progress) throws IOException {
			throw new UnsupportedOperationException("TODO");
		}
	}

}
