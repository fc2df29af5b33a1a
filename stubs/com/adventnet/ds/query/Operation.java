// Stand-in for the service-desk platform's Operation (arithmetic between two columns or values).
package com.adventnet.ds.query;

public class Operation extends Column {
    public enum operationType {
        ADD("+"), SUBTRACT("-"), MULTIPLY("*"), DIVIDE("/"), MODULO("%");

        private final String sign;

        operationType(String sign) {
            this.sign = sign;
        }

        public String getSign() {
            return sign;
        }
    }

    private final operationType type;
    private final Object left;
    private final Object right;

    public Operation(operationType type, Object left, Object right) {
        super(null, null);
        this.type = type;
        this.left = left;
        this.right = right;
    }

    public operationType getOperationType() {
        return type;
    }

    public Object getLeftOperand() {
        return left;
    }

    public Object getRightOperand() {
        return right;
    }
}
