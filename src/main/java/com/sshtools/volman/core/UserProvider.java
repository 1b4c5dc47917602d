/*
 * Looks up user and group IDs and adds and deletes users. It also supplies shared constants, a
 * UUID-to-username mapping, and placeholder principals for when ownership cannot be read.
 */
package com.sshtools.volman.core;

import java.io.IOException;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalNotFoundException;
import java.util.UUID;

public interface UserProvider extends Component {
    String GROUP = "volmanusers";
    String GID = "10000";
    Long MIN_UID = 10000l;

    static String uuidToUsername(UUID uuid) {
        // Prefixes "u" to the first 16 hex digits of the hyphen-free UUID, so
        // 123e4567-e89b-12d3-a456-426614174000 becomes "u123e4567e89b12d3". The result is always
        // 17 characters.
        return "u" + uuid.toString().toLowerCase().replace("-", "").substring(0, 16);
    }

    UserPrincipal UNKNOWN_USER = new UserPrincipal() {
        @Override
        public String getName() {
            return "<unknown>";
        }
    };

    GroupPrincipal UNKNOWN_GROUP = new GroupPrincipal() {
        @Override
        public String getName() {
            return "<unknown>";
        }
    };

    long getGID(String group) throws IOException;

    long getUID(String user) throws IOException;

    default boolean isUserExists(String user) throws IOException {
        // Existence is inferred from getUID. Only UserPrincipalNotFoundException means false; any
        // other IOException reaches the caller.
        try {
            getUID(user);
            return true;
        } catch (UserPrincipalNotFoundException upnfe) {
            return false;
        }
    }

    default boolean isGroupExists(String name) throws IOException {
        try {
            getGID(name);
            return true;
        } catch (UserPrincipalNotFoundException upnfe) {
            return false;
        }
    }

    UndoableResult<Long> add(String username, Volume volume) throws IOException;

    void delete(String username) throws IOException;
}
