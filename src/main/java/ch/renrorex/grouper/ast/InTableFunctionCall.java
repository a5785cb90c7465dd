package ch.renrorex.grouper.ast;

import ch.renrorex.grouper.interpreter.GrouperState;
import ch.renrorex.grouper.interpreter.Table;
import ch.renrorex.grouper.visitors.AbstractAstArgumentVisitor;
import ch.renrorex.grouper.visitors.AbstractAstVisitor;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents an 'in table function call', preserving the tables codes are tested
 * against.
 */
public class InTableFunctionCall extends CodesFunction {
	private static final List<Variable> PARAMETER_DEFINITIONS = ImmutableList.of(
			new Variable("left",Expression.ExpressionType.LIST), 
			new Variable("lists",Expression.ExpressionType.LIST));

	/** List of table code constants */
	private List<TableConstant> tables;
	/** Pre-evaluated cache of table codes for all tables in this call */
	private volatile Set<String> codesCache;

	public InTableFunctionCall(String text, Expression left, List<TableConstant> tables, boolean isNot) {
		// As with in list, the tables form one nested ExpressionList, giving the two parameters
		// "left" and "lists".
		super(text, "in table", new ExpressionList(Arrays.asList(left, new ExpressionList(tables))), Expression.ExpressionType.LIST);
		this.left = left;
		this.tables = tables;
		this.isNot = isNot;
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
	 * @return list of tables that are tested against
	 */
	public List<TableConstant> getTables() {
		return tables;
	}
	
	/**
	 * Collects all the code strings from all tables used by this function.
	 * Caches them for later use.
	 * @param tables evaluation state table
	 * @return set of all code strings in all the tables listed in this function call
	 */
	public Set<String> codesInTables(Map<String, Table> tables) {
		// The volatile field is read once into a local, so the null check and the return use the
		// same value.
		Set<String> cache = codesCache;
		// The cache ignores the map argument after the first call. Later calls return the codes of
		// the first map passed, even if a different map is given. Threads racing here may each
		// build the set, and the last write wins.
		if (cache == null) {
			Set<String> codes = new HashSet<>();
			// A table name missing from the map makes get return null, and reading .codes then
			// throws NullPointerException.
			for (TableConstant tc : this.tables) codes.addAll(tables.get(tc.getConstant()).codes);
			// The cached set is immutable, so the instance shared between callers cannot be
			// changed through the returned reference.
			cache = ImmutableSet.copyOf(codes);
			codesCache = cache;
		}
		return cache;
	}
	
	/**
	 * Returns the variable definitions of the in table parameters.
	 */
	public static List<Variable> parameterDefinitions() {
		return PARAMETER_DEFINITIONS;
	}
}
