/*
 * Pairs a warning message and its kind with the session it concerns. The constructor is protected,
 * so instances come from this package or from subclasses.
 */
package ch.renrorex.casemaster;

public class CasemasterWarning {
    public final String message;
    public final CasemasterWarningType type;
    public final Session session;

    protected CasemasterWarning(final String message, final CasemasterWarningType type, final Session session) {
        this.message = message;
        this.type = type;
        this.session = session;
    }

    public enum CasemasterWarningType {
        TELMED_CI_WITH_OTHER_SERVICES,
        TELMED_CI_AND_TELMED_CI_MONITORING_IN_SAME_SESSION
    }
}
