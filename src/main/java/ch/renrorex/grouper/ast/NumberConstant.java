/*
 * Holds a number literal of the node logic together with its source text; its type is always
 * NUMBER.
 */
package ch.renrorex.grouper.ast;

import ch.renrorex.grouper.interpreter.GrouperState;
import ch.renrorex.grouper.visitors.AbstractAstArgumentVisitor;
import ch.renrorex.grouper.visitors.AbstractAstVisitor;

/**
 * A number literal.
 */
public class NumberConstant extends Expression {

	/** Value of the literal */
	private final Number value;

	public NumberConstant(String text, Number value) {
		super(text, ExpressionType.NUMBER);
		this.value = value;
	}

	@Override
	public void accept(AbstractAstVisitor visitor) {
		// This calls the visitor's NumberConstant overload, so a visitor handles the literal
		// without a type check.
		visitor.visit(this);
	}

	@Override
	public void accept(AbstractAstArgumentVisitor visitor, GrouperState state) {
		visitor.visit(this, state);
	}

	public Number getValue() {
		return value;
	}
}
