/*
 * Loads an assembly file into static state in two passes. The data pass writes each .data word to
 * main memory from address 0 and records its labels. The code pass, given where code begins,
 * parses .text lines into instructions and adds its labels to the same symbol table. The data pass
 * must come first, because only it clears the symbol table. getInstructionAt then maps program
 * counters onto the code list.
 */
package generic;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import processor.Processor;

public class ParsedProgram {

	static ArrayList<Integer> data = new ArrayList<Integer>();
	static ArrayList<Instruction> code = new ArrayList<Instruction>();
	static LinkedHashMap<String, Integer> symtab = new LinkedHashMap<String, Integer>();
	static int firstCodeAddress;
	static int mainFunctionAddress;

	public static int parseDataSection(String assemblyProgramFile, Processor processor) {
		data.clear();
		symtab.clear();
		for (String line : readSection(assemblyProgramFile, ".data")) {
			if (line.endsWith(":")) {
				// A label takes the address of the next word: before 7, -8 it gets 0, and a label
				// after those two words gets 2.
				symtab.put(line.substring(0, line.length() - 1), data.size());
			} else {
				int word = Integer.parseInt(line);
				processor.getMainMemory().setWord(data.size(), word);
				data.add(word);
			}
		}
		return data.size();
	}

	public static void parseCodeSection(String assemblyProgramFile, int firstCodeAddress) {
		ParsedProgram.firstCodeAddress = firstCodeAddress;
		code.clear();
		for (String line : readSection(assemblyProgramFile, ".text")) {
			if (line.endsWith(":"))
				symtab.put(line.substring(0, line.length() - 1), firstCodeAddress + code.size());
			else
				code.add(parseInstruction(line));
		}
		// Execution starts at main, or at the first instruction if no main label exists.
		mainFunctionAddress = symtab.getOrDefault("main", firstCodeAddress);
	}

	// the trimmed, non-blank lines that stand under the section header sectionName
	static ArrayList<String> readSection(String assemblyProgramFile, String sectionName) {
		ArrayList<String> lines = new ArrayList<String>();
		String currentSection = "";
		try {
			for (String line : Files.readAllLines(Paths.get(assemblyProgramFile))) {
				line = line.trim();
				// Headers may recur, and lines before the first header belong to no section and
				// are dropped.
				if (line.equals(".data") || line.equals(".text"))
					currentSection = line;
				else if (!line.isEmpty() && currentSection.equals(sectionName))
					lines.add(line);
			}
		} catch (IOException e) {
			Misc.printErrorAndExit("cannot read " + assemblyProgramFile + ": " + e);
		}
		return lines;
	}

	static Instruction parseInstruction(String line) {
		String[] words = line.split("[\\s,]+");
		Instruction.OperationType operationType = null;
		try {
			operationType = Instruction.OperationType.valueOf(words[0]);
		} catch (IllegalArgumentException e) {
			Misc.printErrorAndExit("unknown instruction: " + words[0]);
		}
		// the last operand is the destination, the ones before it are the sources in order
		Operand[] operands = new Operand[3];
		// So addi %x0, 1, %x1 fills slots 0, 1 and 2, while jmp's lone target lands in the
		// destination slot.
		for (int i = 1; i < words.length; i++)
			operands[i == words.length - 1 ? 2 : i - 1] = parseOperand(words[i]);
		return new Instruction(operationType, operands[0], operands[1], operands[2]);
	}

	static Operand parseOperand(String word) {
		if (word.startsWith("%x"))
			return new Operand(Operand.OperandType.Register, Integer.parseInt(word.substring(2)), null);
		if (word.matches("-?\\d+"))
			return new Operand(Operand.OperandType.Immediate, Integer.parseInt(word), null);
		// Anything else is a label; a leading $ is stripped, so $b and b name the same symbol.
		return new Operand(Operand.OperandType.Label, 0, word.startsWith("$") ? word.substring(1) : word);
	}

	public static Instruction getInstructionAt(int programCounter) {
		// With three data words code starts at 3, so address 4 is list index 1.
		return code.get(programCounter - firstCodeAddress);
	}

	public static void printState() {
		System.out.println("Data:");
		for (int address = 0; address < data.size(); address++)
			System.out.println(address + " : " + data.get(address));
		System.out.println("Symbol Table:");
		for (String label : symtab.keySet())
			System.out.println(label + " : " + symtab.get(label));
		System.out.println("Code:");
		for (int index = 0; index < code.size(); index++)
			System.out.println((firstCodeAddress + index) + " : " + code.get(index));
	}
}
