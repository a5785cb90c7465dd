package ch.renrorex.grouper.parser;

import ch.renrorex.grouper.ast.BuiltInFunctionCall;
import ch.renrorex.grouper.ast.CodeConstant;
import ch.renrorex.grouper.ast.Expression;
import ch.renrorex.grouper.ast.TableConstant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Recursive-descent parser of node logic (medcodelogic). One method per grammar rule; the rules
 * are named after their Label. Trivia (white space, "# ..." line comments and block comments) may
 * stand between tokens; keywords and builtin names are case-insensitive.
 *
 * <pre>
 * expressions_or    := expressions ( "or" expressions )*
 * expressions       := comparison ( "and" comparison )*
 * comparison        := sum ( operator sum )?          operator: = != &lt; &lt;= &gt; &gt;=
 * sum               := product ( ("+" | "-") product )*
 * product           := simple_expression ( ("*" | "/") simple_expression )*
 * simple_expression := first ( in_list | in_table | where )*
 * in_list           := ["not"] "in" "list" code_list
 * in_table          := ["not"] "in" "table" table_list
 * where             := "where" "(" expressions_or ")"
 * first             := "(" expressions_or ")" | function_call | number | string | variable
 * function_call     := identifier "(" [ expressions_or ( "," expressions_or )* ] ")"
 * variable          := identifier ( "." identifier )?
 * code_list         := "(" code ( "," code )* ")"      code: a string, or letters, digits . _ - *
 * table_list        := "(" identifier ( "," identifier )* ")"
 * </pre>
 */
public class Medcodelogic {

	/** Keywords that cannot name a variable */
	private static final Set<String> RESERVED = new HashSet<>(Arrays.asList("and", "or", "not", "in", "where"));
	private static final String[] OPERATORS = { "<=", ">=", "!=", "=", "<", ">" };

	private final String source;
	private final MedcodelogicActions actions;
	/** Position after the last consumed token (trivia after it is not consumed) */
	private int pos = 0;

	private Medcodelogic(String source, MedcodelogicActions actions) {
		this.source = source;
		this.actions = actions;
	}

	/**
	 * Parses node logic into an AST.
	 *
	 * @return the root Expression
	 * @throws ParseError naming line and column of the first error
	 */
	public static Expression parse(String source, MedcodelogicActions actions) throws ParseError {
		Medcodelogic parser = new Medcodelogic(source, actions);
		Expression expression = parser.expressionsOr();
		int end = parser.skip();
		if (end < source.length()) {
			throw parser.error(end, "unexpected " + parser.found(end));
		}
		return expression;
	}

	private Expression expressionsOr() throws ParseError {
		int start = skip();
		Expression left = expressions();
		while (keyword("or")) {
			left = actions.or(text(start), left, expressions());
		}
		return left;
	}

	private Expression expressions() throws ParseError {
		int start = skip();
		Expression left = comparison();
		while (keyword("and")) {
			left = actions.and(text(start), left, comparison());
		}
		return left;
	}

	private Expression comparison() throws ParseError {
		int start = skip();
		Expression left = sum();
		for (String operator : OPERATORS) {
			if (symbol(operator)) {
				return actions.comparison(text(start), left, operator, sum());
			}
		}
		return left;
	}

	private Expression sum() throws ParseError {
		int start = skip();
		Expression left = product();
		while (true) {
			String operator = symbol("+") ? "+" : symbol("-") ? "-" : null;
			if (operator == null) return left;
			left = actions.sum(text(start), left, operator, product());
		}
	}

	private Expression product() throws ParseError {
		int start = skip();
		Expression left = simpleExpression();
		while (true) {
			String operator = symbol("*") ? "*" : symbol("/") ? "/" : null;
			if (operator == null) return left;
			left = actions.product(text(start), left, operator, simpleExpression());
		}
	}

	private Expression simpleExpression() throws ParseError {
		int start = skip();
		Expression left = first();
		while (true) {
			boolean isNot = keyword("not");
			if (keyword("in")) {
				if (keyword("list")) {
					List<CodeConstant> codes = codeList();
					left = actions.inList(text(start), left, codes, isNot);
				} else if (keyword("table")) {
					List<TableConstant> tables = tableList();
					left = actions.inTable(text(start), left, tables, isNot);
				} else {
					throw expected(Label.list + "' or '" + Label.table);
				}
			} else if (isNot) {
				throw expected("in");
			} else if (keyword("where")) {
				expect("(", Label.lparen);
				Expression condition = expressionsOr();
				expect(")", Label.rparen);
				left = actions.where(text(start), left, condition);
			} else {
				return left;
			}
		}
	}

	private Expression first() throws ParseError {
		int start = skip();
		char c = start < source.length() ? source.charAt(start) : 0;
		if (c == '(') {
			pos = start + 1;
			Expression expression = expressionsOr();
			expect(")", Label.rparen);
			return expression;
		} else if (Character.isDigit(c)) {
			return number();
		} else if (c == '"' || c == '\'') {
			String value = string();
			return actions.string(text(start), value);
		} else if (isIdentifierStart(c)) {
			String name = identifier(Label.identifier);
			if (skip() < source.length() && source.charAt(skip()) == '(') {
				return functionCall(start, name);
			}
			if (RESERVED.contains(name.toLowerCase())) {
				pos = start;
				throw expected(Label.expression.toString());
			}
			String attribute = symbol(".") ? identifier(Label.identifier) : null;
			return actions.variable(name, attribute);
		}
		throw expected(Label.expression.toString());
	}

	private Expression functionCall(int start, String name) throws ParseError {
		String lowerName = name.toLowerCase();
		if (!BuiltInFunctionCall.isBuiltin(lowerName)) {
			throw error(start, "unknown function " + name);
		}
		expect("(", Label.lparen);
		List<Expression> parameters = new ArrayList<>();
		if (!symbol(")")) {
			do {
				parameters.add(expressionsOr());
			} while (symbol(","));
			expect(")", Label.rparen);
		}
		return actions.functionCall(text(start), lowerName, parameters);
	}

	private Expression number() throws ParseError {
		int start = skip();
		pos = start;
		while (pos < source.length() && Character.isDigit(source.charAt(pos))) pos++;
		if (pos + 1 < source.length() && source.charAt(pos) == '.' && Character.isDigit(source.charAt(pos + 1))) {
			pos++;
			while (pos < source.length() && Character.isDigit(source.charAt(pos))) pos++;
		}
		return actions.number(text(start));
	}

	/** Reads a quoted string (at the current token) and returns its value */
	private String string() throws ParseError {
		int start = skip();
		char quote = source.charAt(start);
		StringBuilder value = new StringBuilder();
		for (int i = start + 1; i < source.length(); i++) {
			char c = source.charAt(i);
			if (c == quote) {
				pos = i + 1;
				return value.toString();
			}
			if (c == '\\' && i + 1 < source.length()) c = source.charAt(++i);
			value.append(c);
		}
		throw error(start, "unterminated " + Label.string);
	}

	private List<CodeConstant> codeList() throws ParseError {
		expect("(", Label.lparen);
		List<CodeConstant> codes = new ArrayList<>();
		do {
			int start = skip();
			char c = start < source.length() ? source.charAt(start) : 0;
			if (c == '"' || c == '\'') {
				String value = string();
				codes.add(actions.code(text(start), value));
				continue;
			}
			int end = start;
			while (end < source.length() && isCodeChar(source.charAt(end))) end++;
			if (end == start) throw expected(Label.code.toString());
			pos = end;
			codes.add(actions.code(text(start), text(start)));
		} while (symbol(","));
		expect(")", Label.rparen);
		return codes;
	}

	private List<TableConstant> tableList() throws ParseError {
		expect("(", Label.lparen);
		List<TableConstant> tables = new ArrayList<>();
		do {
			tables.add(actions.table(identifier(Label.table)));
		} while (symbol(","));
		expect(")", Label.rparen);
		return tables;
	}

	/** Reads an identifier at the next token, or fails naming the label expected */
	private String identifier(Label label) throws ParseError {
		int start = skip();
		if (start >= source.length() || !isIdentifierStart(source.charAt(start))) {
			throw expected(label.toString());
		}
		pos = identifierEnd(start);
		return source.substring(start, pos);
	}

	/** Consumes the keyword (any case, a whole identifier) if it is the next token */
	private boolean keyword(String keyword) throws ParseError {
		int start = skip();
		int end = identifierEnd(start);
		if (end > start && source.substring(start, end).equalsIgnoreCase(keyword)) {
			pos = end;
			return true;
		}
		return false;
	}

	/** Consumes the symbol if it is the next token */
	private boolean symbol(String symbol) throws ParseError {
		int start = skip();
		if (source.startsWith(symbol, start)) {
			pos = start + symbol.length();
			return true;
		}
		return false;
	}

	private void expect(String symbol, Label label) throws ParseError {
		if (!symbol(symbol)) throw expected(label.toString());
	}

	/**
	 * Returns the position of the next token, after any trivia, without consuming the trivia.
	 */
	private int skip() throws ParseError {
		int i = pos;
		while (i < source.length()) {
			char c = source.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '#') {
				while (i < source.length() && source.charAt(i) != '\n' && source.charAt(i) != '\r') i++;
			} else if (source.startsWith("/*", i)) {
				int end = source.indexOf("*/", i + 2);
				if (end < 0) throw error(i, "unterminated " + Label.block_comment);
				i = end + 2;
			} else {
				break;
			}
		}
		return i;
	}

	private int identifierEnd(int start) {
		int end = start;
		if (end < source.length() && isIdentifierStart(source.charAt(end))) {
			while (end < source.length() && (isIdentifierStart(source.charAt(end)) || Character.isDigit(source.charAt(end)))) end++;
		}
		return end;
	}

	private static boolean isIdentifierStart(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_';
	}

	private static boolean isCodeChar(char c) {
		return isIdentifierStart(c) || Character.isDigit(c) || c == '.' || c == '-' || c == '*';
	}

	/** The source text from start to the end of the last consumed token */
	private String text(int start) {
		return source.substring(start, pos);
	}

	private String found(int at) {
		if (at >= source.length()) return "end of input";
		int end = at + 1;
		while (end < source.length() && end < at + 12 && !Character.isWhitespace(source.charAt(end))) end++;
		return "'" + source.substring(at, end) + "'";
	}

	/** Error at the next token: what was expected, and what was found */
	private ParseError expected(String what) throws ParseError {
		int at = skip();
		return error(at, "expected '" + what + "' but found " + found(at));
	}

	private ParseError error(int at, String message) {
		int line = 1;
		int column = 1;
		for (int i = 0; i < at; i++) {
			if (source.charAt(i) == '\n') {
				line++;
				column = 1;
			} else {
				column++;
			}
		}
		return new ParseError("line " + line + ", column " + column + ": " + message);
	}
}
