/*
 * A named storage pool that reports size and free space, lists its volumes, and creates new ones
 * as undoable results.
 */
package com.sshtools.volman.core;

import com.sshtools.sequins.Progress;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

public interface VolumeGroup {
    String getName();

    long getSize();

    long getFree();

    List<Volume> getVolumes() throws IOException;

    UndoableResult<Volume> createVolume(long size, String name, Progress progress) throws IOException;

    Path getPath();
}
