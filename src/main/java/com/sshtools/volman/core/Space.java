/*
 * Describes one storage space backed by a Volume and a path. Default methods read the path's owner
 * and POSIX group from the file system, falling back to UserProvider's placeholder principals, and
 * treat ZERO_UUID as marking an invalid space.
 */
package com.sshtools.volman.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.util.UUID;

public interface Space {
    UUID ZERO_UUID = new UUID(0, 0);

    UUID getUUID();

    String getLabel();

    long getSize();

    long getFree();

    Volume getVolume();

    Path getPath();

    boolean isMounted();

    boolean isShared();

    default UserPrincipal getOwner() {
        try {
            return Files.getOwner(getPath());
        }
        catch (IOException e) {
            return UserProvider.UNKNOWN_USER;
        }
    }

    default GroupPrincipal getGroup() {
        try {
            // When the POSIX view is unavailable, getFileAttributeView returns null. The resulting
            // exception is caught as well, giving UNKNOWN_GROUP.
            return Files.getFileAttributeView(getPath(), PosixFileAttributeView.class).readAttributes().group();
        } catch (Exception e) {
            return UserProvider.UNKNOWN_GROUP;
        }
    }

    default boolean isValid() {
        return !getUUID().equals(ZERO_UUID);
    }
}
