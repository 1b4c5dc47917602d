/*
 * ServiceLoader type through which mount providers are discovered and created.
 */
package com.sshtools.volman.core;

public interface MountProviderFactory extends Factory<MountProvider> {
}
