/*
 * Discovers provider factories through ServiceLoader, builds one provider from each available
 * factory, initializes each provider with its own slice of the JSON configuration, and then
 * initializes a space manager with the "spaces" slice. Each single-provider getter returns the
 * configured preferred class if one is set, otherwise the first provider in weight order.
 * Preferences, verbosity and the mount root can be changed with setters after construction. All
 * providers are created and initialized inside the constructor, so later changes are seen only by
 * code that reads them afterwards.
 */
package com.sshtools.volman.core;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ServiceLoader;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonStructure;

/**
 * Default implementation of {@link ManagerContext}.
 */
public class DefaultManagerContext implements ManagerContext {

	/**
	 * These lists hold providers in ascending factory weight order, as sorted by createFactories.
	 */
	private List<StorageProvider> storageProviders;
	private List<ShareProvider> shareProviders;
	private List<MountProvider> mountProviders;
	private List<UserProvider> userProviders;
	private List<RemoteProvider> remoteProviders;
	/**
	 * Null means no preference, and getProvider then falls back to the first provider in the list.
	 */
	private Class<? extends StorageProvider> preferredStorageProvider;
	private Class<? extends UserProvider> preferredUserProvider;
	private Class<? extends ShareProvider> preferredShareProvider;
	private Class<? extends MountProvider> preferredMountProvider;
	private Class<? extends RemoteProvider> preferredRemoteProvider;
	private DefaultSpaceManager spaceManager;
	/**
	 * Evaluated at construction by probing the filesystem; setMountsRoot can replace it.
	 */
	private Path mountsRoot = getDefaultMountRoot();
	private final JsonObject configuration;
	private boolean verbose;

	/**
	 * Configuration may be null, in which case every provider and the space manager get an empty
	 * object. All five provider lists are created before any provider is initialized, so a
	 * provider's init can reach the other lists through this context.
	 */
	public DefaultManagerContext(JsonObject configuration) {
		this.configuration = configuration;
		/* Create the providers */
		storageProviders = createProviders(StorageProviderFactory.class);
		userProviders = createProviders(UserProviderFactory.class);
		shareProviders = createProviders(ShareProviderFactory.class);
		mountProviders = createProviders(MountProviderFactory.class);
		remoteProviders = createProviders(RemoteProviderFactory.class);
		spaceManager = new DefaultSpaceManager();
		/* Initialize the providers */
		initProviders(storageProviders);
		initProviders(userProviders);
		initProviders(shareProviders);
		initProviders(mountProviders);
		initProviders(remoteProviders);
		// The "spaces" value is cast to JsonObject, so a non-object value there throws
		// ClassCastException; a missing key yields an empty object.
		spaceManager.init(this, configuration == null ? Json.createObjectBuilder().build()
				: (JsonObject) configuration.getOrDefault("spaces", Json.createObjectBuilder().build()));
	}

	/**
	 * Returns the first of the three listed directories that exists, checked in order, or the
	 * fallback path when none exists. For example, with no /volume-supervisor but an existing
	 * /mnt, the result is /mnt.
	 */
	public static Path getDefaultMountRoot() {
		for (String n : new String[] { "/volume-supervisor", "/mnt", "/media" }) {
			Path p = Paths.get(n);
			if (Files.exists(p)) {
				return p;
			}
		}
		return Paths.get("/fallback-mount-point");
	}

	public void setPreferredRemoteProvider(Class<? extends RemoteProvider> preferredRemoteProvider) {
		this.preferredRemoteProvider = preferredRemoteProvider;
	}

	public Class<? extends RemoteProvider> getPreferredRemoteProvider() {
		return preferredRemoteProvider;
	}

	public void setPreferredStorageProvider(Class<? extends StorageProvider> preferredStorageProvider) {
		this.preferredStorageProvider = preferredStorageProvider;
	}

	public Class<? extends StorageProvider> getPreferredStorageProvider() {
		return preferredStorageProvider;
	}

	public void setPreferredUserProvider(Class<? extends UserProvider> preferredUserProvider) {
		this.preferredUserProvider = preferredUserProvider;
	}

	public Class<? extends UserProvider> getPreferredUserProvider() {
		return preferredUserProvider;
	}

	public void setPreferredMountProvider(Class<? extends MountProvider> preferredMountProvider) {
		this.preferredMountProvider = preferredMountProvider;
	}

	public Class<? extends MountProvider> getPreferredMountProvider() {
		return preferredMountProvider;
	}

	public void setPreferredShareProvider(Class<? extends ShareProvider> preferredShareProvider) {
		this.preferredShareProvider = preferredShareProvider;
	}

	public Class<? extends ShareProvider> getPreferredShareProvider() {
		return preferredShareProvider;
	}

	@Override
	public List<StorageProvider> getStorageProviders() {
		// Unlike the other list getters, this one wraps the list in an unmodifiable view.
		return Collections.unmodifiableList(storageProviders);
	}

	@Override
	public StorageProvider getStorageProvider() {
		return getProvider(storageProviders, preferredStorageProvider);
	}

	@Override
	public SpaceManager getSpaceManager() {
		return spaceManager;
	}

	<T extends Component, F extends Factory<T>> List<T> createProviders(Class<F> clazz) {
		// Calls create once per available factory, keeping the factory weight order.
		var providers = new ArrayList<T>();
		for (var factory : createFactories(clazz)) {
			providers.add(factory.create());
		}
		return providers;
	}

	<T extends Component, F extends Factory<T>> void  initProviders(List<T> providers) {
		// Each provider's configuration key is derived from the simple name of its class.
		for(var p : providers) {
			JsonObject cfg = null;
			if(configuration != null) {
				// The name is lowercased, then every "provider" substring is removed, so a class
				// named NfsProvider reads the key "nfs".
				var key = p.getClass().getSimpleName().toLowerCase().replace("provider", "");
				if(configuration.containsKey(key)) {
					// asJsonObject throws ClassCastException if the value under the key is not a
					// JSON object.
					cfg = configuration.get(key).asJsonObject();
				}
			}
			// Providers with no matching key still get init, with an empty object rather than
			// null.
			if(cfg == null)
				cfg = Json.createObjectBuilder().build();
			p.init(this, cfg);
		}
	}

	<T extends Component, F extends Factory<T>> List<F> createFactories(Class<F> clazz) {

		var factories = new ArrayList<F>();
		// Factories whose isAvailable returns false are dropped and never create a provider.
		for (var provider : ServiceLoader.load(clazz)) {
			if (provider.isAvailable())
				factories.add(provider);
		}

		// Sorting is by ascending weight, so weights 10, -5 and 0 sort to -5, 0, 10, and the
		// lowest weight becomes the default provider.
		Collections.sort(factories, (a, b) -> Integer.valueOf(a.getWeight()).compareTo(b.getWeight()));
		return factories;
	}

	@Override
	public UserProvider getUserProvider() {
		return getProvider(userProviders, preferredUserProvider);
	}

	@Override
	public RemoteProvider getRemoteProvider() {
		return getProvider(remoteProviders, preferredRemoteProvider);
	}

	@Override
	public List<UserProvider> getUserProviders() {
		return userProviders;
	}

	@Override
	public ShareProvider getShareProvider() {
		return getProvider(shareProviders, preferredShareProvider);
	}

	@Override
	public MountProvider getMountProvider() {
		return getProvider(mountProviders, preferredMountProvider);
	}

	<P> P getProvider(List<P> providers, Class<? extends P> preferred) {
		// An empty list throws here, so callers such as isShared must handle
		// UnsupportedOperationException.
		if (providers.isEmpty())
			throw new UnsupportedOperationException("No providers.");
		else if (preferred != null) {
			// Matches the exact runtime class, not subclasses; if no provider has that class,
			// orElseThrow raises NoSuchElementException.
			return providers.stream().filter(p -> p.getClass().equals(preferred)).findFirst().orElseThrow();
		} else {
			return providers.get(0);
		}
	}

	@Override
	public Path getMountsRoot() {
		return mountsRoot;
	}

	public void setMountsRoot(Path mountsRoot) {
		this.mountsRoot = mountsRoot;
	}

	@Override
	public List<MountProvider> getMountProviders() {
		return mountProviders;
	}

	@Override
	public List<ShareProvider> getShareProviders() {
		return shareProviders;
	}

	@Override
	public List<RemoteProvider> getRemoteProviders() {
		return remoteProviders;
	}

	@Override
	public JsonStructure getConfiguration() {
		return configuration;
	}

	@Override
	public boolean verbose() {
		return verbose;
	}
	
	/**
	 * Returns this so the call can be chained after the constructor.
	 */
	public DefaultManagerContext verbose(boolean verbose) {
		this.verbose = verbose;
		return this;
	}
}
