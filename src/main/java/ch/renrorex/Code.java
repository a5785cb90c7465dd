package ch.renrorex;

import ch.renrorex.casemaster.Session;
import ch.renrorex.grouper.interpreter.GrouperValue;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of every coded entry of a case (diagnosis, drug, service, tarpo). The code is kept as
 * given; attributes are the values the rule language reads with sub-attributes.
 */
public class Code implements Serializable {

    private static final long serialVersionUID = 2181407611337417536L;

    public final String code;
    private String id;
    /**
     * Back-reference to the session holding this code; not serialized.
     */
    private transient Session session;
    private Map<String, GrouperValue> attributes = new HashMap<>();

    public Code(String code) {
        this.code = code;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    /**
     * The specialty of the session, null without a session.
     */
    public String getSpecialty() {
        return session == null ? null : session.getSpecialty();
    }

    /**
     * Returns the attribute value set by the subclass, or null when there is none.
     */
    public GrouperValue get(String attribute) {
        return attributes.get(attribute);
    }

    protected void setAttributes(Map<String, GrouperValue> attributes) {
        this.attributes = attributes;
    }

    /**
     * Copies id and session from other, for copy constructors.
     */
    protected void copyFields(Code other) {
        this.id = other.id;
        this.session = other.session;
    }

    /**
     * Removes dots and white space and upper-cases; "aa.00 10" gives "AA0010". Null stays null.
     */
    public static String cleanCode(String code) {
        return code == null ? null : code.replaceAll("[.\\s]", "").toUpperCase();
    }
}
