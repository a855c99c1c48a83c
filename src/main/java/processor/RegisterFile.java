/*
 * Thirty-two int registers and a program counter, all zero at start; register numbers index the
 * array directly.
 */
package processor;

public class RegisterFile {

	int[] registerFile = new int[32];
	int programCounter;

	public int getValue(int registerNumber) {
		return registerFile[registerNumber];
	}

	public void setValue(int registerNumber, int value) {
		registerFile[registerNumber] = value;
	}

	public int getProgramCounter() {
		return programCounter;
	}

	public void setProgramCounter(int programCounter) {
		this.programCounter = programCounter;
	}
}
