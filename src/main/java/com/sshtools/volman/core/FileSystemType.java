/*
 * Filesystem types that callers may request when formatting and mounting volumes.
 */
package com.sshtools.volman.core;

public enum FileSystemType {
	EXT4, MSDOS, XFS, BTRFS, EXFAT, FAT, NTFS, VFAT    
}
