/*
 * 65536 int words, all zero at start, indexed directly by address.
 */
package processor;

public class MainMemory {

	int[] memory = new int[65536];

	public int getWord(int address) {
		return memory[address];
	}

	public void setWord(int address, int value) {
		memory[address] = value;
	}
}
