package ch.renrorex.grouper.ast;

import ch.renrorex.grouper.interpreter.GrouperState;
import ch.renrorex.grouper.visitors.AbstractAstArgumentVisitor;
import ch.renrorex.grouper.visitors.AbstractAstVisitor;

import java.io.Serializable;

/**
 * Base of all nodes of the node logic AST: the source text of the node and its type. The static
 * analysis sets the type of nodes whose type depends on their context (variables).
 */
public abstract class Expression implements Serializable {

	/** The types of medcodelogic values */
	public enum ExpressionType {
		BOOLEAN, NUMBER, STRING, CODE, DATE, LIST, VOID
	}

	/** Original string representation of the expression */
	private final String text;
	/** Type of the expression */
	private ExpressionType type;

	/**
	 * @param text The original string representation of the expression
	 * @param type The type of the expression
	 */
	public Expression(String text, ExpressionType type) {
		this.text = text;
		this.type = type;
	}

	public String getText() {
		return text;
	}

	public ExpressionType getType() {
		return type;
	}

	public void setType(ExpressionType type) {
		this.type = type;
	}

	public abstract void accept(AbstractAstVisitor visitor);

	public abstract void accept(AbstractAstArgumentVisitor visitor, GrouperState state);

	/**
	 * Returns the attribute of a dotted variable ("tarpos.amount" gives "amount"), or null for a
	 * bare variable.
	 */
	public static String attributeOf(Variable variable) {
		String text = variable.getText();
		return text.length() > variable.getName().length() ? text.substring(variable.getName().length() + 1) : null;
	}

	/**
	 * Returns the name of the variable whose elements an expression ranges over: the bare variable
	 * itself, or the one on the left of an "in list", "in table" or "where". Null for any other
	 * expression.
	 */
	public static String listVariable(Expression expression) {
		if (expression instanceof Variable) {
			Variable variable = (Variable) expression;
			return attributeOf(variable) == null ? variable.getName() : null;
		} else if (expression instanceof CodesFunction) {
			return listVariable(((CodesFunction) expression).getLeft());
		} else if (expression instanceof Where) {
			return listVariable(((Where) expression).getLeft());
		}
		return null;
	}
}
