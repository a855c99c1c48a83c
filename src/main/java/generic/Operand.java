/*
 * One operand: a register number, an immediate integer or a label name, printed back as %xN, the
 * plain number or $name.
 */
package generic;

public class Operand {

	public enum OperandType {
		Register, Immediate, Label
	}

	OperandType operandType;
	/**
	 * Register number or immediate value; stays 0 for a label.
	 */
	int value;
	String labelValue;

	public Operand(OperandType operandType, int value, String labelValue) {
		this.operandType = operandType;
		this.value = value;
		this.labelValue = labelValue;
	}

	public OperandType getOperandType() {
		return operandType;
	}

	public int getValue() {
		return value;
	}

	public String getLabelValue() {
		return labelValue;
	}

	public String toString() {
		if (operandType == OperandType.Register)
			return "%x" + value;
		if (operandType == OperandType.Immediate)
			return String.valueOf(value);
		return "$" + labelValue;
	}
}
