/*
 * Declares one visit per concrete node class of the node logic AST, with no state argument and no
 * return value, so an implementation keeps what it finds in its own fields or on the nodes, as
 * StaticCodeAnalysis does.
 */
package ch.renrorex.grouper.visitors;

import ch.renrorex.grouper.ast.BinaryOperation;
import ch.renrorex.grouper.ast.BuiltInFunctionCall;
import ch.renrorex.grouper.ast.CodeConstant;
import ch.renrorex.grouper.ast.ExpressionList;
import ch.renrorex.grouper.ast.InListFunctionCall;
import ch.renrorex.grouper.ast.InTableFunctionCall;
import ch.renrorex.grouper.ast.NumberConstant;
import ch.renrorex.grouper.ast.StringConstant;
import ch.renrorex.grouper.ast.TableConstant;
import ch.renrorex.grouper.ast.Variable;
import ch.renrorex.grouper.ast.Where;

/**
 * Visitor over the node logic AST, one visit per concrete node class.
 */
public abstract class AbstractAstVisitor {

	/**
	 * Nothing here walks the tree: a visit of a node with children decides itself whether to visit
	 * them and in which order.
	 */
	public abstract void visit(BinaryOperation operation);

	public abstract void visit(BuiltInFunctionCall call);

	public abstract void visit(CodeConstant constant);

	public abstract void visit(ExpressionList list);

	public abstract void visit(InListFunctionCall call);

	public abstract void visit(InTableFunctionCall call);

	public abstract void visit(NumberConstant constant);

	public abstract void visit(StringConstant constant);

	public abstract void visit(TableConstant constant);

	public abstract void visit(Variable variable);

	public abstract void visit(Where where);
}
