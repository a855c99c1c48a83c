/*
 * Reports a message on standard error and ends the JVM with status 1.
 */
package generic;

public class Misc {

	public static void printErrorAndExit(String message) {
		System.err.println(message);
		System.exit(1);
	}
}
