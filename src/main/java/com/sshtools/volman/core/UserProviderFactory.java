/*
 * A Factory that produces UserProvider instances and adds no members.
 */
package com.sshtools.volman.core;

public interface UserProviderFactory extends Factory<UserProvider> {

}
