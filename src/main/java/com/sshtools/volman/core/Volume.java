/*
 * A logical volume within a VolumeGroup, addressed by name, UUID string and device path, that can
 * be removed or grown.
 */
package com.sshtools.volman.core;

import com.sshtools.sequins.Progress;

import java.io.IOException;
import java.nio.file.Path;

public interface Volume {
    VolumeGroup getGroup();

    String getUuid();

    String getName();

    long getSize();

    Path getPath();

    void remove(Progress progress) throws IOException;

    void increaseSpace(long increase) throws IOException;

    void increaseSpaceTo(long size) throws IOException;
}
