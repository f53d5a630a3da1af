package ixia.core;

import org.junit.Assert;

import systemobject.terminal.Telnet;

public class TclWrapper {
	/**
	 * Idle timeout: it restarts whenever non-blank output arrives, so steady output keeps a wait
	 * going indefinitely.
	 */
	private static long RESPONSE_TIMEOUT = 30000; //this is used in waiting for recived string. when it expires we abort it
	private static long RESPONSE_WAIT_INTERVAL = 500;
	private Telnet connection;
	private String name;

	public TclWrapper(String ipAddress, int port) {
		this.name = "IxiaTcl." + ipAddress + ":" + port;
		// On connect failure, close (which sends exit) and try one more connect; a second failure
		// is swallowed.
		connection = new Telnet(ipAddress,port);
		try {
			connection.connect();
		} catch (Exception e) {
			e.printStackTrace();
			//try once to close and reconnect
			try {
				this.close();
				connection.connect();
			} catch (Exception e1) {
			}
		}
	}

	/**
	 * Blocks until the given string is received or nothing has been received for RESPONSE_TIMEOUT.
	 * @param respone - Waits for this string to be recived; null waits for the timeout alone
	 * @returns the accumulated input.
	 */
	private String waitForResposnse(String respone) {
		String buffer = "";
		try {
			long timeout = RESPONSE_TIMEOUT;
			String lastLine = "";
			//block until "respone" is found in buffer or timeout occurs.
			do {
				Thread.sleep(RESPONSE_WAIT_INTERVAL);
				lastLine = "";
				if (!connection.isScrallEnd()) {
					lastLine = filterOutput(connection.readInputBuffer());
				}
				//reset timout timer if something was received
				if (!lastLine.trim().isEmpty()) {
					timeout = RESPONSE_TIMEOUT;
				}
				buffer += lastLine;
				printLines(lastLine);
				// Any chunk containing "Error" fails the test; the AssertionError is not caught by
				// the Exception handler below.
				if (lastLine.contains("Error")) {
					Assert.fail(String.format("Ixia error: \"%s\"", lastLine));
				}
				timeout -= RESPONSE_WAIT_INTERVAL;
				//buffer might be empty in case of spaces \n or \t
				if (!lastLine.trim().isEmpty()) {
					timeout = RESPONSE_TIMEOUT;
				}
			} while ((timeout > 0) && (respone == null || !buffer.contains(respone)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buffer;
	}

	/**
	 * Blocks until nothing has been received for RESPONSE_TIMEOUT.
	 * @returns the accumulated input.
	 */
	private String waitForResposnse() {
		return waitForResposnse(null);
	}

	/**
	 * Prints inputted lines with prefix of from "name"
	 * @param lines
	 */
	private void printLines(String lines) {
		//Do not print empty lines
		if (lines.trim().equals("")) {
			return;
		}
		for (String line: lines.split("\n")) {
			System.out.printf("[%s]: %s\n", name, line);
		}
	}

	/**
	 * Waits for response from server and then sends each command to server.
	 * @param commads commands to send
	 * @throws Exception
	 */
	private void sendCommands(String... commads) throws Exception  {
		for(String command: commads ) {
			//wait for pending output
			filterOutput(waitForResposnse()).trim();
			//print and send the command
			printLines(command);
			connection.sendString(command + "\n", false);
		}
	}

	public boolean initIxLoad(String ixLoadDir, String resultsFolder) {
		try {
			// Paths are wrapped in braces so Tcl takes backslashes and spaces literally.
			sendCommands(
					String.format("source {%s%s}", ixLoadDir, IxiaConsts.IXIA_WISH_SOURCE),
					String.format("package req %s", IxiaConsts.IX_LOAD_PACKAGE));
			// IxLoad objects are created only after this banner appears.
			waitForResposnse("TEST SERVER INIT");
			// The empty command sends a bare newline after draining output left from the banner.
			sendCommands(
					"",
					String.format("file delete -force {%s}", resultsFolder),
					"set testController [::IxLoad new ixTestController -outputDir 1]",
					String.format("$testController setResultDir {%s}", resultsFolder));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Loads the RXF file at the specified path and takes ownership on the ports.
	 * @param RXFFIlePath
	 * @return
	 */
	public boolean loadRXFFile(String RXFFIlePath) {
		String response = "";
		try {
			sendCommands(
					String.format("set repository [::IxLoad new ixRepository -name {%s}]", RXFFIlePath));
			// The test list is queried only after SYNC is seen.
			waitForResposnse("SYNC");
			sendCommands(	
					"set testName [$repository testList(0).cget -name]",
					"set test [$repository testList.getItem $testName]",
					"$testController run $test");
			response = waitForResposnse("Successfully took ownership on the ports");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// True only if the ownership message was seen before the idle timeout.
		return response.contains("Successfully took ownership on the ports");
	}

	/**
	 * Waits till a test started. You need to wait-for-test-to-start after taking ownership on ports.
	 * @return false if a wait timed out with nothing received before both markers were seen
	 */
	public boolean waitForTestStart() {
		String output = waitForResposnse();
		String lastOutput = output;
		// The markers may arrive in different waits, so all output is searched.
		while (!output.contains("Network: GratARP (GratARP") || !output.contains(" : Activated")) {
			if (lastOutput.trim().isEmpty()) {
				return false;
			}
			lastOutput = waitForResposnse();
			output += lastOutput;
		}
		return true;
	}

	public boolean stopRun() {
		try {
			System.out.println("Stoping IXIA run");
			sendCommands("$testController stopRun");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		String response = waitForResposnse("************** Exit");
		return response.contains("************** Exit");

	}

	public boolean isBusy() {
		try {
			sendCommands("puts \"busy=[$testController isBusy]\"");
			String response = waitForResposnse();
			
			// Anything other than busy=0, including an exception, counts as busy.
			return !response.contains("busy=0");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/** Generates pdf and html reports */
	public boolean generateReports() {
		try {
			sendCommands("$testController generateReport -detailedReport 1 -format \"PDF;HTML\"");
			waitForResposnse();
		} catch (Exception e) {
			e.printStackTrace();
			return false;	
		}
		return true;

	}

	private String filterOutput(String output) {
		// Strips ANSI escape sequences such as ESC[0;32m and CAN characters from telnet output.
		output = output.replaceAll("\\e\\[[\\d;]*[^\\d;]","");
		output = output.replaceAll("\u0018", "");
		return output;
	}


	public void close() throws Exception {
		// exit is sent before disconnecting; a connection that is already broken is disconnected too.
		try {
			sendCommands("exit");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			connection.disconnect();
		} catch (Exception e) {
			//prevent disconnection problems
		}
	}

}
