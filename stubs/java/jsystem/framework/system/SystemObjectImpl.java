package jsystem.framework.system;

import jsystem.framework.report.Reporter;

/**
 * Stand-in for JSystem's SystemObjectImpl, not the framework: the base of a system object,
 * with the name its host gives it and the reporter of the running test.
 */
public class SystemObjectImpl {
	protected Reporter report = Reporter.getInstance();
	private String name;

	public void init() throws Exception {
	}

	public void close() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
