/*
 * Tests DefaultManagerContext with the real providers on the classpath. They check which class
 * each getter returns and the order of the share providers. They check that a preferred class
 * overrides the default and that the remote getter is unsupported. They also check that each
 * provider holds its own configuration section, which is read from a private field through Fields.
 */
package com.sshtools.volman.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import javax.json.Json;

import org.junit.jupiter.api.Test;

import com.sshtools.volman.core.impl.BasicLinuxMountProvider;
import com.sshtools.volman.core.impl.BasicLinuxNFSShareProvider;
import com.sshtools.volman.core.impl.BasicLinuxSambaShareProvider;
import com.sshtools.volman.core.impl.BasicLinuxStorageProvider;
import com.sshtools.volman.core.impl.BasicLinuxUserProvider;

class DefaultManagerContextTest {

	/**
	 * No factory creates this subclass, so preferring it leaves no provider to return.
	 */
	static class OtherStorageProvider extends BasicLinuxStorageProvider {
	}

	@Test
	void findsEveryProviderThroughServiceLoaderInWeightOrder() {
		var context = new DefaultManagerContext(Json.createObjectBuilder().build());
		assertEquals(BasicLinuxStorageProvider.class, context.getStorageProvider().getClass());
		assertEquals(BasicLinuxMountProvider.class, context.getMountProvider().getClass());
		assertEquals(BasicLinuxUserProvider.class, context.getUserProvider().getClass());
		// The test expects NFS before Samba in this list.
		assertEquals(List.of(BasicLinuxNFSShareProvider.class, BasicLinuxSambaShareProvider.class),
				context.getShareProviders().stream().map(Object::getClass).collect(Collectors.toList()));
	}

	@Test
	void honoursPreferredProvidersAndHasNoRemoteOne() {
		var context = new DefaultManagerContext(Json.createObjectBuilder().build());
		// Here the preferred share class wins over the order of the list.
		context.setPreferredShareProvider(BasicLinuxSambaShareProvider.class);
		assertEquals(BasicLinuxSambaShareProvider.class, context.getShareProvider().getClass());
		context.setPreferredStorageProvider(OtherStorageProvider.class);
		// Once the preferred class has no instance, the getter throws instead of falling back to
		// another provider.
		assertThrows(NoSuchElementException.class, context::getStorageProvider);
		assertThrows(UnsupportedOperationException.class, context::getRemoteProvider);
	}

	@Test
	void handsEachProviderItsSection() throws ReflectiveOperationException {
		var configuration = Json.createObjectBuilder()
				.add("basiclinuxmount", Json.createObjectBuilder().add("fileSystemType", "XFS")).build();
		var context = new DefaultManagerContext(configuration);
		// assertSame shows the provider keeps the very JsonObject stored under the lowercase key
		// "basiclinuxmount", not a copy of it.
		assertSame(configuration.get("basiclinuxmount"), Fields.get(context.getMountProvider(), "configuration"));
		// A null configuration still hands each provider an empty object, not null.
		var unconfigured = new DefaultManagerContext(null);
		assertEquals(Json.createObjectBuilder().build(), Fields.get(unconfigured.getMountProvider(), "configuration"));
	}
}
