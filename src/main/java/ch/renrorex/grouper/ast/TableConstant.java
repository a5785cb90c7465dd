package ch.renrorex.grouper.ast;

import ch.renrorex.grouper.interpreter.GrouperState;
import ch.renrorex.grouper.visitors.AbstractAstArgumentVisitor;
import ch.renrorex.grouper.visitors.AbstractAstVisitor;

/**
 * The name of a PCS table in an "in table" table list.
 */
public class TableConstant extends Expression {

	public TableConstant(String text) {
		super(text, ExpressionType.LIST);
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
	 * @return the name of the table
	 */
	public String getConstant() {
		return getText();
	}
}
