/*
 * States of a VirtualBox VM, parsed from the output of VBoxManage showvminfo.
 */
package virtualBox;

public enum VMState {
	Unknown, Offline, Running, DesktopRunning, Aborted;
}
