package ch.renrorex.grouper.parser;

import ch.renrorex.grouper.ast.BinaryOperation;
import ch.renrorex.grouper.ast.BuiltInFunctionCall;
import ch.renrorex.grouper.ast.CodeConstant;
import ch.renrorex.grouper.ast.Expression;
import ch.renrorex.grouper.ast.ExpressionList;
import ch.renrorex.grouper.ast.InListFunctionCall;
import ch.renrorex.grouper.ast.InTableFunctionCall;
import ch.renrorex.grouper.ast.NumberConstant;
import ch.renrorex.grouper.ast.StringConstant;
import ch.renrorex.grouper.ast.TableConstant;
import ch.renrorex.grouper.ast.Variable;
import ch.renrorex.grouper.ast.Where;

import java.util.List;

/**
 * Builds the AST nodes for the parser (Medcodelogic). There is one method per construct, named
 * after its Label; text is always the construct's source text.
 */
public class MedcodelogicActions {

	/** Label.or: left or right */
	public Expression or(String text, Expression left, Expression right) {
		return new BinaryOperation(text, BinaryOperation.Operator.OR, left, right);
	}

	/** Label.and: left and right */
	public Expression and(String text, Expression left, Expression right) {
		return new BinaryOperation(text, BinaryOperation.Operator.AND, left, right);
	}

	/** Label.comparison: left operator right, operator one of = != &lt; &lt;= &gt; &gt;= */
	public Expression comparison(String text, Expression left, String operator, Expression right) {
		return new BinaryOperation(text, BinaryOperation.Operator.fromSymbol(operator), left, right);
	}

	/** Label.sum: left + right, left - right */
	public Expression sum(String text, Expression left, String operator, Expression right) {
		return new BinaryOperation(text, BinaryOperation.Operator.fromSymbol(operator), left, right);
	}

	/** Label.product: left * right, left / right */
	public Expression product(String text, Expression left, String operator, Expression right) {
		return new BinaryOperation(text, BinaryOperation.Operator.fromSymbol(operator), left, right);
	}

	/** Label.in_list: left [not] in list (codes) */
	public Expression inList(String text, Expression left, List<CodeConstant> codes, boolean isNot) {
		return new InListFunctionCall(text, left, codes, isNot);
	}

	/** Label.in_table: left [not] in table (tables) */
	public Expression inTable(String text, Expression left, List<TableConstant> tables, boolean isNot) {
		return new InTableFunctionCall(text, left, tables, isNot);
	}

	/** Label.where: left where (condition) */
	public Expression where(String text, Expression left, Expression condition) {
		return new Where(text, left, condition);
	}

	/** Label.function_call: a builtin; name in lower case */
	public Expression functionCall(String text, String name, List<Expression> parameters) {
		return new BuiltInFunctionCall(text, name, new ExpressionList(parameters));
	}

	/** Label.number */
	public Expression number(String text) {
		return new NumberConstant(text, Double.valueOf(text));
	}

	/** Label.string: value without quotes and escapes */
	public Expression string(String text, String value) {
		return new StringConstant(text, value);
	}

	/** Label.variable: name or name.attribute (attribute null) */
	public Expression variable(String name, String attribute) {
		return new Variable(attribute == null ? name : name + "." + attribute, name);
	}

	/** Label.code: a code of a code list, value without quotes */
	public CodeConstant code(String text, String code) {
		return new CodeConstant(text, code);
	}

	/** Label.table: a table name of a table list */
	public TableConstant table(String name) {
		return new TableConstant(name);
	}
}
