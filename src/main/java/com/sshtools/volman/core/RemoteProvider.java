/*
 * Component started through start, which returns an int and may throw IOException.
 */
package com.sshtools.volman.core;

import java.io.IOException;

public interface RemoteProvider extends Component {
	
	int start() throws IOException;

}
