/*
 * Mount operations on volumes. mount and format return undoable results so that space creation can
 * reverse them, and the size, free and label queries may fail with IOException.
 */
package com.sshtools.volman.core;

import java.io.IOException;
import java.util.Optional;

public interface MountProvider extends Component {
	
	long getFree(Volume volume) throws IOException;
	
	long getSize(Volume volume) throws IOException;

	String getLabel(Volume volume) throws IOException;

	boolean isMounted(Volume volume);

	UndoableResult<Void> mount(Volume volume, Optional<FileSystemType> type, long owner) throws IOException;

	void unmount(Volume volume, boolean force) throws IOException;
	
	UndoableResult<FileSystemType> format(Volume volume, Optional<FileSystemType> type, String name, String uuid) throws IOException;

}
