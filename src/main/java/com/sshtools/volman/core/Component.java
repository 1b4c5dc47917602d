/*
 * Base for pluggable providers; init receives context and configuration, default no-op.
 */
package com.sshtools.volman.core;

import javax.json.JsonObject;

public interface Component {

	public default void init(ManagerContext context, JsonObject configuration) {
	}

}
