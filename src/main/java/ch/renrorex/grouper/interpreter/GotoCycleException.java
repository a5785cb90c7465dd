package ch.renrorex.grouper.interpreter;

/**
 * Thrown by {@link PcsNode#evaluate(ch.renrorex.PatientCase, java.util.ArrayList, java.util.Map, java.util.Map, java.util.Set)}
 * when a chain of {@code GOTO} jumps re-enters a chapter that is already part
 * of the current chain. Without this guard such a cycle would recurse forever.
 */
public class GotoCycleException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** Chapter code the {@code GOTO} targeted again. */
    public final String chapterCode;
    /** Id of the node that triggered the repeat {@code GOTO}. */
    public final String nodeId;

    /**
     * Both values are kept as public fields, so callers can report the repeated chapter and the
     * jumping node without parsing the message.
     */
    public GotoCycleException(String chapterCode, String nodeId) {
        super("GOTO cycle detected: node '" + nodeId + "' jumps to chapter '" + chapterCode
                + "' which is already part of the current GOTO chain.");
        this.chapterCode = chapterCode;
        this.nodeId = nodeId;
    }
}
