package ch.renrorex.grouper.ast;

import ch.renrorex.Code;
import ch.renrorex.grouper.interpreter.GrouperState;
import ch.renrorex.grouper.visitors.AbstractAstArgumentVisitor;
import ch.renrorex.grouper.visitors.AbstractAstVisitor;

import java.util.regex.Pattern;

/**
 * A code of an "in list" code list. A "*" in the code stands for any run of characters.
 */
public class CodeConstant extends Expression {

	/** The cleaned code */
	private final String code;
	/** Pattern matching the cleaned codes this constant stands for */
	private final Pattern pattern;

	/**
	 * @param text The original string representation of the code
	 * @param code The code (without quotes), cleaned here with Code.cleanCode
	 */
	public CodeConstant(String text, String code) {
		super(text, ExpressionType.CODE);
		this.code = Code.cleanCode(code);
		// "A01*" gives \QA01\E.*, the quoting keeps every other character literal.
		StringBuilder regex = new StringBuilder();
		for (String part : this.code.split("\\*", -1)) {
			if (regex.length() > 0) regex.append(".*");
			regex.append(Pattern.quote(part));
		}
		this.pattern = Pattern.compile(regex.toString());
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
	 * @return the cleaned code
	 */
	public String getCode() {
		return code;
	}

	/**
	 * @return the pattern to be matched against a cleaned code (Code.cleanCode)
	 */
	public Pattern getPattern() {
		return pattern;
	}
}
