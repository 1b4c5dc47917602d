/*
 * Creates Samba share providers, offered only where /etc/samba/smb.conf exists, with weight
 * Integer.MAX_VALUE, one above the NFS factory.
 */
package com.sshtools.volman.core.impl;

import com.sshtools.volman.core.ShareProvider;
import com.sshtools.volman.core.ShareProviderFactory;

import java.nio.file.Files;
import java.nio.file.Paths;

public class BasicLinuxSambaShareProviderFactory implements ShareProviderFactory {

	@Override
	public ShareProvider create() {
		return new BasicLinuxSambaShareProvider();
	}

	@Override
	public int getWeight() {
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean isAvailable() {
		return Files.exists(Paths.get("/etc/samba/smb.conf"));
	}

}
