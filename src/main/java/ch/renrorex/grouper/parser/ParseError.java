package ch.renrorex.grouper.parser;

/**
 * Thrown when node logic, a classification system or a catalog cannot be read.
 */
public class ParseError extends Exception {

	private static final long serialVersionUID = 1L;

	public ParseError(String message) {
		super(message);
	}
}
