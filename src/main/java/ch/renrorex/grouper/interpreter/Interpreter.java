/*
 * Evaluates a parsed node logic tree against one patient case at a time by visiting each node;
 * every visit stores its value with setResult in the GrouperState of that evaluation, and evaluate
 * reads it back from there. evaluateToBoolean starts from the root with a fresh state and reduces
 * the final value to its truth. Variables come from the case, either by a fixed name or by the
 * type that setVariableDefinitions registered for the name, and in table looks codes up in the map
 * given to setTables. Where conditions run in an element state that shares the case and the used
 * flags with the outer state.
 */
package ch.renrorex.grouper.interpreter;

import ch.renrorex.Code;
import ch.renrorex.Diagnosis;
import ch.renrorex.PatientCase;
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
import ch.renrorex.grouper.visitors.AbstractAstArgumentVisitor;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Evaluates the AST of a node logic for patient cases. All per-case data lives in the
 * GrouperState, so one interpreter serves every case, also across threads.
 */
public class Interpreter extends AbstractAstArgumentVisitor implements Serializable {

	/**
	 * Shared value with every field null, so isMissing is true and isTrue is false.
	 */
	private static final GrouperValue MISSING = new GrouperValue((String) null);

	private final Expression ast;
	private Map<String, Table> tables = new HashMap<>();
	/**
	 * Starts empty, so until setVariableDefinitions is called every name outside read's fixed set
	 * reads as missing.
	 */
	private Map<String, ExpressionType> variableDefinitions = new HashMap<>();

	public Interpreter(Expression ast) {
		this.ast = ast;
	}

	public void setTables(Map<String, Table> tables) {
		this.tables = tables;
	}

	public void setVariableDefinitions(Map<String, ExpressionType> variableDefinitions) {
		this.variableDefinitions = variableDefinitions;
	}

	/**
	 * Evaluates the logic for a case.
	 *
	 * @param explain if true, the used flags (per variable, the codes selected by in list / in
	 *                table) are set on the case
	 * @return the truth of the logic
	 */
	public boolean evaluateToBoolean(PatientCase pc, boolean explain) {
		// A fresh state per call keeps used flags from one case out of the next.
		GrouperState state = new GrouperState(pc);
		boolean result = evaluate(ast, state).isTrue();
		if (explain) {
			// Replaces the case's flags with the whole map of this run; the used attribute of
			// later evaluations reads exactly these.
			pc.setUsedFlags(state.getUsedFlags());
		}
		return result;
	}

	@Override
	public String toString() {
		return ast.getText();
	}

	/**
	 * The value returned by a visit is ignored; only what the visit passed to setResult comes back
	 * here, so every visit must set it.
	 */
	private GrouperValue evaluate(Expression expression, GrouperState state) {
		expression.accept(this, state);
		return state.getResult();
	}

	@Override
	public GrouperValue visit(BinaryOperation operation, GrouperState state) {
		BinaryOperation.Operator operator = operation.getOperator();
		GrouperValue left = evaluate(operation.getLeft(), state);
		// Short-circuit: the right side is not evaluated, so its in list or in table selections
		// add no used flags.
		if (operator == BinaryOperation.Operator.AND && !left.isTrue()) return state.setResult(new GrouperValue(false));
		if (operator == BinaryOperation.Operator.OR && left.isTrue()) return state.setResult(new GrouperValue(true));
		GrouperValue right = evaluate(operation.getRight(), state);
		// After the left side passed the short-circuit tests, the right side alone decides, e.g.
		// false or [X] gives true because the list is non-empty.
		if (operator.isLogical()) return state.setResult(new GrouperValue(right.isTrue()));
		if (operator.resultType == ExpressionType.NUMBER) {
			// Arithmetic needs two numbers; a string, date or missing side makes the result
			// missing.
			if (left.numValue == null || right.numValue == null) return state.setResult(MISSING);
			double a = left.numValue.doubleValue();
			double b = right.numValue.doubleValue();
			switch (operator) {
				case PLUS: return state.setResult(new GrouperValue(a + b));
				case MINUS: return state.setResult(new GrouperValue(a - b));
				case TIMES: return state.setResult(new GrouperValue(a * b));
				// Every other numeric operator divides; as doubles, 1/0 gives Infinity and 0/0
				// gives NaN, which compare then treats as missing.
				default: return state.setResult(new GrouperValue(a / b));
			}
		}
		return state.setResult(new GrouperValue(compare(operator, left, right)));
	}

	/**
	 * Numbers by value, dates by date, strings and codes by text (= and != only). False when a
	 * side is missing (a NaN number counts as missing) or the sides do not compare.
	 */
	private static boolean compare(BinaryOperation.Operator operator, GrouperValue left, GrouperValue right) {
		int c;
		if (left.numValue != null && right.numValue != null) {
			double a = left.numValue.doubleValue();
			double b = right.numValue.doubleValue();
			if (Double.isNaN(a) || Double.isNaN(b)) return false;
			// Doubles reduce to -1, 0 or 1, e.g. 3 against 5 gives -1, so LT holds.
			c = a < b ? -1 : (a > b ? 1 : 0);
		} else if (left.dateValue != null && right.dateValue != null) {
			c = left.dateValue.compareTo(right.dateValue);
		} else if (left.strValue != null && right.strValue != null && !operator.isOrdering()) {
			// Texts only tell equal from unequal; ordering operators on strings fall through to
			// false.
			c = left.strValue.equals(right.strValue) ? 0 : 1;
		} else {
			// Mismatched sides, e.g. a number against a string, give false even for !=.
			return false;
		}
		switch (operator) {
			case EQ: return c == 0;
			case NE: return c != 0;
			case LT: return c < 0;
			case LE: return c <= 0;
			case GT: return c > 0;
			default: return c >= 0;
		}
	}

	@Override
	public GrouperValue visit(BuiltInFunctionCall call, GrouperState state) {
		// Without parameters the functions see a missing value, so empty() is true and max() is
		// missing.
		GrouperValue param = call.getParameters().isEmpty() ? MISSING : evaluate(call.getParam(), state);
		switch (call.getName()) {
			case BuiltInFunctionCall.NOT:
				return state.setResult(new GrouperValue(!param.isTrue()));
			case BuiltInFunctionCall.EMPTY:
				// A single string counts as one element, so empty("X") is false.
				return state.setResult(new GrouperValue(elements(param).isEmpty()));
			case BuiltInFunctionCall.MAX:
			case BuiltInFunctionCall.MIN: {
				Number result = null;
				for (Object element : elements(param)) {
					Number number = element instanceof GrouperValue ? ((GrouperValue) element).numValue : null;
					// Only GrouperValue elements carry numbers; NaN is skipped, so the max of [3,
					// NaN, 7] is 7, and a list with no numbers gives a missing value.
					if (number == null || Double.isNaN(number.doubleValue())) continue;
					boolean max = BuiltInFunctionCall.MAX.equals(call.getName());
					if (result == null || (max ? number.doubleValue() > result.doubleValue() : number.doubleValue() < result.doubleValue())) {
						result = number;
					}
				}
				return state.setResult(new GrouperValue(result));
			}
			case BuiltInFunctionCall.DATES: {
				List<GrouperValue> dates = new ArrayList<>();
				for (Object element : elements(param)) {
					// Only Code elements with a date attribute are kept, as GrouperValues, so the
					// result can feed max or min.
					GrouperValue date = element instanceof Code ? ((Code) element).get("date") : null;
					if (date != null && date.dateValue != null) dates.add(date);
				}
				return state.setResult(new GrouperValue(dates));
			}
			case BuiltInFunctionCall.DATE:
				try {
					// A missing string gives a missing date; text that PatientCase.DATE_FORMATTER
					// rejects is caught below.
					return state.setResult(new GrouperValue(param.strValue == null ? null : LocalDate.parse(param.strValue, PatientCase.DATE_FORMATTER)));
				} catch (DateTimeParseException e) {
					return state.setResult(MISSING);
				}
			default:
				// An unknown builtin name evaluates to missing.
				return state.setResult(MISSING);
		}
	}

	@Override
	public GrouperValue visit(CodeConstant constant, GrouperState state) {
		return state.setResult(new GrouperValue(constant.getCode()));
	}

	@Override
	public GrouperValue visit(ExpressionList list, GrouperState state) {
		List<GrouperValue> values = new ArrayList<>();
		// Each evaluate overwrites the state's result, so the values are collected here before the
		// list is set.
		for (Expression expression : list.getExpressions()) values.add(evaluate(expression, state));
		return state.setResult(new GrouperValue(values));
	}

	@Override
	public GrouperValue visit(InListFunctionCall call, GrouperState state) {
		return state.setResult(select(call, state, code -> {
			// The code is cleaned first and a pattern must match the whole cleaned code.
			String cleaned = Code.cleanCode(code);
			return call.codePatterns().stream().anyMatch(pattern -> pattern.matcher(cleaned).matches());
		}));
	}

	@Override
	public GrouperValue visit(InTableFunctionCall call, GrouperState state) {
		Set<String> codes = call.codesInTables(tables);
		// A table hit counts for the raw code or its cleaned form.
		return state.setResult(select(call, state, code -> codes.contains(code) || codes.contains(Code.cleanCode(code))));
	}

	/**
	 * Selects the elements of the call's left side whose code matches (or, negated, does not) and
	 * records their codes as used flags of the left side's variable.
	 */
	private GrouperValue select(CodesFunction call, GrouperState state, Predicate<String> matches) {
		List<Object> selected = new ArrayList<>();
		for (Object element : elements(evaluate(call.getLeft(), state))) {
			String code = codeOf(element);
			// The test is an exclusive or with isNot: an element without a code never matches, so
			// not in list selects it.
			if ((code != null && matches.test(code)) != call.isNot()) selected.add(element);
		}
		String variable = Expression.listVariable(call.getLeft());
		// Flags are recorded only for a list variable that is not an attribute of the current
		// where element; markUsed creates the entry even when nothing was selected.
		if (variable != null && !state.isElementAttribute(variable)) {
			state.markUsed(variable, selected.stream().map(Interpreter::codeOf).collect(Collectors.toList()));
		}
		// Not set here as the result; both callers wrap it in setResult.
		return new GrouperValue(selected);
	}

	@Override
	public GrouperValue visit(NumberConstant constant, GrouperState state) {
		return state.setResult(new GrouperValue(constant.getValue()));
	}

	@Override
	public GrouperValue visit(StringConstant constant, GrouperState state) {
		return state.setResult(new GrouperValue(constant.getValue()));
	}

	@Override
	public GrouperValue visit(TableConstant constant, GrouperState state) {
		return state.setResult(new GrouperValue(constant.getConstant()));
	}

	@Override
	public GrouperValue visit(Variable variable, GrouperState state) {
		String name = variable.getName();
		String attribute = Expression.attributeOf(variable);
		// A bare name that is a sub-attribute of the where element's variable reads from that
		// element instead of the case.
		if (attribute == null && state.isElementAttribute(name)) {
			return state.setResult(attribute(state.getElement(), name, state.getRank(), state.getElementVariable(), state));
		}
		GrouperValue value = read(name, state.getPatientCase());
		if (attribute != null && value.listValue != null) {
			List<GrouperValue> values = new ArrayList<>();
			int rank = 1;
			// Ranks follow list order from 1, e.g. diagnoses.code yields one code value per
			// diagnosis.
			for (Object element : value.listValue) values.add(attribute(element, attribute, rank++, name, state));
			value = new GrouperValue(values);
		} else if (attribute != null && !value.isMissing()) {
			// A single value is treated as one element with rank 1, so main_diagnosis.code gives
			// its own code string.
			value = attribute(value.strValue, attribute, 1, name, state);
		}
		return state.setResult(value);
	}

	@Override
	public GrouperValue visit(Where where, GrouperState state) {
		GrouperValue left = evaluate(where.getLeft(), state);
		String variable = Expression.listVariable(where.getLeft());
		// The whole list is re-read from the case only to find each element's position.
		List<?> all = variable == null ? Collections.emptyList() : elements(read(variable, state.getPatientCase()));
		List<Object> selected = new ArrayList<>();
		for (Object element : elements(left)) {
			// rank is the position in the variable's whole list, which holds the same objects
			int index = -1;
			for (int i = 0; i < all.size() && index < 0; i++) {
				// Identity, not equality: only elements that are the very objects of the case's
				// list get a rank; e.g. the second diagnosis selected by in list gets rank 2.
				if (all.get(i) == element) index = i;
			}
			// Without a list variable the element state has no element variable, so bare names
			// still read from the case.
			GrouperState elementState = state.forElement(variable, element, index < 0 ? null : index + 1);
			// The condition's value stays in the element state; the outer result is set only after
			// the loop.
			if (evaluate(where.getCondition(), elementState).isTrue()) selected.add(element);
		}
		return state.setResult(new GrouperValue(selected));
	}

	/**
	 * Reads a variable from the case. Names other than the fixed ones are dynamic values of their
	 * defined type; an unset or undefined one is missing.
	 */
	private GrouperValue read(String name, PatientCase pc) {
		switch (name) {
			case "id": return new GrouperValue(pc.getId());
			case "sex": return new GrouperValue(pc.getSex());
			case "age_years": return new GrouperValue(pc.getAgeYears());
			case "age_months": return new GrouperValue(pc.getAgeMonths());
			case "age_days": return new GrouperValue(pc.getAgeDays());
			case "entry_date": return new GrouperValue(pc.getEntryDate());
			case "birth_date": return new GrouperValue(pc.getBirthDate());
			case "diagnoses": return new GrouperValue(pc.getDiagnoses());
			case "secondary_diagnoses": return new GrouperValue(pc.getSecondaryDiagnoses());
			case "diagnosis":
			case "main_diagnosis": {
				Diagnosis diagnosis = pc.getMainDiagnosis();
				// The main diagnosis is read as its code string, missing when there is none.
				return new GrouperValue(diagnosis == null ? null : diagnosis.code);
			}
			case "drugs": return new GrouperValue(pc.getDrugs());
			case "tarpos": return new GrouperValue(pc.getTarpos());
			case "services": return new GrouperValue(pc.getServices());
			// Read from the system clock on each evaluation.
			case "today": return new GrouperValue(LocalDate.now());
			default:
				ExpressionType type = variableDefinitions.get(name);
				// A name without a definition, or with a type not handled below, is missing.
				if (type == null) return MISSING;
				switch (type) {
					case STRING:
					case CODE: return new GrouperValue(pc.getDynamicString(name));
					case NUMBER: return new GrouperValue(pc.getDynamicNumber(name));
					case DATE: return new GrouperValue(pc.getDynamicDate(name));
					case LIST: return new GrouperValue(pc.getDynamicList(name));
					default: return MISSING;
				}
		}
	}

	/**
	 * Returns a sub-attribute of a list element: code, rank, used (its code is among the case's used
	 * flags for the variable), or the element's own attribute
	 * (Code.get); missing when the element has none.
	 */
	private static GrouperValue attribute(Object element, String name, Integer rank, String variable, GrouperState state) {
		switch (name) {
			case "code": return new GrouperValue(codeOf(element));
			// In a where, rank is null when the element was not found in the case's list, giving a
			// missing value.
			case "rank": return new GrouperValue(rank);
			case "used": {
				// the used flags the case holds from the node logic evaluated before
				Map<String, Set<String>> usedFlags = state.getPatientCase().getUsedFlags();
				// Reads the flags stored on the case by an earlier explained evaluation, not those
				// collected in the current state.
				return new GrouperValue(usedFlags != null && usedFlags.getOrDefault(variable, Collections.emptySet()).contains(codeOf(element)));
			}
			default:
				// Other names are looked up on Code elements only; strings and values have no own
				// attributes.
				GrouperValue value = element instanceof Code ? ((Code) element).get(name) : null;
				return value == null ? MISSING : value;
		}
	}

	/** The elements of a value: its list, a single code or string as one element, else none */
	private static List<?> elements(GrouperValue value) {
		if (value.listValue != null) return value.listValue;
		// Numbers, dates and booleans have no elements.
		return value.strValue != null ? Collections.singletonList(value.strValue) : Collections.emptyList();
	}

	/** The code of a list element: a Code's code, a string itself, an attribute value's text */
	private static String codeOf(Object element) {
		if (element instanceof Code) return ((Code) element).code;
		// An attribute value contributes its text, so a numeric value has no code.
		if (element instanceof GrouperValue) return ((GrouperValue) element).strValue;
		return element instanceof String ? (String) element : null;
	}
}
