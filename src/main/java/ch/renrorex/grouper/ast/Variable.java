/*
 * Models a named variable reference in the AST and keeps a static, read-only table of the
 * sub-attributes each top-level collection variable offers, together with each sub-attribute's
 * expression type. The static block builds a base map holding only code and an "all" map that adds
 * rank and side. Each per-collection map starts from one of these two and is then extended. The
 * lookup methods read only this table, while the two accept overloads hand the variable back to
 * the matching visit method of a visitor.
 */
package ch.renrorex.grouper.ast;

import ch.renrorex.grouper.interpreter.GrouperState;
import ch.renrorex.grouper.visitors.AbstractAstArgumentVisitor;
import ch.renrorex.grouper.visitors.AbstractAstVisitor;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Holds the information of a used variable. */
public class Variable extends Expression {
	
	/** Name of the variable */
	private final String name;

	/** Map of sub attributes list */
	private static Map<String, Map<String, Variable>> meta;
	/** Set of all sub attributes */
	private static Set<String> subAttributes;
	
	static {
		// The base and all maps act as templates: diagnoses, procedures, drugs, tarpos, groups and
		// services each copy one into a new HashMap before adding keys, so the templates keep only
		// their own entries.
		Map<String, Variable> base = new HashMap<>();
		Map<String, Variable> all = new HashMap<>();
		base.put("code", new Variable("code", ExpressionType.CODE));
		all.put("code", new Variable("code", ExpressionType.CODE));
		all.put("rank", new Variable("rank", ExpressionType.NUMBER));
		all.put("side", new Variable("side", ExpressionType.STRING));
		Map<String, Variable> diagnoses = new HashMap<>(all);
		diagnoses.put("ccl", new Variable("ccl", ExpressionType.NUMBER));
		diagnoses.put("used", new Variable("used", ExpressionType.BOOLEAN));
		diagnoses.put("valid_flag", new Variable("valid_flag", ExpressionType.BOOLEAN));
		Map<String, Variable> procedures = new HashMap<>(all);
		procedures.put("date", new Variable("date", ExpressionType.DATE));
		procedures.put("external", new Variable("external", ExpressionType.STRING));
		procedures.put("day", new Variable("day", ExpressionType.NUMBER));
		procedures.put("used", new Variable("used", ExpressionType.BOOLEAN));
		procedures.put("valid_flag", new Variable("valid_flag", ExpressionType.BOOLEAN));
		Map<String, Variable> drugs = new HashMap<>(all);
		drugs.put("dose", new Variable("dose", ExpressionType.NUMBER));
		drugs.put("annex", new Variable("annex", ExpressionType.STRING));
		drugs.put("application", new Variable("application", ExpressionType.STRING));
		drugs.put("unit", new Variable("unit", ExpressionType.STRING));
		Map<String, Variable> tarpos = new HashMap<>(all);
		tarpos.put("number", new Variable("number", ExpressionType.NUMBER));
		tarpos.put("tariff", new Variable("tariff", ExpressionType.STRING));
		tarpos.put("amount", new Variable("amount", ExpressionType.NUMBER));
		tarpos.put("date", new Variable("date", ExpressionType.DATE));
		tarpos.put("used", new Variable("used", ExpressionType.BOOLEAN));
		tarpos.put("valid_flag", new Variable("valid_flag", ExpressionType.BOOLEAN));
		tarpos.put("cost_center", new Variable("cost_center", ExpressionType.STRING));
		tarpos.put("garant", new Variable("garant", ExpressionType.STRING));
		tarpos.put("gln_provider", new Variable("gln_provider", ExpressionType.STRING));
		Map<String, Variable> groups = new HashMap<>(base);
		groups.put("group_type", new Variable("group_type", ExpressionType.STRING));
		Map<String, Variable> services = new HashMap<>(all);
		services.put("number", new Variable("number", ExpressionType.NUMBER));
		services.put("side", new Variable("side", ExpressionType.STRING));
		services.put("date", new Variable("date", ExpressionType.DATE));
		services.put("date_flag", new Variable("date", ExpressionType.BOOLEAN));
		services.put("used", new Variable("used", ExpressionType.BOOLEAN));
		services.put("valid_flag", new Variable("valid_flag", ExpressionType.BOOLEAN));
		meta = new HashMap<>();
		meta.put("diagnoses", diagnoses);
		// Both keys point to the same diagnoses map object, so diagnoses and secondary_diagnoses
		// accept exactly the same sub-attributes.
		meta.put("secondary_diagnoses", diagnoses);
		meta.put("procedures", procedures);
		meta.put("drugs", drugs);
		// main_diagnosis and tags reuse the template maps themselves rather than copies, so they
		// offer just code, rank and side, or only code.
		meta.put("main_diagnosis", all);
		meta.put("tags", base);
		meta.put("tarpos", tarpos);
		meta.put("services", services);
		meta.put("groups", groups);
		// Only the outer table is copied into an immutable map; each value is still the HashMap
		// built above.
		meta = ImmutableMap.copyOf(meta);
		subAttributes = new HashSet<>();
		// The flat set is the union of keys across all collections, so a name counts as a
		// sub-attribute if any one collection defines it; for example "dose" passes even though
		// only drugs has it.
		for (Map<String, Variable> var : meta.values()) subAttributes.addAll(var.keySet());
		subAttributes = ImmutableSet.copyOf(subAttributes);
	}
	
	/**
	 * Create a new instance of Variable.
	 * @param text String representation of the variable name (with attribute path)
	 * @param name Name of the variable
	 */
	public Variable(String text, String name) {
		// The type starts as VOID; text may carry the full attribute path while name holds the
		// bare name.
		super(text, ExpressionType.VOID);
		this.name = name;
	}
	
	/** Creates a Variable from a name and type */
	public Variable(String name, ExpressionType type) {
		// Here the name doubles as the text, which suits the definition entries built in the
		// static table.
		super(name, type);
		this.name = name;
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
	 * Returns the name of the variable (without sub-attributes)
	 */
	public String getName() {
		return this.name;
	}
	
	/** Returns the valid sub attributes for the top level attribute {@code name} if such sub-attributes exist */
	public static Map<String, Variable> subAttributes(String name) {
		// Gives null for any name that is not a collection key, such as a sub-attribute name like
		// "rank" or an unknown identifier.
		return meta.get(name);
	}
	
	/** Checks whether a name (identifier) is a valid sub-attribute name */
	public static boolean isSubAttribute(String varName) {
		return subAttributes.contains(varName);
	}

}
