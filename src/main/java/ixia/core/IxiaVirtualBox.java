package ixia.core;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import jsystem.framework.system.SystemObjectImpl;

import org.junit.Assert;

import virtualBox.VirtualBoxVM;

public class IxiaVirtualBox extends SystemObjectImpl {

	//ixia stuff
	private final static String REPORTS_FOLDER = "RESULTS";
	private final static String IXIA_REPORT_INDX = "IxLoadDetailedReport";
	/**
	 * Each attempt polls once per REPORT_WAIT_INTERVAL, so 120000 / 1000 gives up to 120 checks;
	 * with REPORT_MAX_RETRIES of 2, the wait for the HTML file is at most about 240 seconds plus
	 * the report calls.
	 */
	private final static long REPORT_WAIT_TIME = 120000; //2 minutes
	private final static long REPORT_WAIT_INTERVAL = 1000;
	private final static int REPORT_MAX_RETRIES = 2;

	/**
	 * Telnet port of the Tcl server on the local host, used for every new TclWrapper.
	 */
	private int port;
	/** Ixia installation directory */
	private String ixLoadDir;
	/**
	 * Stays null until init reaches NotRunning.
	 */
	private IxiaTestStatus status;

	//System objects
	public VirtualBoxVM ixiaVM;
	private TclWrapper wrapper;

	@Override
	public void init() throws Exception {
		super.init();
		Thread.sleep(5000);
		System.out.printf("[%s]: Initializing tcl api.\n", getName());

		if (!initWrapper()) {
			// Assert.fail throws, so NotRunning is never set after a failed start and the status
			// stays Error.
			Assert.fail(String.format("[%s]: Failed to initialize tcl api.\n", getName()));
		}
		setStatus(IxiaTestStatus.NotRunning);
	}

	/**
	 * Closes any previous wrapper first, a broken connection included, then opens a new one.
	 */
	private boolean initWrapper() {
		if (wrapper != null) {
			try {
				wrapper.close();
			} catch (Exception e) {
				setStatus(IxiaTestStatus.Error);
				return false;
			}
		}

		wrapper = new TclWrapper("127.0.0.1", getPort());

		System.out.printf("[%s]: Initializing IxLoad.\n", getName());
		// IxLoad writes results under the VM's path to the shared folder, while generateReport
		// looks for them under the local path. Both settings must name the same folder.
		if (!wrapper.initIxLoad(getIxLoadDir(), ixiaVM.getVmSharedFloder() + REPORTS_FOLDER)) {
			System.err.printf("[%s]: Failed initializing IxLoad.\n", getName());
			System.out.printf("[%s]: Retring to initlize IxLoad.\n", getName());

			if (!wrapper.initIxLoad(getIxLoadDir(), ixiaVM.getVmSharedFloder() + REPORTS_FOLDER)) {
				setStatus(IxiaTestStatus.Error);
				return false;
			}
		}
		System.out.printf("[%s]: IxLoad is online.\n", getName());
		return true;
	}

	/**
	 * Starts a Ixia test.
	 * @param RXFFile full path to the RXF test file to run.
	 */
	public void startTest(String RXFFile) {
		System.out.printf("[%s]: Starting \"%s\".\n", getName(), RXFFile);
		setStatus(IxiaTestStatus.Starting);
		//if something failed - restart telnet and try once more
		if (!wrapper.loadRXFFile(RXFFile )) {
			System.err.printf("[%s]: There is a problem taking ownership on the ports, trying again.\n", getName());
			try {
				//restart tcl api
				System.out.printf("[%s]: Restarting tcl api.\n", getName());
				System.out.printf("[%s]: Starting \"%s\".\n", getName(), RXFFile);
				// A new session also recreates the test controller, so the second load does not
				// depend on the failed one.
				if (!initWrapper()) {
					setStatus(IxiaTestStatus.Error);
					Assert.fail(String.format("[%s]: Failed to restart tcl api", getName()));
				} else {
					System.out.printf("[%s]: Restarting tcl api complete.\n", getName());
					if (!wrapper.loadRXFFile(RXFFile)) {
						setStatus(IxiaTestStatus.Error);
						Assert.fail(String.format("[%s]: Failed to start RXF \"%s\"", getName(), RXFFile));
						return;
					}
				}
			} catch (Exception e) {
				// Only Exceptions arrive here; the AssertionError from Assert.fail is not caught
				// and reaches the caller.
				e.printStackTrace();
				setStatus(IxiaTestStatus.Error);
				return;
			}
		}
		System.out.printf("[%s]: Waiting for test to start.\n", getName());
		// Fails once the wait for the activation lines times out.
		if (!wrapper.waitForTestStart()) {
			setStatus(IxiaTestStatus.Error);
			Assert.fail(String.format("[%s]: Test \"%s\" did not start", getName(), RXFFile));
		}
		setStatus(IxiaTestStatus.Running);
	}

	public void stopTest() {
		// From Starting or Error, no stop command is sent.
		if (status == IxiaTestStatus.Running) {
			wrapper.stopRun();
			setStatus(IxiaTestStatus.NotRunning);
		}
	}

	public void generateReport() {
		if (status == IxiaTestStatus.Running) {
			setStatus(IxiaTestStatus.GeneratingReports);
			//wait for report generation or timeout or at-least one report to be created.
			File htmlReport = Paths.get(ixiaVM.getLocalSharedFolder() + REPORTS_FOLDER, IXIA_REPORT_INDX
					+ ".html").toFile();
			System.out.printf("[%s]: Generating reports\n", getName());
			for (int retry = 1; (retry <= REPORT_MAX_RETRIES) && !htmlReport.exists(); retry++) {
				wrapper.generateReports();
				long reportWaitTimout = REPORT_WAIT_TIME;
				while ((reportWaitTimout > 0) && !htmlReport.exists()) {
					try {
						Thread.sleep(REPORT_WAIT_INTERVAL);
						// An interrupted sleep skips this decrement, so that pass does not count
						// toward the timeout.
						reportWaitTimout -= REPORT_WAIT_INTERVAL;
					} catch (Exception e) {
					}
				}
			}

			System.out.printf("[%s]: Stopping run\n", getName());
			// The run is stopped and the results moved even when the HTML file never appeared.
			wrapper.stopRun();

			//move results to test folder
			try {
				// With REPLACE_EXISTING, a move onto a non-empty directory throws, which leads to
				// the Error status below.
				System.out.printf("[%s]: %s\n", getName(), Files.move(
						Paths.get(ixiaVM.getLocalSharedFolder() + REPORTS_FOLDER),
						Paths.get(report.getCurrentTestFolder(), REPORTS_FOLDER),
						StandardCopyOption.REPLACE_EXISTING));

				//complete link to report creator
				String baseUrl = Paths.get(report.getCurrentTestFolder()).getFileName().toString();
				// Links are relative to the parent of the test folder: for a folder named
				// "test_3", the HTML link is "test_3/RESULTS/IxLoadDetailedReport.html".
				report.addLink("Ixia HTML report", baseUrl + "/" + REPORTS_FOLDER + "/"
						+ IXIA_REPORT_INDX + ".html");
				report.addLink("Ixia PDF report", baseUrl + "/" + REPORTS_FOLDER + "/"
						+ IXIA_REPORT_INDX + ".pdf");
			} catch (Exception e) {
				e.printStackTrace();
				setStatus(IxiaTestStatus.Error);
				return;
			}

			setStatus(IxiaTestStatus.NotRunning);
		}
	}

	/** @return true unless IxLoad answers that the test controller is not busy */
	public boolean isBusy() {
		return wrapper.isBusy();
	}

	@Override
	public void close() {
		//prevent errors if not already connected
		try {
			wrapper.close();
		} catch (Exception e) {
		}
		super.close();
	}

	//Getters and setters
	public String getIxLoadDir() {
		return ixLoadDir;
	}

	public void setIxLoadDir(String ixLoadDir) {
		this.ixLoadDir = ixLoadDir;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public IxiaTestStatus getStatus() {
		return status;
	}

	private void setStatus(IxiaTestStatus status) {
		// Logs only real changes, but the field is always assigned.
		if (status != this.status) {
			System.out.printf("\n[%s]: Status changed to %s.\n\n", getName(), status);
		}
		this.status = status;
	}
}
