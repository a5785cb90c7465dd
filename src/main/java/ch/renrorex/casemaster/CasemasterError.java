package ch.renrorex.casemaster;

/**
 * Finding that makes a session invalid; the Casemaster leaves such sessions out of the cases.
 */
public class CasemasterError {
    public final String message;
    public final CasemasterErrorType type;
    public final Session session;

    protected CasemasterError(final String message, final CasemasterErrorType type, final Session session) {
        this.message = message;
        this.type = type;
        this.session = session;
    }

    public enum CasemasterErrorType {
        NEGATIVE_NUMBER,
        MISSING_OR_INVALID_DIAGNOSIS,
        TESSINER_CODE_IN_TRIGGER_POSITION_SESSION,
        TESSINER_CODE_AND_TRIGGER_SESSION_ON_SAME_DAY
    }
}
