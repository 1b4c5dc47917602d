/*
 * Creates BasicLinuxUserProvider instances, with weight Integer.MAX_VALUE.
 */
package com.sshtools.volman.core.impl;

import com.sshtools.volman.core.UserProvider;
import com.sshtools.volman.core.UserProviderFactory;

public class BasicLinuxUserProviderFactory implements UserProviderFactory {

	@Override
	public UserProvider create() {
		return new BasicLinuxUserProvider();
	}

	@Override
	public int getWeight() {
		return Integer.MAX_VALUE;
	}


}
