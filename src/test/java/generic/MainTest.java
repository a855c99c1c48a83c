/*
 * Checks the command line's exit code, standard output and standard error. A sample program must
 * print its parsed form, registers and data, and each failure must exit 1 with one message and no
 * stack trace.
 */
package generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// generic.Main in a child java process, since Misc.printErrorAndExit ends the JVM
public class MainTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	int exitCode;
	String output;
	String errors;

	void runMain(String... arguments) throws IOException, InterruptedException {
		// The child uses this JVM's java binary and class path, so it runs the same compiled
		// classes.
		List<String> command = new ArrayList<String>(List.of(
				System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "generic.Main"));
		command.addAll(List.of(arguments));
		Process process = new ProcessBuilder(command).start();
		// Both streams are read to their end before waitFor takes the exit status.
		output = new String(process.getInputStream().readAllBytes());
		errors = new String(process.getErrorStream().readAllBytes());
		exitCode = process.waitFor();
	}

	@Test
	public void printsTheParsedProgramThenRegistersAndDataMemory() throws Exception {
		runMain("examples/sum.asm");
		assertEquals(errors, 0, exitCode);
		assertTrue(output, output.contains("5 : load %x0, $n, %x4\n"));
		assertTrue(output, output.contains("Register File:\nx0 = 0\n"));
		assertTrue(output, output.contains("x5 = 145\n"));
		// Code printed from address 5 and memory printed up to address 4 agree: there are five
		// data words, with code right after them.
		assertTrue(output, output.endsWith("x31 = 5\nMain Memory:\n0 : 70\n1 : 80\n2 : -5\n3 : 3\n4 : 145\n"));
	}

	void assertExitsWith(String message, String... arguments) throws Exception {
		runMain(arguments);
		assertEquals(1, exitCode);
		assertTrue(errors, errors.startsWith(message));
		// A tab-indented at line would mean an exception's stack trace reached standard error.
		assertFalse(errors, errors.contains("\tat "));
		assertEquals("", output);
	}

	@Test
	public void usageUnknownMnemonicAndUnreadableFileExitWithAMessage() throws Exception {
		File program = folder.newFile();
		// jump is not a mnemonic, so the parse fails before anything prints.
		Files.writeString(program.toPath(), ".text\nmain:\n\tadd %x0, %x0, %x1\n\tjump main\n");
		assertExitsWith("usage: java -jar target/simulator.jar <assembly program file>");
		assertExitsWith("unknown instruction: jump", program.getPath());
		assertExitsWith("cannot read " + program + ".missing", program + ".missing");
	}
}
