/*
 * Creates a new BasicLinuxMountProvider on each call and reports Integer.MAX_VALUE, the largest
 * int, as its weight.
 */
package com.sshtools.volman.core.impl;

import com.sshtools.volman.core.MountProvider;
import com.sshtools.volman.core.MountProviderFactory;

public class BasicLinuxMountProviderFactory implements MountProviderFactory {

	@Override
	public MountProvider create() {
		return new BasicLinuxMountProvider();
	}

	@Override
	public int getWeight() {
		return Integer.MAX_VALUE;
	}

}
