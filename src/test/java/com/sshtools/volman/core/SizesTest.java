/*
 * Unit tests for Sizes.parseSize with binary suffixes (KiB, a bare "t"), a decimal one (GB) and a
 * bare byte count, and for Formatters.formatSize, which moves to the next unit from 10000 upward.
 */
package com.sshtools.volman.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SizesTest {

	@Test
	void parsesEachSuffixFamily() {
		assertEquals(3 * 1024, Sizes.parseSize("3KiB"));
		assertEquals(2_000_000_000L, Sizes.parseSize("2GB"));
		assertEquals(1024L * 1024 * 1024 * 1024, Sizes.parseSize("1t"));
		assertEquals(512, Sizes.parseSize("512"));
	}

	@Test
	void formatsAtEachUnitStep() {
		assertEquals("9999 ", Formatters.formatSize(9999));
		// 10000 / 1024 is about 9.77, shown as "9 KiB", so the value is truncated rather than
		// rounded.
		assertEquals("9 KiB", Formatters.formatSize(10000));
		assertEquals("9999 KiB", Formatters.formatSize(9999 * Sizes.KIB));
		assertEquals("9 MiB", Formatters.formatSize(10000 * Sizes.KIB));
		assertEquals("9 GiB", Formatters.formatSize(10000 * Sizes.MIB));
		assertEquals("9 TiB", Formatters.formatSize(10000 * Sizes.GIB));
		assertEquals("9 PiB", Formatters.formatSize(10000 * Sizes.TIB));
	}
}
