package ch.renrorex.grouper.ast;

import ch.renrorex.grouper.interpreter.GrouperState;
import ch.renrorex.grouper.visitors.AbstractAstArgumentVisitor;
import ch.renrorex.grouper.visitors.AbstractAstVisitor;

import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Represents an "in list" test of the left expression against a list of code constants. isNot is
 * stored for the negated form.
 */
public class InListFunctionCall extends CodesFunction {
	private static final List<Variable> PARAMETER_DEFINITIONS = ImmutableList.of(
			new Variable("left",Expression.ExpressionType.LIST), 
			new Variable("lists",Expression.ExpressionType.LIST));
	
	/** Code constants (that are to be tested for) */
	private final List<CodeConstant> codes;
	/** Regex patterns for the given code constants */
	private final List<Pattern> codePatterns;

	public InListFunctionCall(String text, Expression left, List<CodeConstant> codes, boolean isNot) {
		// The codes are wrapped in their own ExpressionList, so the call has exactly two
		// parameters, matching "left" and "lists" in PARAMETER_DEFINITIONS.
		super(text, "in list", new ExpressionList(Arrays.asList(left, new ExpressionList(codes))), Expression.ExpressionType.LIST);
		this.left = left;
		this.codes = codes;
		// Patterns are built once per node and keep the order of codes, so codePatterns.get(i)
		// belongs to codes.get(i). The pattern list is an immutable copy, while codes is kept as
		// passed in.
		this.codePatterns = ImmutableList.copyOf(codes.stream().map(cc -> cc.getPattern()).collect(Collectors.toList()));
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
	 * @return list of the code constants that are tested for
	 */
	public List<CodeConstant> getCodes() {
		return codes;
	}
	
	/**
	 * @return the collection of regex patterns associated with the code constants list
	 */
	public List<Pattern> codePatterns() {
		return codePatterns;
	}
	
	/**
	 * Returns the variable definitions of the in list parameters.
	 */
	public static List<Variable> parameterDefinitions() {
		return PARAMETER_DEFINITIONS;
	}
	
}
