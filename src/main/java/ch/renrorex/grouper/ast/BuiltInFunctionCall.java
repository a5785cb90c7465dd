package ch.renrorex.grouper.ast;

import ch.renrorex.grouper.interpreter.GrouperState;
import ch.renrorex.grouper.visitors.AbstractAstArgumentVisitor;
import ch.renrorex.grouper.visitors.AbstractAstVisitor;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the information of a builtin function call
 */
public class BuiltInFunctionCall extends FunctionCall {
	
	/** expression type "NOT (boolean)" */
	public static final String NOT = "not";
	/** expression type "EMPTY (list)" */
	public static final String EMPTY = "empty";
	/** expression max (number list) */
	public static final String MAX = "max";
	/** expression min (number list) */
	public static final String MIN = "min";
	/** expression "DATES (procedures)" */
	public static final String DATES = "dates";	
	/** expression "DATE (string)" */
	public static final String DATE = "date";
	
	/**
	 * Names accepted by isBuiltin. A new builtin also needs entries in PARAMETER_DEFINITIONS and
	 * mapType. Otherwise it gets no parameter list and is typed VOID.
	 */
	private static final Set<String> BUILTIN_NAMES = new HashSet<String>(Arrays.asList(NOT, EMPTY, MAX, MIN, DATES, DATE));
	private static final Map<String,List<Variable>> PARAMETER_DEFINITIONS = ImmutableMap.<String,List<Variable>>builder()
			.put(NOT, ImmutableList.of(new Variable("expression",Expression.ExpressionType.BOOLEAN)))
			.put(EMPTY, ImmutableList.of(new Variable("variable",Expression.ExpressionType.LIST)))
			.put(MAX, ImmutableList.of(new Variable("numbers",Expression.ExpressionType.LIST)))
			.put(MIN, ImmutableList.of(new Variable("numbers",Expression.ExpressionType.LIST)))
			.put(DATES, ImmutableList.of(new Variable("procedures",Expression.ExpressionType.LIST)))
			.put(DATE, ImmutableList.of(new Variable("date_string",Expression.ExpressionType.STRING)))
			.build();
	
	
	/**
	 * Creates a new instance of BuiltInFunctionCall
	 * 
	 * @param text The original string representation of the function call
	 * @param name Name of the builtin function
	 * @param params List of parameters of the function call
	 */
	public BuiltInFunctionCall(String text, String name, ExpressionList params) {
		// The return type depends only on the name, so the node is typed before its parameters are
		// checked.
		super(text, name, params, mapType(name));
	}
	
	/**
	 * Checks whether a function call (identifier) is a builtin function.
	 */
	public static boolean isBuiltin(String name) {
		return BUILTIN_NAMES.contains(name);
	}
	
	/**
	 * Maps the identifiers to the return types
	 */
	public static ExpressionType mapType(String name) {
		// A name matching no case keeps VOID. A null name throws NullPointerException from the
		// string switch.
		ExpressionType type = ExpressionType.VOID;
		switch (name) {
			case NOT:
			case EMPTY: type = ExpressionType.BOOLEAN; break;
			case MAX: 
			case MIN: type = ExpressionType.NUMBER; break;
			case DATES: type = ExpressionType.LIST; break;
			case DATE: type = ExpressionType.DATE; break;
		}
		
		return type;
	}
	
	/**
	 * Returns the variable definitions of the builtin function parameters.
	 */
	public static List<Variable> parameterDefinitions(String name) {
		// Returns null for a name that is not a builtin.
		return PARAMETER_DEFINITIONS.get(name);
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
	 * Returns the expression, that is the single function parameter passed to builtin function (useful for NOT)
	 */
	public Expression getParam() {
		// Only the first parameter is read, and any further ones are ignored.
		return this.getParameters().get(0);
	}

}
