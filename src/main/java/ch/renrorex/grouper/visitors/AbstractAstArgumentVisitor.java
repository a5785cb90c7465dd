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
import ch.renrorex.grouper.interpreter.GrouperState;
import ch.renrorex.grouper.interpreter.GrouperValue;

/**
 * Visitor over the node logic AST that carries a state and computes a value, one visit per
 * concrete node class. Since the nodes' accept returns nothing, a visit also leaves its value in
 * the state (GrouperState.setResult).
 */
public abstract class AbstractAstArgumentVisitor {

	public abstract GrouperValue visit(BinaryOperation operation, GrouperState state);

	public abstract GrouperValue visit(BuiltInFunctionCall call, GrouperState state);

	public abstract GrouperValue visit(CodeConstant constant, GrouperState state);

	public abstract GrouperValue visit(ExpressionList list, GrouperState state);

	public abstract GrouperValue visit(InListFunctionCall call, GrouperState state);

	public abstract GrouperValue visit(InTableFunctionCall call, GrouperState state);

	public abstract GrouperValue visit(NumberConstant constant, GrouperState state);

	public abstract GrouperValue visit(StringConstant constant, GrouperState state);

	public abstract GrouperValue visit(TableConstant constant, GrouperState state);

	public abstract GrouperValue visit(Variable variable, GrouperState state);

	public abstract GrouperValue visit(Where where, GrouperState state);
}
