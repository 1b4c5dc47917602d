/*
 * Manages spaces by UUID. Each create, delete and grow operation has an overload that passes
 * Progress.sink() to its Progress-taking variant, and the lookup helpers scan the list returned by
 * getSpaces().
 */
package com.sshtools.volman.core;

import com.sshtools.sequins.Progress;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

public interface SpaceManager extends Component {
    default Space createSpace(long size, Optional<UUID> uuid, Optional<String> label, Optional<FileSystemType> fileSystemType) throws IOException {
        return createSpace(size, uuid, label, fileSystemType, Progress.sink());
    }

    Space createSpace(long size, Optional<UUID> uuid, Optional<String> label, Optional<FileSystemType> fileSystemType, Progress progress) throws IOException;

    default void deleteSpace(UUID space) throws IOException {
        deleteSpace(space, Progress.sink());
    }

    void deleteSpace(UUID space, Progress progress) throws IOException;

    default void increaseSpace(UUID space, long increase) throws IOException {
        increaseSpace(space, increase, Progress.sink());
    }

    void increaseSpace(UUID space, long increase, Progress progress) throws IOException;

    default void increaseSpaceTo(UUID space, long size) throws IOException {
        increaseSpaceTo(space, size, Progress.sink());
    }

    void increaseSpaceTo(UUID space, long size, Progress progress) throws IOException;

    List<Space> getSpaces() throws IOException;

    default Space getSpace(UUID uuid) throws IOException {
        // Scans a freshly fetched getSpaces() list, and the first equal UUID wins. No match throws
        // FileNotFoundException rather than returning null.
        for(Space sp : getSpaces()) {
            if(sp.getUUID().equals(uuid))
                return sp;
        }
        throw new FileNotFoundException(String.format("No space with UUID of %s.", uuid));
    }

    default List<UUID> matchUuids(String pattern) throws IOException {
        return getSpaces().stream().filter(s -> {
           // UUID.toString() yields lowercase hex, so lowercasing the pattern makes the match
           // case-insensitive. A space matches when its UUID text starts or ends with the pattern:
           // "3F2A" matches a UUID ending in 3f2a, and an empty pattern matches every space.
           var pn = pattern.toLowerCase();
           var us = s.getUUID().toString();
           return us.startsWith(pn) || us.endsWith(pn);
        }).map(s -> s.getUUID()).collect(Collectors.toList());
    }
}
