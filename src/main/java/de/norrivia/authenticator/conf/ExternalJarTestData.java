/*
 * Holds one canned external call: the argument array it answers to, starting with the class name,
 * plus the console text and exception ExternalJarHelper returns instead of running a process.
 */
package de.norrivia.authenticator.conf;

public class ExternalJarTestData {

	private final String[] args;
	private String result;
	private Exception exception;

	public ExternalJarTestData(String... args) {
		this.args = args;
	}

	public String[] getArgs() {
		return args;
	}

	public String getResult() {
		return result;
	}

	public Exception getException() {
		return exception;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

}
