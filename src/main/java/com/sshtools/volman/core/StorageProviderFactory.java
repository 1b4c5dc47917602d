/*
 * A Factory that produces StorageProvider instances and adds no members.
 */
package com.sshtools.volman.core;

public interface StorageProviderFactory extends Factory<StorageProvider> {

}
