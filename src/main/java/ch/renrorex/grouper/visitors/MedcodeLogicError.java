package ch.renrorex.grouper.visitors;

/**
 * An error found in node logic, by the parser or by the static analysis.
 */
public class MedcodeLogicError {

	/** The kinds of errors */
	public enum MCLError {
		PARSE_ERROR,
		UNKNOWN_VARIABLE,
		UNKNOWN_TABLE,
		UNKNOWN_SUB_ATTRIBUTE,
		WRONG_PARAMETERS,
		TYPE_MISMATCH
	}

	public final MCLError type;
	public final String message;

	public MedcodeLogicError(MCLError type, String message) {
		this.type = type;
		this.message = message;
	}

	@Override
	public String toString() {
		return type + ": " + message;
	}
}
