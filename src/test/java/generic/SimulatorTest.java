/*
 * Runs small assembly programs in this JVM and checks parser state, registers and memory for
 * loading, arithmetic, logic, shifts, memory access and control flow.
 */
package generic;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processor.Processor;

public class SimulatorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// loads and runs the program as generic.Main does
	Processor run(String program) throws IOException {
		File assemblyProgramFile = folder.newFile();
		Files.writeString(assemblyProgramFile.toPath(), program);
		Processor processor = new Processor();
		Simulator.setupSimulation(assemblyProgramFile.getPath(), processor);
		Simulator.simulate();
		return processor;
	}

	/**
	 * Arguments alternate register number and expected value, so 3, 22 checks that x3 holds 22.
	 */
	void assertRegisters(Processor processor, int... registerNumbersAndValues) {
		for (int i = 0; i < registerNumbersAndValues.length; i += 2)
			assertEquals("x" + registerNumbersAndValues[i], registerNumbersAndValues[i + 1],
					processor.getRegisterFile().getValue(registerNumbersAndValues[i]));
	}

	@Test
	public void loadingPlacesDataLabelsAndCodeAndStartsAtMain() throws IOException {
		Processor processor = run("""
				.data
				a:
					7
					-8
				b:
					9
				.text
				start:
					addi %x0, 1, %x1
				main:
					load %x0, $b, %x2
					end
				""");
		// Three data words take addresses 0 to 2, so start and main fall at 3 and 4.
		assertEquals("{a=0, b=2, start=3, main=4}", ParsedProgram.symtab.toString());
		assertEquals(-8, processor.getMainMemory().getWord(1));
		assertEquals("load %x0, $b, %x2", ParsedProgram.getInstructionAt(4).toString());
		// x1 stays 0 because execution begins at main, past the addi under start.
		assertRegisters(processor, 1, 0, 2, 9);

		// The static tables must reset: with no data, code now starts at 0.
		run(".text\nmain:\n\tend\n");
		assertEquals("{main=0}", ParsedProgram.symtab.toString());
		assertEquals("end", ParsedProgram.getInstructionAt(0).toString());
	}

	@Test
	public void arithmeticPutsTheRemainderOfADivisionInX31() throws IOException {
		Processor processor = run("""
				.text
				main:
					addi %x0, 17, %x1
					addi %x0, 5, %x2
					add %x1, %x2, %x3
					sub %x1, %x2, %x4
					subi %x1, 20, %x5
					mul %x1, %x2, %x6
					muli %x2, -3, %x7
					divi %x1, 4, %x8
					add %x31, %x0, %x9
					div %x1, %x2, %x10
					end
				""");
		// divi leaves 17 mod 4 = 1 in x31, which is copied to x9 before div 17/5 replaces it with
		// 2.
		assertRegisters(processor, 3, 22, 4, 12, 5, -3, 6, 85, 7, -15, 8, 4, 9, 1, 10, 3, 31, 2);
	}

	@Test
	public void logicAndSetLessThan() throws IOException {
		Processor processor = run("""
				.text
				main:
					addi %x0, 12, %x1
					addi %x0, 10, %x2
					and %x1, %x2, %x3
					andi %x1, 6, %x4
					or %x1, %x2, %x5
					ori %x1, 3, %x6
					xor %x1, %x2, %x7
					xori %x1, 5, %x8
					slt %x2, %x1, %x9
					slt %x1, %x2, %x10
					slti %x1, 13, %x11
					slti %x1, 12, %x12
					end
				""");
		// 12 is 1100 and 10 is 1010, giving and 8, or 14 and xor 6; slt is strictly less, so 12 <
		// 12 gives 0.
		assertRegisters(processor, 3, 8, 4, 4, 5, 14, 6, 15, 7, 6, 8, 9, 9, 1, 10, 0, 11, 1, 12, 0);
	}

	@Test
	public void shiftsKeepTheLowWordAndPutTheHighWordInX31() throws IOException {
		Processor processor = run("""
				.text
				main:
					addi %x0, 5, %x1
					addi %x0, 1000, %x2
					addi %x0, 3, %x3
					subi %x0, 1000, %x4
					slli %x1, 6, %x5
					sll %x1, %x3, %x6
					srli %x2, 3, %x7
					srl %x2, %x3, %x8
					sra %x4, %x3, %x9
					srai %x4, 3, %x10
					slli %x1, 31, %x11
					add %x31, %x0, %x12
					addi %x0, 32, %x13
					sll %x2, %x13, %x14
					add %x31, %x0, %x15
					srl %x4, %x13, %x16
					srli %x4, 32, %x17
					sra %x4, %x13, %x18
					srai %x4, 32, %x19
					end
				""");
		// 5 << 31 is 5 * 2^31, with low word -2147483648 and high word 2. Shift amounts of 32 are
		// not masked, so 1000 << 32 leaves 0 low and 1000 high, and -1000 ends as 0 logically and
		// -1 arithmetically.
		assertRegisters(processor, 5, 320, 6, 40, 7, 125, 8, 125, 9, -125, 10, -125,
				11, -2147483648, 12, 2, 14, 0, 15, 1000, 16, 0, 17, 0, 18, -1, 19, -1, 31, 0);
	}

	@Test
	public void loadAndStoreAddLabelRegisterAndImmediateAddresses() throws IOException {
		Processor processor = run("""
				.data
				a:
					40
					50
				b:
					0
					0
				.text
				main:
					addi %x0, 1, %x1
					addi %x0, 2, %x7
					load %x1, $a, %x2
					load %x0, 0, %x3
					add %x2, %x3, %x5
					store %x5, $b, %x1
					store %x2, 2, %x0
					load %x1, %x7, %x6
					end
				""");
		// load adds its two sources, so 1 + $a reads 50. store writes its first operand to the sum
		// of the other two, putting 90 at b + 1 = 3 and 50 at 2 + 0.
		assertRegisters(processor, 2, 50, 3, 40, 6, 90);
		assertEquals(50, processor.getMainMemory().getWord(2));
		assertEquals(90, processor.getMainMemory().getWord(3));
	}

	@Test
	public void branchesJumpAndEndStopsTheRun() throws IOException {
		Processor processor = run("""
				.text
				main:
					addi %x0, 3, %x1
				loop:
					addi %x2, 1, %x2
					subi %x1, 1, %x1
					bgt %x1, %x0, loop
					beq %x1, %x2, wrong
					bne %x1, %x0, wrong
					blt %x2, %x1, wrong
					blt %x1, %x2, less
					jmp wrong
				less:
					bne %x1, %x2, done
				wrong:
					addi %x0, 1, %x9
				done:
					beq %x1, %x0, finish
					addi %x0, 1, %x9
				finish:
					jmp 15
					addi %x0, 1, %x9
					end
					addi %x0, 1, %x9
				""");
		// Three loop passes leave x1 at 0 and x2 at 3. Any wrong branch or skipped end would set
		// x9, and jmp 15 reaches end as an absolute address.
		assertRegisters(processor, 1, 0, 2, 3, 9, 0);
	}
}
