package ch.renrorex.grouper.ast;

import java.util.List;

/**
 * Base of all function calls: a name and a list of parameters.
 */
public abstract class FunctionCall extends Expression {

	/** Name of the function */
	private final String name;
	/** Parameters of the call */
	private final ExpressionList parameters;

	/**
	 * @param text The original string representation of the function call
	 * @param name Name of the function
	 * @param params List of parameters of the function call
	 * @param type Return type of the function
	 */
	public FunctionCall(String text, String name, ExpressionList params, ExpressionType type) {
		super(text, type);
		this.name = name;
		this.parameters = params;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the parameter expressions of this call
	 */
	public List<Expression> getParameters() {
		return parameters.getExpressions();
	}
}
