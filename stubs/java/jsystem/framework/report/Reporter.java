package jsystem.framework.report;

/**
 * Stand-in for JSystem's reporter, not the framework: one for the whole run, holding the
 * current test's folder, which whoever runs the test sets, and printing the links that a
 * test's report gets.
 */
public class Reporter {
	private static final Reporter instance = new Reporter();
	private String currentTestFolder;

	public static Reporter getInstance() {
		return instance;
	}

	public String getCurrentTestFolder() {
		return currentTestFolder;
	}

	public void setCurrentTestFolder(String currentTestFolder) {
		this.currentTestFolder = currentTestFolder;
	}

	public void addLink(String title, String link) {
		System.out.printf("[report]: %s: %s\n", title, link);
	}
}
