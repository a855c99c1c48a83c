/*
 * Holds one parsed assembly instruction, a mnemonic with up to two source operands and a
 * destination, any of which may be null, and prints it back in assembler form.
 */
package generic;

public class Instruction {

	public enum OperationType {
		add, addi, sub, subi, mul, muli, div, divi, and, andi, or, ori, xor, xori,
		slt, slti, sll, slli, srl, srli, sra, srai, load, store, jmp, beq, bne, blt, bgt, end
	}

	OperationType operationType;
	Operand sourceOperand1;
	Operand sourceOperand2;
	Operand destinationOperand;

	public Instruction(OperationType operationType, Operand sourceOperand1,
			Operand sourceOperand2, Operand destinationOperand) {
		this.operationType = operationType;
		this.sourceOperand1 = sourceOperand1;
		this.sourceOperand2 = sourceOperand2;
		this.destinationOperand = destinationOperand;
	}

	public OperationType getOperationType() {
		return operationType;
	}

	public Operand getSourceOperand1() {
		return sourceOperand1;
	}

	public Operand getSourceOperand2() {
		return sourceOperand2;
	}

	public Operand getDestinationOperand() {
		return destinationOperand;
	}

	public String toString() {
		String text = operationType.name();
		String separator = " ";
		// Null operands are skipped, so end prints bare and load %x0, $n, %x4 keeps its order; a
		// space follows the mnemonic and commas separate the rest.
		for (Operand operand : new Operand[] { sourceOperand1, sourceOperand2, destinationOperand }) {
			if (operand != null) {
				text += separator + operand;
				separator = ", ";
			}
		}
		return text;
	}
}
