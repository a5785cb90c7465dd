/*
 * Walks a node logic AST bottom-up, giving each Variable a type from the variable definitions or
 * from sub-attributes, then checking each operator, call, in list, in table and where against its
 * operands' types. Each problem becomes a MedcodeLogicError in one list, in visit order. Tables
 * and variable definitions must be set before accept is called on the root, since visits read
 * them, and the error list is never cleared, so a second run on the same instance adds to it.
 * Inside a where, whereVariable lets bare names resolve as sub-attributes of the listed variable;
 * it is restored after the condition.
 */
package ch.renrorex.grouper.visitors;

import ch.renrorex.grouper.ast.BinaryOperation;
import ch.renrorex.grouper.ast.BuiltInFunctionCall;
import ch.renrorex.grouper.ast.CodeConstant;
import ch.renrorex.grouper.ast.CodesFunction;
import ch.renrorex.grouper.ast.Expression;
import ch.renrorex.grouper.ast.Expression.ExpressionType;
import ch.renrorex.grouper.ast.ExpressionList;
import ch.renrorex.grouper.ast.InListFunctionCall;
import ch.renrorex.grouper.ast.InTableFunctionCall;
import ch.renrorex.grouper.ast.NumberConstant;
import ch.renrorex.grouper.ast.StringConstant;
import ch.renrorex.grouper.ast.TableConstant;
import ch.renrorex.grouper.ast.Variable;
import ch.renrorex.grouper.ast.Where;
import ch.renrorex.grouper.interpreter.Table;
import ch.renrorex.grouper.visitors.MedcodeLogicError.MCLError;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Checks an AST against the defined tables and variables and sets the type of each node on the
 * way. Operands of type VOID (an unknown variable, already reported) are not reported again.
 */
public class StaticCodeAnalysis extends AbstractAstVisitor {

	/** Types a condition (and, or, not, where) accepts */
	private static final Set<ExpressionType> CONDITION = EnumSet.of(ExpressionType.BOOLEAN, ExpressionType.LIST);
	/** Types the left side of in list, in table and where accepts */
	private static final Set<ExpressionType> ELEMENTS = EnumSet.of(ExpressionType.LIST, ExpressionType.CODE, ExpressionType.STRING);
	/** Types compared by text */
	private static final Set<ExpressionType> TEXT = EnumSet.of(ExpressionType.CODE, ExpressionType.STRING);

	/**
	 * Starts empty, so every table reference is reported until setTables is called; the setter
	 * stores the caller's map itself.
	 */
	private Map<String, Table> tables = new HashMap<>();
	private Map<String, ExpressionType> variableDefinitions = new HashMap<>();
	private final List<MedcodeLogicError> errors = new ArrayList<>();
	/** Variable whose sub-attributes the bare names inside the current where condition refer to */
	private String whereVariable;

	public void setTables(Map<String, Table> tables) {
		this.tables = tables;
	}

	public void setVariableDefinitions(Map<String, ExpressionType> variableDefinitions) {
		this.variableDefinitions = variableDefinitions;
	}

	public List<MedcodeLogicError> getErrors() {
		return errors;
	}

	@Override
	public void visit(BinaryOperation operation) {
		// Children are visited first so their types are known before the check below.
		operation.getLeft().accept(this);
		operation.getRight().accept(this);
		ExpressionType left = operation.getLeft().getType();
		ExpressionType right = operation.getRight().getType();
		// A VOID side is a name already reported in the child visit, so no second mismatch is
		// added for it.
		if (left == ExpressionType.VOID || right == ExpressionType.VOID) return;
		BinaryOperation.Operator operator = operation.getOperator();
		boolean fits;
		// Logical operators take BOOLEAN or LIST on both sides, so a list variable can stand as a
		// condition.
		if (operator.isLogical()) {
			fits = CONDITION.contains(left) && CONDITION.contains(right);
		} else if (operator.resultType == ExpressionType.NUMBER) {
			fits = left == ExpressionType.NUMBER && right == ExpressionType.NUMBER;
		} else if (operator.isOrdering()) {
			fits = left == right && (left == ExpressionType.NUMBER || left == ExpressionType.DATE);
		} else {
			fits = (left == right && (left == ExpressionType.NUMBER || left == ExpressionType.DATE))
					|| (TEXT.contains(left) && TEXT.contains(right));
		}
		if (!fits) {
			error(MCLError.TYPE_MISMATCH, "Operator '" + operator.symbol + "' does not fit " + left + " and " + right + ": " + operation.getText());
		}
	}

	@Override
	public void visit(BuiltInFunctionCall call) {
		List<Expression> parameters = call.getParameters();
		// Parameters are typed first; a wrong count then stops the per-position checks, since the
		// positions would not line up.
		for (Expression parameter : parameters) parameter.accept(this);
		List<Variable> definitions = BuiltInFunctionCall.parameterDefinitions(call.getName());
		if (definitions.size() != parameters.size()) {
			error(MCLError.WRONG_PARAMETERS, call.getName() + " takes " + definitions.size() + " parameter(s): " + call.getText());
			return;
		}
		for (int i = 0; i < definitions.size(); i++) {
			ExpressionType expected = definitions.get(i).getType();
			ExpressionType actual = parameters.get(i).getType();
			// VOID passes as already reported, and LIST is accepted where BOOLEAN is expected, as
			// in conditions.
			boolean fits = actual == expected || actual == ExpressionType.VOID
					|| (expected == ExpressionType.BOOLEAN && actual == ExpressionType.LIST);
			if (!fits) {
				error(MCLError.WRONG_PARAMETERS, call.getName() + " expects " + expected + ", not " + actual + ": " + call.getText());
			}
		}
	}

	@Override
	public void visit(CodeConstant constant) {
	}

	@Override
	public void visit(ExpressionList list) {
		for (Expression expression : list.getExpressions()) expression.accept(this);
	}

	@Override
	public void visit(InListFunctionCall call) {
		checkElements(call);
	}

	@Override
	public void visit(InTableFunctionCall call) {
		checkElements(call);
		// Each table name is checked against the tables map, after the left side.
		for (TableConstant table : call.getTables()) table.accept(this);
	}

	@Override
	public void visit(NumberConstant constant) {
	}

	@Override
	public void visit(StringConstant constant) {
	}

	@Override
	public void visit(TableConstant constant) {
		if (!tables.containsKey(constant.getConstant())) {
			error(MCLError.UNKNOWN_TABLE, "Unknown table: " + constant.getConstant());
		}
	}

	@Override
	public void visit(Variable variable) {
		String name = variable.getName();
		String attribute = Expression.attributeOf(variable);
		// Inside a where, the listed variable's sub-attributes win over top-level variables for
		// bare names: a bare name found there takes that attribute's type even if a defined
		// variable has the same name.
		Map<String, Variable> elementAttributes = whereVariable == null ? null : Variable.subAttributes(whereVariable);
		if (attribute == null && elementAttributes != null && elementAttributes.containsKey(name)) {
			variable.setType(elementAttributes.get(name).getType());
			return;
		}
		ExpressionType type = variableDefinitions.get(name);
		if (type == null) {
			// A bare unknown name inside a where that Variable.isSubAttribute accepts is reported
			// as a missing sub-attribute of the where variable rather than as an unknown variable.
			if (attribute == null && whereVariable != null && Variable.isSubAttribute(name)) {
				error(MCLError.UNKNOWN_SUB_ATTRIBUTE, whereVariable + " has no sub-attribute " + name);
			} else {
				error(MCLError.UNKNOWN_VARIABLE, "Unknown variable: " + name);
			}
			return;
		}
		if (attribute == null) {
			variable.setType(type);
			return;
		}
		Map<String, Variable> attributes = Variable.subAttributes(name);
		if (attributes == null || !attributes.containsKey(attribute)) {
			error(MCLError.UNKNOWN_SUB_ATTRIBUTE, name + " has no sub-attribute " + attribute + ": " + variable.getText());
			return;
		}
		// A sub-attribute of a LIST variable stays LIST; only on other variables does it take the
		// attribute's own type.
		variable.setType(type == ExpressionType.LIST ? ExpressionType.LIST : attributes.get(attribute).getType());
	}

	@Override
	public void visit(Where where) {
		where.getLeft().accept(this);
		// The left side was visited in the outer scope, before whereVariable is switched, so a
		// bare name there resolves against the enclosing where.
		checkLeft(where.getLeft(), where);
		// Saving and restoring the outer value lets nested wheres resolve bare names against the
		// innermost list while the outer scope is intact afterwards.
		String outer = whereVariable;
		whereVariable = Expression.listVariable(where.getLeft());
		where.getCondition().accept(this);
		whereVariable = outer;
		ExpressionType condition = where.getCondition().getType();
		if (condition != ExpressionType.VOID && !CONDITION.contains(condition)) {
			error(MCLError.TYPE_MISMATCH, "where needs a BOOLEAN or LIST condition, not " + condition + ": " + where.getText());
		}
	}

	/** Visits and checks the left side of in list / in table */
	private void checkElements(CodesFunction call) {
		call.getLeft().accept(this);
		checkLeft(call.getLeft(), call);
	}

	private void checkLeft(Expression left, Expression operation) {
		// VOID is skipped since it was reported when the left side was visited.
		if (left.getType() != ExpressionType.VOID && !ELEMENTS.contains(left.getType())) {
			error(MCLError.TYPE_MISMATCH, "Needs a LIST, CODE or STRING on the left, not " + left.getType() + ": " + operation.getText());
		}
	}

	/**
	 * Every finding goes through here and is appended in the order the visits meet it.
	 */
	private void error(MCLError type, String message) {
		errors.add(new MedcodeLogicError(type, message));
	}
}
