package ch.renrorex.grouper.ast;

/**
 * Base of the functions that select the elements of a left expression by their codes ("in list",
 * "in table"), possibly negated.
 */
public abstract class CodesFunction extends FunctionCall {

	/** The expression whose elements are tested */
	protected Expression left;
	/** True for the negated form ("not in ...") */
	protected boolean isNot;

	public CodesFunction(String text, String name, ExpressionList params, ExpressionType type) {
		super(text, name, params, type);
	}

	/**
	 * @return the expression whose elements are tested
	 */
	public Expression getLeft() {
		return left;
	}

	/**
	 * @return true for the negated form ("not in ...")
	 */
	public boolean isNot() {
		return isNot;
	}
}
