/*
 * Creates NFS share providers, offered only where /etc/exports exists, with a weight of
 * Integer.MAX_VALUE - 1, one below the Samba factory.
 */
package com.sshtools.volman.core.impl;

import com.sshtools.volman.core.ShareProvider;
import com.sshtools.volman.core.ShareProviderFactory;

import java.nio.file.Files;
import java.nio.file.Paths;

public class BasicLinuxNFSShareProviderFactory implements ShareProviderFactory {

	@Override
	public ShareProvider create() {
		return new BasicLinuxNFSShareProvider();
	}

	@Override
	public int getWeight() {
		return Integer.MAX_VALUE - 1;
	}

	@Override
	public boolean isAvailable() {
		return Files.exists(Paths.get("/etc/exports"));
	}

}
