package ixia.core;

public class IxiaConsts {
	//Ixia client executable and paths
	public static String IXIA_EXEC = "tclsh.exe";
	/**
	 * Appended directly to the IxLoad directory, so that directory needs a trailing separator.
	 */
	public static String IXIA_WISH_SOURCE = "tclscripts\\bin\\IxiaWish.tcl";
	public static String IX_LOAD_PACKAGE = "IxLoad";

}
