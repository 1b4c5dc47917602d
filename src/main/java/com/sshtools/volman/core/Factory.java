/*
 * Creates one provider type; unavailable factories are skipped, lower weights preferred.
 */
package com.sshtools.volman.core;

public interface Factory<T extends Component> {
	
	T create();
	
	public default boolean isAvailable() {
		return true;
	}
	
	public default int getWeight() {
		return 0;
	}
}
