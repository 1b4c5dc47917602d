/*
 * Checks BasicLinuxUserProvider against the host's own accounts: root's UID, nogroup's GID 65534,
 * UNKNOWN_USER resolving to UID 0, and exact name matching. An unknown user name must throw
 * UserPrincipalNotFoundException.
 */
package com.sshtools.volman.core.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.attribute.UserPrincipalNotFoundException;

import org.junit.jupiter.api.Test;

import com.sshtools.volman.core.UserProvider;

class BasicLinuxUserProviderTest {

	@Test
	void looksUpUsersAndGroups() throws IOException {
		var users = new BasicLinuxUserProvider();
		assertEquals(0, users.getUID("root"));
		assertEquals(65534, users.getGID("nogroup"));
		// The unknown user's name resolves to UID 0, the same as root.
		assertEquals(0, users.getUID(UserProvider.UNKNOWN_USER.getName()));
		// "roo" is a prefix of "root", not a user
		assertFalse(users.isUserExists("roo"));
		assertFalse(users.isGroupExists("no-such-group"));
		assertThrows(UserPrincipalNotFoundException.class, () -> users.getUID("no-such-user"));
	}
}
