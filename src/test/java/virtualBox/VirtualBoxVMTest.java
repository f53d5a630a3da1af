package virtualBox;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VirtualBoxVMTest {

	/** A VM of its own on the VBoxManage stand-in, never started before. */
	private VirtualBoxVM newVM() {
		VirtualBoxVM vm = new VirtualBoxVM();
		vm.setName("vm");
		vm.setVirtualBoxPath("stubs/virtualbox/");
		vm.setVmName("test-" + System.nanoTime());
		return vm;
	}

	@Test(timeout = 30000)
	public void initBootsAPoweredOffVMAndCloseTurnsItOff() throws Exception {
		VirtualBoxVM vm = newVM();
		vm.init();
		assertEquals(VMState.DesktopRunning, vm.getState());
		vm.close();
		assertEquals(VMState.Offline, vm.getState());
	}

	// Without the power off, startvm fails and init never sees plain Running.
	@Test(timeout = 30000)
	public void initOfARunningVMPowersItOffAndBootsItAgain() throws Exception {
		VirtualBoxVM vm = newVM();
		vm.init();
		vm.init();
		assertEquals(VMState.DesktopRunning, vm.getState());
		vm.close();
	}
}
