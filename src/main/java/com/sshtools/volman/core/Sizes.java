/*
 * Converts human-readable size strings to byte counts, using the decimal (powers of 1000) and
 * binary (powers of 1024) multipliers declared as constants.
 */
package com.sshtools.volman.core;

public class Sizes {
    /**
     * Constants whose first factor is 1L are computed in long arithmetic. The GIB-and-smaller
     * products fit in an int, so they need no long literal.
     */
    public static final long PIB = 1024L * 1024 * 1024 * 1024 * 1024;
    public static final long PB = 1000L * 1000 * 1000 * 1000 * 1000;
    public static final long TIB = 1024L * 1024 * 1024 * 1024;
    public static final long TB = 1000L * 1000 * 1000 * 1000;
    public static final long GIB = 1024 * 1024 * 1024;
    public static final long GB = 1000 * 1000 * 1000;
    public static final long MIB = 1024 * 1024;
    public static final long MB = 1000 * 1000;
    public static final long KIB = 1024;
    public static final long KB = 1000;

    public static long parseSize(String sizeString) {
        // Lowercasing makes the suffix case-insensitive, so "2G", "2g" and "2GiB" all parse. A
        // two-letter "xb" suffix is decimal, while "xib" and the bare letter are binary. For
        // example, "2g" gives 2 * 1073741824 = 2147483648 and "500mb" gives 500 * 1000000 =
        // 500000000.
        sizeString = sizeString.toLowerCase();
        if (sizeString.endsWith("pb"))
            return Long.parseLong(sizeString.substring(0, sizeString.length() - 2)) * PB;
        else if (sizeString.endsWith("pib"))
            return Long.parseLong(sizeString.substring(0, sizeString.length() - 3)) * PIB;
        else if (sizeString.endsWith("p"))
            return Long.parseLong(sizeString.substring(0, sizeString.length() - 1)) * PIB;
        else if (sizeString.endsWith("tb"))
            return Long.parseLong(sizeString.substring(0, sizeString.length() - 2)) * TB;
        else if (sizeString.endsWith("tib"))
            return Long.parseLong(sizeString.substring(0, sizeString.length() - 3)) * TIB;
        else if (sizeString.endsWith("t"))
            return Long.parseLong(sizeString.substring(0, sizeString.length() - 1)) * TIB;
        else if (sizeString.endsWith("gb"))
            return Long.parseLong(sizeString.substring(0, sizeString.length() - 2)) * GB;
        else if (sizeString.endsWith("gib"))
            return Long.parseLong(sizeString.substring(0, sizeString.length() - 3)) * GIB;
        else if (sizeString.endsWith("g"))
            return Long.parseLong(sizeString.substring(0, sizeString.length() - 1)) * GIB;
        else if (sizeString.endsWith("mb"))
            return Long.parseLong(sizeString.substring(0, sizeString.length() - 2)) * MB;
        else if (sizeString.endsWith("mib"))
            return Long.parseLong(sizeString.substring(0, sizeString.length() - 3)) * MIB;
        else if (sizeString.endsWith("m"))
            return Long.parseLong(sizeString.substring(0, sizeString.length() - 1)) * MIB;
        else if (sizeString.endsWith("kb"))
            return Long.parseLong(sizeString.substring(0, sizeString.length() - 2)) * KB;
        else if (sizeString.endsWith("kib"))
            return Long.parseLong(sizeString.substring(0, sizeString.length() - 3)) * KIB;
        else if (sizeString.endsWith("k"))
            return Long.parseLong(sizeString.substring(0, sizeString.length() - 1)) * KIB;
        // With no recognised suffix, the whole string is taken as bytes. The number must be a
        // whole integer with nothing between it and the suffix, so "1.5g" or "2 g" throws
        // NumberFormatException.
        return Long.parseLong(sizeString);
    }
}
