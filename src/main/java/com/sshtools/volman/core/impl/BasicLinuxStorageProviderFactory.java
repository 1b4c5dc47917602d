/*
 * Factory that returns a new BasicLinuxStorageProvider on each create call and reports the highest
 * possible int weight.
 */
package com.sshtools.volman.core.impl;

import com.sshtools.volman.core.StorageProvider;
import com.sshtools.volman.core.StorageProviderFactory;

public class BasicLinuxStorageProviderFactory implements StorageProviderFactory {

	@Override
	public StorageProvider create() {
		return new BasicLinuxStorageProvider();
	}

	@Override
	public int getWeight() {
		// The highest weight, like the other Linux factories.
		return Integer.MAX_VALUE;
	}

}
