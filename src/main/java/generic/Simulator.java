/*
 * Runs an assembly program in a simulated processor. setupSimulation parses the program's data
 * section, then its code section starting at the address that data parsing returns, and stores the
 * processor in a static field. simulate then starts the program counter at
 * ParsedProgram.mainFunctionAddress. Each pass of its loop fetches the instruction at the counter,
 * applies it to the register file or main memory, and sets the next counter value, until an end
 * instruction is reached. setupSimulation must run before simulate, because simulate reads both
 * the static processor and the parsed program.
 */
package generic;

import java.io.FileInputStream;

import processor.Processor;

public class Simulator {

	/**
	 * Set by setupSimulation and read on every step of simulate; calling simulate before
	 * setupSimulation leaves this null.
	 */
	static Processor processor;
	static FileInputStream inputcodeStream = null;

	/**
	 * Prepares the parsed program and binds the processor; simulate depends on both, so this must
	 * run first.
	 */
	public static void setupSimulation(String assemblyProgramFile,
			Processor processor) {

		Simulator.processor = processor;
		// The data section is parsed first because its return value is the address where code
		// placement begins, which the code-section parse needs as input.
		int firstCodeAddress = ParsedProgram.parseDataSection(
				assemblyProgramFile, Simulator.processor);
		ParsedProgram
				.parseCodeSection(assemblyProgramFile, firstCodeAddress);
		// Prints the parsed state once, before any instruction runs.
		ParsedProgram.printState();
	}

	/**
	 * Executes instructions one at a time until an end instruction is reached. The program counter
	 * is treated as an instruction index: straight-line instructions add 1 to it, and jumps and
	 * taken branches set it to an immediate or a symbol-table value.
	 */
	public static void simulate() {
		// Execution starts at the main function's address rather than at the first code address
		// found during parsing.
		Simulator.processor.getRegisterFile().setProgramCounter(
				ParsedProgram.mainFunctionAddress);

		boolean simulationDone = false;
		// Only the end case sets this flag; every other handled case leaves the loop running with
		// an updated program counter.
		while (!simulationDone) {
			
			// Get instruction at current PC
			Instruction currentInstruction = ParsedProgram
					.getInstructionAt(Simulator.processor.getRegisterFile()
							.getProgramCounter());
						
			// Register operands are used as indices into the register file. In the "i" variants,
			// the second source operand's value is used directly as the number.
			switch (currentInstruction.getOperationType()) {
			
			// Register-to-register add. Java int addition wraps on overflow, so 2147483647 + 1
			// stores -2147483648 and nothing is raised.
			case add: {
				Simulator.processor.getRegisterFile().setValue(currentInstruction.getDestinationOperand().getValue(), Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand1().getValue()) + Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand2().getValue()));
				Simulator.processor.getRegisterFile().setProgramCounter(Simulator.processor.getRegisterFile().getProgramCounter() + 1);
				break;
			}
			
			// Same as add, except the second operand's value is the addend itself and is not
			// looked up in the register file. For example, r1 = 5 with immediate 3 stores 8 in the
			// destination.
			case addi: {
				Simulator.processor.getRegisterFile().setValue(currentInstruction.getDestinationOperand().getValue(), Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand1().getValue()) + currentInstruction.getSourceOperand2().getValue());
				Simulator.processor.getRegisterFile().setProgramCounter(Simulator.processor.getRegisterFile().getProgramCounter() + 1);
				break;
			}
			
			case sub: {
				Simulator.processor.getRegisterFile().setValue(currentInstruction.getDestinationOperand().getValue(), Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand1().getValue()) - Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand2().getValue()));
				Simulator.processor.getRegisterFile().setProgramCounter(Simulator.processor.getRegisterFile().getProgramCounter() + 1);
				break;
			}
			
			case subi: {
				Simulator.processor.getRegisterFile().setValue(currentInstruction.getDestinationOperand().getValue(), Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand1().getValue()) - currentInstruction.getSourceOperand2().getValue());
				Simulator.processor.getRegisterFile().setProgramCounter(Simulator.processor.getRegisterFile().getProgramCounter() + 1);
				break;
			}
			
			// Multiplication keeps only the low 32 bits of the product because Java int arithmetic
			// wraps.
			case mul: {
				Simulator.processor.getRegisterFile().setValue(currentInstruction.getDestinationOperand().getValue(), Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand1().getValue()) * Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand2().getValue()));
				Simulator.processor.getRegisterFile().setProgramCounter(Simulator.processor.getRegisterFile().getProgramCounter() + 1);
				break;
			}
			
			case muli: {
				Simulator.processor.getRegisterFile().setValue(currentInstruction.getDestinationOperand().getValue(), Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand1().getValue()) * currentInstruction.getSourceOperand2().getValue());
				Simulator.processor.getRegisterFile().setProgramCounter(Simulator.processor.getRegisterFile().getProgramCounter() + 1);
				break;
			}
			
			// Division writes two registers. The remainder goes to register 31, and then the
			// quotient goes to the destination. With 17 and 5, register 31 gets 2 and the
			// destination gets 3.
			case div: {
				// The remainder is written first. If the destination is register 31, the quotient
				// then overwrites it. A zero divisor throws ArithmeticException here, before any
				// register changes.
				Simulator.processor.getRegisterFile().setValue(31, Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand1().getValue()) % Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand2().getValue()));
				// Java integer division truncates toward zero, so -7 / 2 gives -3. The paired
				// remainder from the line above is -1.
				Simulator.processor.getRegisterFile().setValue(currentInstruction.getDestinationOperand().getValue(), Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand1().getValue()) / Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand2().getValue()));
				Simulator.processor.getRegisterFile().setProgramCounter(Simulator.processor.getRegisterFile().getProgramCounter() + 1);
				break;
			}
			
			// Immediate form of div, with the same order. Register 31 gets the remainder, then the
			// destination gets the quotient; a zero immediate throws ArithmeticException.
			case divi: {
				Simulator.processor.getRegisterFile().setValue(31, Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand1().getValue()) % currentInstruction.getSourceOperand2().getValue());
				Simulator.processor.getRegisterFile().setValue(currentInstruction.getDestinationOperand().getValue(), Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand1().getValue()) / currentInstruction.getSourceOperand2().getValue());
				Simulator.processor.getRegisterFile().setProgramCounter(Simulator.processor.getRegisterFile().getProgramCounter() + 1);
				break;
			}
			
			case and: {
				Simulator.processor.getRegisterFile().setValue(currentInstruction.getDestinationOperand().getValue(), Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand1().getValue()) & Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand2().getValue()));
				Simulator.processor.getRegisterFile().setProgramCounter(Simulator.processor.getRegisterFile().getProgramCounter() + 1);
				break;
			}
			
			case andi: {
				Simulator.processor.getRegisterFile().setValue(currentInstruction.getDestinationOperand().getValue(), Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand1().getValue()) & currentInstruction.getSourceOperand2().getValue());
				Simulator.processor.getRegisterFile().setProgramCounter(Simulator.processor.getRegisterFile().getProgramCounter() + 1);
				break;
			}
			
			case or: {
				Simulator.processor.getRegisterFile().setValue(currentInstruction.getDestinationOperand().getValue(), Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand1().getValue()) | Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand2().getValue()));
				Simulator.processor.getRegisterFile().setProgramCounter(Simulator.processor.getRegisterFile().getProgramCounter() + 1);
				break;
			}
			
			case ori: {
				Simulator.processor.getRegisterFile().setValue(currentInstruction.getDestinationOperand().getValue(), Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand1().getValue()) | currentInstruction.getSourceOperand2().getValue());
				Simulator.processor.getRegisterFile().setProgramCounter(Simulator.processor.getRegisterFile().getProgramCounter() + 1);
				break;
			}
			
			case xor: {
				Simulator.processor.getRegisterFile().setValue(currentInstruction.getDestinationOperand().getValue(), Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand1().getValue()) ^ Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand2().getValue()));
				Simulator.processor.getRegisterFile().setProgramCounter(Simulator.processor.getRegisterFile().getProgramCounter() + 1);
				break;
			}
			
			case xori: {
				Simulator.processor.getRegisterFile().setValue(currentInstruction.getDestinationOperand().getValue(), Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand1().getValue()) ^ currentInstruction.getSourceOperand2().getValue());
				Simulator.processor.getRegisterFile().setProgramCounter(Simulator.processor.getRegisterFile().getProgramCounter() + 1);
				break;
			}
			
			// Signed comparison. The destination gets 1 if the first register is less than the
			// second, otherwise 0. For example, -1 < 0 stores 1.
			case slt: {
				if (Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand1().getValue()) < Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand2().getValue()))
					Simulator.processor.getRegisterFile().setValue(currentInstruction.getDestinationOperand().getValue(), 1);
				else
					Simulator.processor.getRegisterFile().setValue(currentInstruction.getDestinationOperand().getValue(), 0);
				Simulator.processor.getRegisterFile().setProgramCounter(Simulator.processor.getRegisterFile().getProgramCounter() + 1);
				break;
			}
			
			// Like slt, but it compares against the immediate value itself rather than a
			// register's contents.
			case slti: {
				if (Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand1().getValue()) < currentInstruction.getSourceOperand2().getValue())
					Simulator.processor.getRegisterFile().setValue(currentInstruction.getDestinationOperand().getValue(), 1);
				else
					Simulator.processor.getRegisterFile().setValue(currentInstruction.getDestinationOperand().getValue(), 0);
				Simulator.processor.getRegisterFile().setProgramCounter(Simulator.processor.getRegisterFile().getProgramCounter() + 1);
				break;
			}
			
			// Left shift done in 64 bits, so bits shifted past bit 31 are kept. The low part goes
			// to the destination and the high part goes to register 31.
			case sll: {
				// The shift count comes from a register. Java uses only its low 6 bits for a long
				// shift, so a count of 65 shifts by 1.
				long result = (long) Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand1().getValue()) << Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand2().getValue());
				// The remainder by 2^32 gives the low word, and the int cast keeps it. For
				// example, 3 << 1 = 6 stores 6 here and 0 in register 31.
				Simulator.processor.getRegisterFile().setValue(currentInstruction.getDestinationOperand().getValue(), (int)(result%4294967296L));
				// The overflow part is the quotient by 2^32. For example, 1073741824 << 2 =
				// 4294967296 stores 0 in the destination and 1 here. For a negative source, -1 <<
				// 1 = -2 stores -2 and 0.
				Simulator.processor.getRegisterFile().setValue(31, (int)(result/4294967296L));
				Simulator.processor.getRegisterFile().setProgramCounter(Simulator.processor.getRegisterFile().getProgramCounter() + 1);
				break;
			}
			
			// Immediate-count form of sll, with the same split of the 64-bit result between the
			// destination and register 31.
			case slli: {
				long result = (long) Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand1().getValue()) << currentInstruction.getSourceOperand2().getValue();
				Simulator.processor.getRegisterFile().setValue(currentInstruction.getDestinationOperand().getValue(), (int)(result%4294967296L));
				Simulator.processor.getRegisterFile().setValue(31, (int)(result/4294967296L));
				Simulator.processor.getRegisterFile().setProgramCounter(Simulator.processor.getRegisterFile().getProgramCounter() + 1);
				break;
			}
			
			// Logical right shift. The source is zero-extended to 64 bits first, so -8 becomes
			// 4294967288, and shifting by 1 stores 2147483644.
			case srl: {
				long result = Integer.toUnsignedLong(Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand1().getValue())) >>> Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand2().getValue());
				Simulator.processor.getRegisterFile().setValue(currentInstruction.getDestinationOperand().getValue(), (int)(result%4294967296L));
				// A zero-extended 32-bit value shifted right stays below 2^32, so this write
				// always sets register 31 to 0.
				Simulator.processor.getRegisterFile().setValue(31, (int)(result/4294967296L));
				Simulator.processor.getRegisterFile().setProgramCounter(Simulator.processor.getRegisterFile().getProgramCounter() + 1);
				break;
			}
			
			// Immediate-count form of srl. The source is zero-extended before shifting, and
			// register 31 is likewise set to 0.
			case srli: {
				long result = Integer.toUnsignedLong(Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand1().getValue())) >>> currentInstruction.getSourceOperand2().getValue();
				Simulator.processor.getRegisterFile().setValue(currentInstruction.getDestinationOperand().getValue(), (int)(result%4294967296L));
				Simulator.processor.getRegisterFile().setValue(31, (int)(result/4294967296L));
				Simulator.processor.getRegisterFile().setProgramCounter(Simulator.processor.getRegisterFile().getProgramCounter() + 1);
				break;
			}
			
			// Arithmetic right shift with a register count. The sign is kept, so -8 >> 1 stores
			// -4. Unlike srai, this case writes only the destination and leaves register 31
			// unchanged.
			case sra: {
				Simulator.processor.getRegisterFile().setValue(currentInstruction.getDestinationOperand().getValue(), (int) ((long) Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand1().getValue()) >> Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand2().getValue())));
				Simulator.processor.getRegisterFile().setProgramCounter(Simulator.processor.getRegisterFile().getProgramCounter() + 1);
				break;
			}
			
			// Arithmetic right shift by an immediate. The result stays within int range, so the
			// destination gets it unchanged and register 31 is set to 0. For example, -8 >> 2
			// stores -4 and 0.
			case srai: {
				long result = (long) Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand1().getValue()) >> currentInstruction.getSourceOperand2().getValue();
				Simulator.processor.getRegisterFile().setValue(currentInstruction.getDestinationOperand().getValue(), (int)(result%4294967296L));
				Simulator.processor.getRegisterFile().setValue(31, (int)(result/4294967296L));
				Simulator.processor.getRegisterFile().setProgramCounter(Simulator.processor.getRegisterFile().getProgramCounter() + 1);
				break;
			}
			
			// Load forms its effective address by summing up to two operands. Each operand is
			// skipped if null, read from a register if it is a register, taken as-is if it is an
			// immediate, and otherwise resolved through ParsedProgram.symtab by its label.
			case load: {
				// Starting from 0 lets a single-operand form address memory directly. For example,
				// an immediate 10 alone loads from address 10.
				int address = 0;
				if (currentInstruction.getSourceOperand1() != null) {
					if (currentInstruction.getSourceOperand1().getOperandType() == Operand.OperandType.Register)
						address += Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand1().getValue());
					else if (currentInstruction.getSourceOperand1().getOperandType() == Operand.OperandType.Immediate)
						address += currentInstruction.getSourceOperand1().getValue();
					else
						address += ParsedProgram.symtab.get(currentInstruction.getSourceOperand1().getLabelValue());
				}
				
				// The second operand is added to the first. For example, register r2 = 4 plus
				// immediate 10 gives address 14.
				if (currentInstruction.getSourceOperand2() != null) {
					if (currentInstruction.getSourceOperand2().getOperandType() == Operand.OperandType.Register)
						address += Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand2().getValue());
					else if (currentInstruction.getSourceOperand2().getOperandType() == Operand.OperandType.Immediate)
						address += currentInstruction.getSourceOperand2().getValue();
					else
						address += ParsedProgram.symtab.get(currentInstruction.getSourceOperand2().getLabelValue());
				}
				
				// The destination register receives the word read from main memory at the summed
				// address.
				Simulator.processor.getRegisterFile().setValue(currentInstruction.getDestinationOperand().getValue(), Simulator.processor.getMainMemory().getWord(address));
				Simulator.processor.getRegisterFile().setProgramCounter(Simulator.processor.getRegisterFile().getProgramCounter() + 1);
				break;
			}
			
			// Store uses the destination operand and the second source operand as the address
			// parts, while the first source operand's register holds the value to write.
			case store: {
				int address = 0;
				// Each address part is handled the same way as in load: null is skipped, a
				// register adds its contents, an immediate adds itself, and a label adds its
				// symtab value.
				if (currentInstruction.getDestinationOperand() != null) {
					if (currentInstruction.getDestinationOperand().getOperandType() == Operand.OperandType.Register)
						address += Simulator.processor.getRegisterFile().getValue(currentInstruction.getDestinationOperand().getValue());
					else if (currentInstruction.getDestinationOperand().getOperandType() == Operand.OperandType.Immediate)
						address += currentInstruction.getDestinationOperand().getValue();
					else
						address += ParsedProgram.symtab.get(currentInstruction.getDestinationOperand().getLabelValue());
				}
				
				if (currentInstruction.getSourceOperand2() != null) {
					if (currentInstruction.getSourceOperand2().getOperandType() == Operand.OperandType.Register)
						address += Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand2().getValue());
					else if (currentInstruction.getSourceOperand2().getOperandType() == Operand.OperandType.Immediate)
						address += currentInstruction.getSourceOperand2().getValue();
					else
						address += ParsedProgram.symtab.get(currentInstruction.getSourceOperand2().getLabelValue());
				}
				// This writes the value of the register named by the first source operand, not the
				// operand's own number.
				Simulator.processor.getMainMemory().setWord(address, Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand1().getValue()));
				Simulator.processor.getRegisterFile().setProgramCounter(Simulator.processor.getRegisterFile().getProgramCounter() + 1);
				break;
			}
			
			// Unconditional jump. The target is the immediate value when the destination operand
			// is an immediate, otherwise the symtab entry for its label; the program counter is
			// not incremented.
			case jmp: {
				// The initial -1 is always replaced, because one of the two branches below always
				// assigns a target.
				int newProgramCounter = -1;
				if (currentInstruction.getDestinationOperand().getOperandType() == Operand.OperandType.Immediate)
					newProgramCounter = currentInstruction.getDestinationOperand().getValue();
				else
					newProgramCounter = ParsedProgram.symtab.get(currentInstruction.getDestinationOperand().getLabelValue());
				Simulator.processor.getRegisterFile().setProgramCounter(newProgramCounter);
				break;
			}
			
			// Conditional branches compare two register values as signed ints. When the condition
			// holds, they resolve the target the same way jmp does; when it fails, they fall
			// through to counter + 1.
			case beq: {
				if (Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand1().getValue()) == Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand2().getValue())) {
					int newProgramCounter = -1;
					if (currentInstruction.getDestinationOperand().getOperandType() == Operand.OperandType.Immediate)
						newProgramCounter = currentInstruction.getDestinationOperand().getValue();
					else
						newProgramCounter = ParsedProgram.symtab.get(currentInstruction.getDestinationOperand().getLabelValue());
					Simulator.processor.getRegisterFile().setProgramCounter(newProgramCounter);
				}
				else
					Simulator.processor.getRegisterFile().setProgramCounter(Simulator.processor.getRegisterFile().getProgramCounter() + 1);
				break;
			}
			
			case bne: {
				if (Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand1().getValue()) != Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand2().getValue())) {
					int newProgramCounter = -1;
					if (currentInstruction.getDestinationOperand().getOperandType() == Operand.OperandType.Immediate)
						newProgramCounter = currentInstruction.getDestinationOperand().getValue();
					else
						newProgramCounter = ParsedProgram.symtab.get(currentInstruction.getDestinationOperand().getLabelValue());
					Simulator.processor.getRegisterFile().setProgramCounter(newProgramCounter);
				}
				else
					Simulator.processor.getRegisterFile().setProgramCounter(Simulator.processor.getRegisterFile().getProgramCounter() + 1);
				break;
			}
			
			// Signed comparison, so -1 < 0 takes the branch.
			case blt: {
				if (Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand1().getValue()) < Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand2().getValue())) {
					int newProgramCounter = -1;
					if (currentInstruction.getDestinationOperand().getOperandType() == Operand.OperandType.Immediate)
						newProgramCounter = currentInstruction.getDestinationOperand().getValue();
					else
						newProgramCounter = ParsedProgram.symtab.get(currentInstruction.getDestinationOperand().getLabelValue());
					Simulator.processor.getRegisterFile().setProgramCounter(newProgramCounter);
				}
				else
					Simulator.processor.getRegisterFile().setProgramCounter(Simulator.processor.getRegisterFile().getProgramCounter() + 1);
				break;
			}
			
			// Same as blt with the comparison reversed. For example, 5 > 3 takes the branch and 3
			// > 3 falls through.
			case bgt: {
				if (Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand1().getValue()) > Simulator.processor.getRegisterFile().getValue(currentInstruction.getSourceOperand2().getValue())) {
					int newProgramCounter = -1;
					if (currentInstruction.getDestinationOperand().getOperandType() == Operand.OperandType.Immediate)
						newProgramCounter = currentInstruction.getDestinationOperand().getValue();
					else
						newProgramCounter = ParsedProgram.symtab.get(currentInstruction.getDestinationOperand().getLabelValue());
					Simulator.processor.getRegisterFile().setProgramCounter(newProgramCounter);
				}
				else
					Simulator.processor.getRegisterFile().setProgramCounter(Simulator.processor.getRegisterFile().getProgramCounter() + 1);
				break;
			}
			
			// Stops the loop after this pass. The program counter is left pointing at the end
			// instruction.
			case end: {
				simulationDone = true;
				break;
			}
			
			// Operation types without a case here are passed to Misc.printErrorAndExit. The break
			// matters only if that call returns, in which case the loop fetches at the same,
			// unchanged counter again.
			default: {
				Misc.printErrorAndExit("unknown instruction!!");
				break;
			}
			}

		}
	}
}
