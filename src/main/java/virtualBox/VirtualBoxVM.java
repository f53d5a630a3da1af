package virtualBox;

import java.util.Arrays;

import jsystem.framework.IgnoreMethod;
import jsystem.framework.system.SystemObjectImpl;

@SuppressWarnings("unused")
public class VirtualBoxVM extends SystemObjectImpl {

	// Control
	private final static String VM_CONTROL_PROG = "VBoxManage.exe";
	/**
	 * The %s is filled with vmName by runCommand's format call.
	 */
	private final static String VM_POWER_ON_CMD = "startvm %s";
	private final static String VM_POWER_OFF_CMD = "controlvm %s poweroff";
	private final static String VM_INFO_CMD = "showvminfo %s";
	private final static long STATE_WAIT_TIME = 1000;

	/** path to the installation directory of virtual box*/
	private String virtualBoxPath = "";
	/** Name of the vm to control, As provided by virtualBox*/
	private String vmName;
	/** path to the shared folder */
	private String localSharedFolder = "";
	private String vmSharedFloder = "";

	private VMState state = VMState.Unknown;

	@Override
	public void init() throws Exception {
		super.init();
		// Any VM not already off or aborted is powered off, so each init starts from a fresh boot.
		if (getState() != VMState.Offline && getState() != VMState.Aborted) {
			powerOff();
		}
		powerOn();
		waitForState(VMState.DesktopRunning);
	}

	@Override
	public void close() {
		powerOff();
		super.close();
	}

	/**
	 * Blocks till the VM is at the wanted state.
	 * @param state
	 */
	private void waitForState(VMState state) {
		System.out.printf("[%s]: Waiting for VM state to change to %s\n", getName(), state);
		// No timeout: this blocks until the state is reported, and interrupts are ignored.
		while (getState() != state) {
			try {
				Thread.sleep(STATE_WAIT_TIME);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Lanuches the VM and blocks untill is running.
	 */
	private void powerOn() {
		System.out.printf("[%s]: Powering on the VM\n", getName());
		runCommand(VM_POWER_ON_CMD);
		waitForState(VMState.Running);
	}

	/**
	 * Power off the VM and blocks until it is off.
	 */
	private void powerOff() {
		System.out.printf("[%s]: Powering off the VM\n", getName());
		runCommand(VM_POWER_OFF_CMD);
		waitForState(VMState.Offline);
	}

	/**
	 * Gets the current \ last VM state
	 * @return
	 */

	@IgnoreMethod
	public VMState getState() {
		// The first "State" line sets Running, Offline or Aborted; a "Desktop" line with "running"
		// overrides it to DesktopRunning. With no match the last known state is kept.
		VMState prevState = state;
		String output = runCommand(VM_INFO_CMD);

		for (String line: output.split("\n")) {
			if (line.contains("State")) {
				if (line.contains("running")) {
					state = VMState.Running;
				} else if (line.contains("powered off")) {
					state = VMState.Offline;
					break;
				} else if (line.contains("aborted")) {
					state = VMState.Aborted;
					break;
				}
			}
			if (line.contains("Desktop") && line.contains("running")) {
				state = VMState.DesktopRunning;
				break;
			}
		}
		if (prevState != state) {
			System.out.printf("[%s]: VM state is: %s\n", getName(), state);
		}
		return state;
	}

	/**
	 * Runs a command against the virtual box VM
	 * @param command
	 * @return the output of the program as a string
	 */
	private String runCommand(String command) {

		try {
			// The command text becomes part of the format, e.g. "<dir>\VBoxManage.exe" startvm
			// ixia for vmName ixia.
			String processString = String.format("\"%s%s\" " + command, getVirtualBoxPath(), VM_CONTROL_PROG, getVmName());

			// The program and the command's words go to the process as separate arguments.
			ProcessBuilder builder = new ProcessBuilder(getVirtualBoxPath() + VM_CONTROL_PROG);
			builder.command().addAll(Arrays.asList(String.format(command, getVmName()).split(" ")));
			Process vBoxManage = builder.start();
			// All output is read while the program runs, so a full pipe can't stop it.
			byte[] output = vBoxManage.getInputStream().readAllBytes();
			//Wait for program to quit
			vBoxManage.waitFor();
			vBoxManage.getOutputStream().close();
			vBoxManage.getInputStream().close();
			vBoxManage.getErrorStream().close();
			System.out.printf("[%s]: ========== Command \"%s\" Output Start =========\n", getName(), processString);
			System.out.println(new String(output));
			System.out.printf("\n[%s]: ==========Command Output End =========\n", getName(), processString);
			return new String(output);
		} catch (Exception e) {
			// the caller can't go on without the output, so the real error goes up
			throw new RuntimeException(e);
		}
	}


	//getters and setters

	public String getVirtualBoxPath() {
		return virtualBoxPath;
	}

	public void setVirtualBoxPath(String virtualBoxPath) {
		this.virtualBoxPath = virtualBoxPath;
	}

	public String getVmName() {
		return vmName;
	}

	public void setVmName(String vmName) {
		this.vmName = vmName;
	}

	public String getLocalSharedFolder() {
		return localSharedFolder;
	}

	public void setLocalSharedFolder(String localSharedFolder) {
		this.localSharedFolder = localSharedFolder;
	}

	public String getVmSharedFloder() {
		return vmSharedFloder;
	}

	public void setVmSharedFloder(String vmSharedFloder) {
		this.vmSharedFloder = vmSharedFloder;
	}
}
