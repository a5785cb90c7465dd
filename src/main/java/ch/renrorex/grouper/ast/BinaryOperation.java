package ch.renrorex.grouper.ast;

import ch.renrorex.grouper.interpreter.GrouperState;
import ch.renrorex.grouper.visitors.AbstractAstArgumentVisitor;
import ch.renrorex.grouper.visitors.AbstractAstVisitor;

/**
 * A binary operation: and, or, a comparison or an arithmetic operation.
 */
public class BinaryOperation extends Expression {

	/** The operators, with their source symbol and the type of their result */
	public enum Operator {
		AND("and", ExpressionType.BOOLEAN),
		OR("or", ExpressionType.BOOLEAN),
		EQ("=", ExpressionType.BOOLEAN),
		NE("!=", ExpressionType.BOOLEAN),
		LT("<", ExpressionType.BOOLEAN),
		LE("<=", ExpressionType.BOOLEAN),
		GT(">", ExpressionType.BOOLEAN),
		GE(">=", ExpressionType.BOOLEAN),
		PLUS("+", ExpressionType.NUMBER),
		MINUS("-", ExpressionType.NUMBER),
		TIMES("*", ExpressionType.NUMBER),
		DIVIDE("/", ExpressionType.NUMBER);

		public final String symbol;
		public final ExpressionType resultType;

		Operator(String symbol, ExpressionType resultType) {
			this.symbol = symbol;
			this.resultType = resultType;
		}

		/** Returns the operator written as symbol (keywords in lower case) */
		public static Operator fromSymbol(String symbol) {
			for (Operator operator : values()) {
				if (operator.symbol.equals(symbol)) return operator;
			}
			throw new IllegalArgumentException("Unknown operator: " + symbol);
		}

		/** True for and, or */
		public boolean isLogical() {
			return this == AND || this == OR;
		}

		/** True for the ordering comparisons &lt; &lt;= &gt; &gt;= */
		public boolean isOrdering() {
			return this == LT || this == LE || this == GT || this == GE;
		}
	}

	private final Operator operator;
	private final Expression left;
	private final Expression right;

	public BinaryOperation(String text, Operator operator, Expression left, Expression right) {
		super(text, operator.resultType);
		this.operator = operator;
		this.left = left;
		this.right = right;
	}

	@Override
	public void accept(AbstractAstVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public void accept(AbstractAstArgumentVisitor visitor, GrouperState state) {
		visitor.visit(this, state);
	}

	public Operator getOperator() {
		return operator;
	}

	public Expression getLeft() {
		return left;
	}

	public Expression getRight() {
		return right;
	}
}
