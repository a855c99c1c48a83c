/*
 * Checks for exactly one program path, loads and runs it on a fresh processor, then prints all 32
 * registers and each memory word below the first code address, which is the data section.
 */
package generic;

import processor.Processor;

public class Main {

	public static void main(String[] args) {
		if (args.length != 1)
			Misc.printErrorAndExit("usage: java -jar target/simulator.jar <assembly program file>");
		Processor processor = new Processor();
		Simulator.setupSimulation(args[0], processor);
		Simulator.simulate();

		System.out.println("Register File:");
		for (int registerNumber = 0; registerNumber < 32; registerNumber++)
			System.out.println("x" + registerNumber + " = " + processor.getRegisterFile().getValue(registerNumber));
		System.out.println("Main Memory:");
		for (int address = 0; address < ParsedProgram.firstCodeAddress; address++)
			System.out.println(address + " : " + processor.getMainMemory().getWord(address));
	}
}
