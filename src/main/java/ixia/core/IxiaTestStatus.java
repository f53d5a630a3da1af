package ixia.core;

public enum IxiaTestStatus {
	/**
	 * Set only by IxiaVirtualBox; stopTest and generateReport act only in Running.
	 */
	Error, Starting, Running, NotRunning, GeneratingReports;
}
