package com.sshtools.sequins;

/**
 * Stand-in for the maker's progress reporting: only the members the library calls. The sink
 * reports nothing.
 */
public interface Progress extends AutoCloseable {

	enum Level {
		INFO, WARNING
	}

	static Progress sink() {
		return new Progress() {
		};
	}

	default void message(Level level, String message, Object... args) {
	}

	default Progress newJob(String message, Object... args) {
		return this;
	}

	@Override
	default void close() {
	}
}
