package example;

import java.io.File;

import ixia.core.IxiaVirtualBox;
import jsystem.framework.report.Reporter;
import virtualBox.VirtualBoxVM;

/**
 * Does JSystem's part and no more: creates the two system objects, sets their properties as a
 * SUT file would, inits them, runs one IxLoad test and collects its reports, then closes them.
 * Arguments: the RXF file and the port of IxLoad's Tcl API.
 */
public class IxiaExample {

	public static void main(String[] args) throws Exception {
		// one folder is both the VM's shared folder and its local path here
		String sharedFolder = new File("target/shared").getAbsolutePath() + File.separator;
		VirtualBoxVM vm = new VirtualBoxVM();
		vm.setName("ixiaVM");
		vm.setVirtualBoxPath("stubs/virtualbox/");
		vm.setVmName("ixia");
		vm.setLocalSharedFolder(sharedFolder);
		vm.setVmSharedFloder(sharedFolder);

		IxiaVirtualBox ixia = new IxiaVirtualBox();
		ixia.setName("ixia");
		ixia.ixiaVM = vm;
		ixia.setIxLoadDir(new File("stubs/ixload").getAbsolutePath() + File.separator);
		ixia.setPort(Integer.parseInt(args[1]));

		vm.init();
		ixia.init();
		File testFolder = new File("target/tests/test_" + System.currentTimeMillis());
		testFolder.mkdirs();
		Reporter.getInstance().setCurrentTestFolder(testFolder.getAbsolutePath());
		ixia.startTest(new File(args[0]).getAbsolutePath());
		ixia.generateReport();
		ixia.close();
		vm.close();
		System.out.printf("[%s]: Test status %s, test folder %s\n", ixia.getName(), ixia.getStatus(), testFolder);
	}
}
