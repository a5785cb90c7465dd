package ch.renrorex.casemaster;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * A patient with sessions, read by Gson from the patient JSON by its field names.
 */
public class Patient {
    private String patientId;
    private LocalDate birthDate;
    private String sex;
    private List<Session> sessions = new ArrayList<>();

    public String getPatientId() {
        return patientId;
    }

    public LocalDate getBirthDate() {
        return birthDate;
    }

    public String getSex() {
        return sex;
    }

    /**
     * The live list, so the Casemaster's removals show here.
     */
    public List<Session> getSessions() {
        return sessions;
    }

    public void removeSession(Session session) {
        sessions.remove(session);
    }
}
