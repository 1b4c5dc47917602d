/*
 * Shared view that components receive in init: the mount root, configuration, verbosity, the space
 * manager and, for each provider kind, the full list and one selected provider.
 */
package com.sshtools.volman.core;

import java.nio.file.Path;
import java.util.List;

import javax.json.JsonStructure;

public interface ManagerContext {
	
	Path getMountsRoot();
	
	RemoteProvider getRemoteProvider();
	
	ShareProvider getShareProvider();
	
	MountProvider getMountProvider();
	
	UserProvider getUserProvider();
	
	SpaceManager getSpaceManager();
	
	StorageProvider getStorageProvider();

	List<StorageProvider> getStorageProviders();

	List<MountProvider> getMountProviders();

	List<ShareProvider> getShareProviders();

	List<RemoteProvider> getRemoteProviders();
	
	List<UserProvider> getUserProviders();
	
	JsonStructure getConfiguration();
	
	boolean verbose();

}
