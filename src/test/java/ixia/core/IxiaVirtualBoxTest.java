/*
 * Tests IxiaVirtualBox against a Tcl server that tclsh starts once per class on a free local port,
 * with TclWrapper's private static RESPONSE_TIMEOUT set to 2000 ms by reflection before any test
 * runs. Each test first calls newIxia, which builds a fresh object and points the shared Reporter
 * at a new test folder, and the @After method closes it. The tests follow status through init,
 * startTest, stopTest and generateReport, and check where the reports land.
 */
package ixia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;

import jsystem.framework.report.Reporter;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import virtualBox.VirtualBoxVM;

public class IxiaVirtualBoxTest {
	private static final String RXF_FILE = new File("stubs/ixload/traffic.rxf").getAbsolutePath();
	private static Process server;
	private static int serverPort;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	@Rule
	public Timeout timeout = Timeout.seconds(120);
	private IxiaVirtualBox ixia;
	private File testFolder;

	/**
	 * Binding port 0 lets the system pick an unused port; the socket closes on return, so the port
	 * is only likely to stay free.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		// IxLoad's answers are awaited until 30 s pass quietly; 2 s keeps these tests short
		Field timeout = TclWrapper.class.getDeclaredField("RESPONSE_TIMEOUT");
		timeout.setAccessible(true);
		// The target is null because the field is static.
		timeout.set(null, 2000L);
		serverPort = freePort();
		// The server's stderr goes to this JVM's stderr, so its errors show in the test output.
		server = new ProcessBuilder("tclsh", "stubs/ixload/server.tcl", String.valueOf(serverPort))
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// it prints one line once it listens
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	/** Joined as the example joins it: one folder is the VM's shared folder and its local path. */
	private IxiaVirtualBox newIxia(int port) throws IOException {
		VirtualBoxVM vm = new VirtualBoxVM();
		// TemporaryFolder is new for each test, and each test calls newIxia once, so newFolder
		// never meets an existing folder.
		String sharedFolder = folder.newFolder("shared").getPath() + File.separator;
		vm.setLocalSharedFolder(sharedFolder);
		vm.setVmSharedFloder(sharedFolder);
		testFolder = folder.newFolder("test");
		// Reporter is one instance for the whole run, so each test must set its own folder here;
		// generateReport writes RESULTS under it.
		Reporter.getInstance().setCurrentTestFolder(testFolder.getPath());

		ixia = new IxiaVirtualBox();
		ixia.setName("ixia");
		ixia.ixiaVM = vm;
		ixia.setIxLoadDir(new File("stubs/ixload").getAbsolutePath() + File.separator);
		ixia.setPort(port);
		return ixia;
	}

	@After
	public void close() {
		// Safe only because every test calls newIxia first, which assigns ixia.
		ixia.close();
	}

	@Test
	public void testRunsAndItsReportsLandInTheTestFolder() throws Exception {
		newIxia(serverPort).init();
		assertEquals(IxiaTestStatus.NotRunning, ixia.getStatus());
		ixia.startTest(RXF_FILE);
		assertEquals(IxiaTestStatus.Running, ixia.getStatus());
		assertTrue(ixia.isBusy());
		ixia.generateReport();
		assertEquals(IxiaTestStatus.NotRunning, ixia.getStatus());
		assertTrue(new File(testFolder, "RESULTS/IxLoadDetailedReport.html").isFile());
		assertTrue(new File(testFolder, "RESULTS/IxLoadDetailedReport.pdf").isFile());
	}

	@Test
	public void stopEndsTheRunAndOnlyARunningTestIsStoppedOrReported() throws Exception {
		newIxia(serverPort).init();
		ixia.startTest(RXF_FILE);
		ixia.stopTest();
		assertEquals(IxiaTestStatus.NotRunning, ixia.getStatus());
		assertFalse(ixia.isBusy());
		ixia.stopTest();
		ixia.generateReport();
		assertEquals(IxiaTestStatus.NotRunning, ixia.getStatus());
		// The run was stopped before generateReport, so no RESULTS folder is written.
		assertFalse(new File(testFolder, "RESULTS").exists());
	}

	@Test
	public void startingAMissingRxfFileFails() throws Exception {
		newIxia(serverPort).init();
		assertThrows(AssertionError.class, () -> ixia.startTest(RXF_FILE + ".missing"));
	}

	@Test
	public void initWithNothingListeningFailsWithError() throws Exception {
		// A fresh free port has no listener, so init cannot connect and must fail.
		newIxia(freePort());
		assertThrows(AssertionError.class, ixia::init);
		assertEquals(IxiaTestStatus.Error, ixia.getStatus());
	}
}
