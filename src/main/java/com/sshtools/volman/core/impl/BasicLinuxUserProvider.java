/*
 * Creates and deletes login-disabled accounts with a nologin shell through adduser and deluser.
 * Each home is set under the context's mounts root, named after the volume. init stores the
 * context and makes sure the group GROUP exists, so it must run before add. User and group ids are
 * read back by name from /etc/passwd and /etc/group.
 */
package com.sshtools.volman.core.impl;

import com.sshtools.volman.core.ManagerContext;
import com.sshtools.volman.core.OS;
import com.sshtools.volman.core.UndoableResult;
import com.sshtools.volman.core.UserProvider;
import com.sshtools.volman.core.Volume;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.UserPrincipalNotFoundException;

import javax.json.JsonObject;

public class BasicLinuxUserProvider implements UserProvider {

	private ManagerContext context;

	@Override
	public UndoableResult<Long> add(String name, Volume homeVolume) throws IOException {
		// The home path is the mounts root plus the volume name; --no-create-home means the
		// directory is not created here.
		var mountRoot = context.getMountsRoot().resolve(homeVolume.getName());
		OS.runCommand(!context.verbose(), "adduser", "--force-badname", 
				"--shell", "/usr/sbin/nologin",
				"--quiet", "--gecos", "", 
				"--gid", String.valueOf(getGID(GROUP)),
				"--home", mountRoot.toString(), 
				"--firstuid", String.valueOf(MIN_UID), "--disabled-password",
				"--disabled-login", "--no-create-home", name);
		return new UndoableResult<Long>() {
			@Override
			public Long getValue() {
				try {
					return getUID(name);
				} catch (IOException e) {
					return 0l;
				}
			}

			@Override
			public void undo() throws IOException {
				delete(name);
			}
		};
	}

	@Override
	public void delete(String name) throws IOException {
		OS.runCommand(!context.verbose(), "deluser", "--quiet", name);
	}

	@Override
	public void init(ManagerContext context, JsonObject configuration) {
		this.context = context;

		// A missing group makes the lookup throw UserPrincipalNotFoundException, which triggers
		// addgroup with GID; any other failure becomes an IllegalStateException.
		var upls = FileSystems.getDefault().getUserPrincipalLookupService();
		try {
			upls.lookupPrincipalByGroupName(GROUP);
		} catch (UserPrincipalNotFoundException pnfe) {
			try {
				OS.runCommand("addgroup", "--quiet", "--gid", GID, GROUP);
			} catch (IOException e) {
				throw new IllegalStateException(String.format("Failed to add group %s.", GROUP), e);
			}
		} catch (Exception e) {
			throw new IllegalStateException(String.format("Failed to lookup group %s", GROUP), e);
		}

	}

	@Override
	public long getGID(String name) throws IOException {
		// The UNKNOWN_GROUP name maps to 0 without reading /etc/group; getUID does the same for
		// UNKNOWN_USER.
		return name.equals(UNKNOWN_GROUP.getName()) ? 0 : getIdFromUnixSecurityFile(Paths.get("/etc/group"), name);
	}

	@Override
	public long getUID(String name) throws IOException {
		return name.equals(UNKNOWN_USER.getName()) ? 0 : getIdFromUnixSecurityFile(Paths.get("/etc/passwd"), name);
	}

	private Long getIdFromUnixSecurityFile(Path path, String name) throws IOException {
		try (var in = Files.newBufferedReader(path)) {
			String line;
			while((line = in.readLine()) != null) {
				// Matching on "name:" keeps "bob" from matching "bobby:…". The id is the third
				// colon field, so "bob:x:1001:1001::/home/bob:/bin/sh" gives 1001.
				if(line.startsWith(name + ":")) {
					return Long.parseLong(line.split(":")[2]);
				}
			}
		}
		// Not found is reported as UserPrincipalNotFoundException, which is an IOException.
		throw new UserPrincipalNotFoundException(String.format("Could not find '%s' in %s", name, path));
	}

}
