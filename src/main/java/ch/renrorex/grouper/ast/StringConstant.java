package ch.renrorex.grouper.ast;

import ch.renrorex.grouper.interpreter.GrouperState;
import ch.renrorex.grouper.visitors.AbstractAstArgumentVisitor;
import ch.renrorex.grouper.visitors.AbstractAstVisitor;

/**
 * A string literal; the value has its quotes and escapes removed.
 */
public class StringConstant extends Expression {

	/** Value of the literal */
	private final String value;

	public StringConstant(String text, String value) {
		super(text, ExpressionType.STRING);
		this.value = value;
	}

	@Override
	public void accept(AbstractAstVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public void accept(AbstractAstArgumentVisitor visitor, GrouperState state) {
		visitor.visit(this, state);
	}

	public String getValue() {
		return value;
	}
}
