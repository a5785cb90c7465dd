package ch.renrorex.grouper;

/**
 * A problem found by checking a patient classification system, tied to the node it was found in.
 */
public class PCSError {

	public enum Level {
		ERROR
	}

	public final Level level;
	public final String message;
	public final String nodeId;

	public PCSError(Level level, String message, String nodeId) {
		this.level = level;
		this.message = message;
		this.nodeId = nodeId;
	}

	@Override
	public String toString() {
		return level + " in node '" + nodeId + "': " + message;
	}
}
