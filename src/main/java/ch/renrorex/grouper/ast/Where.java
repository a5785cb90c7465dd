package ch.renrorex.grouper.ast;

import ch.renrorex.grouper.interpreter.GrouperState;
import ch.renrorex.grouper.visitors.AbstractAstArgumentVisitor;
import ch.renrorex.grouper.visitors.AbstractAstVisitor;

/**
 * Represents "left where (condition)": the elements of left for which the condition holds. Inside
 * the condition, the sub-attributes of left's variable refer to the element.
 */
public class Where extends Expression {

	/** The expression whose elements are filtered */
	private final Expression left;
	/** The condition evaluated per element */
	private final Expression condition;

	public Where(String text, Expression left, Expression condition) {
		super(text, ExpressionType.LIST);
		this.left = left;
		this.condition = condition;
	}

	@Override
	public void accept(AbstractAstVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public void accept(AbstractAstArgumentVisitor visitor, GrouperState state) {
		visitor.visit(this, state);
	}

	public Expression getLeft() {
		return left;
	}

	public Expression getCondition() {
		return condition;
	}
}
