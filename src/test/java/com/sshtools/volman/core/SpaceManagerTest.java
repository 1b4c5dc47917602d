/*
 * Tests the default matchUuids method with no real manager: one proxy runs default methods as
 * written and answers every other call with two fake spaces, each a proxy that returns its UUID
 * from every method.
 */
package com.sshtools.volman.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class SpaceManagerTest {
	private static final UUID A = UUID.fromString("0123abcd-0000-0000-0000-00000000ff01");
	private static final UUID B = UUID.fromString("4567abcd-0000-0000-0000-00000000ff02");

	@Test
	void matchesUuidsByPrefixOrSuffix() throws Exception {
		var spaces = List.of(space(A), space(B));
		var manager = (SpaceManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { SpaceManager.class },
				(proxy, method, args) -> method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args) : spaces);
		// "0123AB" matches the lowercase UUID, so letter case is ignored.
		assertEquals(List.of(A), manager.matchUuids("0123AB"));
		assertEquals(List.of(B), manager.matchUuids("ff02"));
		// "abcd-1" is neither a prefix nor a suffix of either UUID.
		assertEquals(List.of(), manager.matchUuids("abcd-1"));
	}

	private static Space space(UUID uuid) {
		return (Space) Proxy.newProxyInstance(Space.class.getClassLoader(), new Class<?>[] { Space.class }, (proxy, method, args) -> uuid);
	}
}
