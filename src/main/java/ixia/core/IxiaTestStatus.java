/*
 * Lifecycle states IxiaVirtualBox records for one IxLoad test run.
 */
package ixia.core;

public enum IxiaTestStatus {
	Error, Starting, Running, NotRunning, GeneratingReports;
}
