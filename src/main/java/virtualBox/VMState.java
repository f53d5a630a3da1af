package virtualBox;

public enum VMState {
	/**
	 * DesktopRunning comes from a showvminfo line containing both "Desktop" and "running"; init
	 * waits for it.
	 */
	Unknown, Offline, Running, DesktopRunning, Aborted;
}
