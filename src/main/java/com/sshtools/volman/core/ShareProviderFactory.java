/*
 * ServiceLoader type through which share providers are discovered and created.
 */
package com.sshtools.volman.core;

public interface ShareProviderFactory extends Factory<ShareProvider> {
}
