package com.sshtools.volman.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import javax.json.Json;

import org.junit.jupiter.api.Test;

import com.sshtools.volman.core.impl.BasicLinuxMountProvider;
import com.sshtools.volman.core.impl.BasicLinuxNFSShareProvider;
import com.sshtools.volman.core.impl.BasicLinuxSambaShareProvider;
import com.sshtools.volman.core.impl.BasicLinuxStorageProvider;
import com.sshtools.volman.core.impl.BasicLinuxUserProvider;

class DefaultManagerContextTest {

	@Test
	void findsEveryProviderThroughServiceLoaderInWeightOrder() {
		var context = new DefaultManagerContext(Json.createObjectBuilder().build());
		assertEquals(BasicLinuxStorageProvider.class, context.getStorageProvider().getClass());
		assertEquals(BasicLinuxMountProvider.class, context.getMountProvider().getClass());
		assertEquals(BasicLinuxUserProvider.class, context.getUserProvider().getClass());
		assertEquals(List.of(BasicLinuxNFSShareProvider.class, BasicLinuxSambaShareProvider.class),
				context.getShareProviders().stream().map(Object::getClass).collect(Collectors.toList()));
	}
}
