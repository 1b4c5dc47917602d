/**
 * Stand-in for the maker's progress library, with only what com.sshtools.volman.core calls.
 */
module com.sshtools.sequins {
	exports com.sshtools.sequins;
}
