/*
 * ServiceLoader type through which remote providers are discovered and created.
 */
package com.sshtools.volman.core;

public interface RemoteProviderFactory extends Factory<RemoteProvider> {
}
