/*
 * Shares a path under a name with an undoable result, unshares it, and reports sharing.
 */
package com.sshtools.volman.core;

import java.io.IOException;
import java.nio.file.Path;

public interface ShareProvider extends Component {

	UndoableResult<Void> share(String name, Path path) throws IOException;

	void unshare(Path path) throws IOException;

	boolean isShared(Path path);

}
