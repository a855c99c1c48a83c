/*
 * Pairs one register file with one main memory, both created new for each processor.
 */
package processor;

public class Processor {

	RegisterFile registerFile = new RegisterFile();
	MainMemory mainMemory = new MainMemory();

	public RegisterFile getRegisterFile() {
		return registerFile;
	}

	public MainMemory getMainMemory() {
		return mainMemory;
	}
}
