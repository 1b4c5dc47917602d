/*
 * Formats byte counts for progress messages using binary unit suffixes.
 */
package com.sshtools.volman.core;

public class Formatters {
	
	public static String formatSize(long bytes) {
		var size = bytes;
		var unit = "";
		// Each step divides by Sizes.KIB with truncation while the value is above 9999, so 9999
		// stays in bytes and prints as "9999 " with an empty unit.
		if (size > 9999) {
			size = size / Sizes.KIB;
			unit = "KiB";
			if (size > 9999) {
				size = size / Sizes.KIB;
				unit = "MiB";
				if (size > 9999) {
					size = size / Sizes.KIB;
					unit = "GiB";
					if (size > 9999) {
						size = size / Sizes.KIB;
						unit = "TiB";
						if (size > 9999) {
							size = size / Sizes.KIB;
							unit = "PiB";
						}
					}
				}
			}
		}
		return size + " " + unit;
	}

}
