package ch.renrorex.grouper.ast;

import ch.renrorex.grouper.interpreter.GrouperState;
import ch.renrorex.grouper.visitors.AbstractAstArgumentVisitor;
import ch.renrorex.grouper.visitors.AbstractAstVisitor;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Holds a list of expressions (function parameters, code or table lists). Being an expression
 * itself, such lists nest.
 */
public class ExpressionList extends Expression {

	/** The expressions of the list, in source order */
	private final List<Expression> expressions;

	public ExpressionList(List<? extends Expression> expressions) {
		super(expressions.stream().map(Expression::getText).collect(Collectors.joining(", ")), ExpressionType.LIST);
		this.expressions = ImmutableList.copyOf(expressions);
	}

	@Override
	public void accept(AbstractAstVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public void accept(AbstractAstArgumentVisitor visitor, GrouperState state) {
		visitor.visit(this, state);
	}

	/**
	 * @return the expressions of this list
	 */
	public List<Expression> getExpressions() {
		return expressions;
	}
}
