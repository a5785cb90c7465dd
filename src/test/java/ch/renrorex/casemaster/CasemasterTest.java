/*
 * Checks how Casemaster splits one patient's dated sessions into patient cases and reports errors
 * and warnings. Each test writes a small classification system into the temporary directory and
 * builds a patient from session JSON with the helpers below. It then applies the Casemaster and
 * compares the case ids, chosen services, error types and warning types. The application year is a
 * parameter, so the same sessions can be run under 2026 and 2027 rules.
 */
package ch.renrorex.casemaster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static ch.renrorex.TestPcs.leaf;
import static ch.renrorex.TestPcs.node;
import static ch.renrorex.TestPcs.pcs;
import static ch.renrorex.TestPcs.table;

import ch.renrorex.PatientCase;
import ch.renrorex.grouper.pcparsers.JsonPatientCaseParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CasemasterTest {

    /**
     * JUnit gives each test a fresh directory, so every call to casemaster within a test
     * overwrites the same cap.json.
     */
    @TempDir
    Path dir;

    /** A cap assignment PCS: K diagnoses give cap11, C cap02, I cap05, others NO_CAPITULUM. */
    private Casemaster casemaster(int applicationYear) throws Exception {
        // The tables define the codes the tests depend on: T01 as trigger, RP1 as radiation
        // planning, RT1 as therapy linked to RP1, M99001 as separate specialty, and TM1 and TM2 as
        // the two telmed codes. The branches are tried as K, C, I, and the last leaf has no
        // condition.
        String pcs = pcs(false, applicationYear, table("TRIGGERS", "T01") + "," + table("radiation_planning", "RP1") + ","
                + table("radiation_therapy", "RT1", "RP1") + "," + table("separate_treatment_specialties", "M99001") + ","
                + table("telmed_CI", "TM1") + "," + table("telmed_CI_monitoring", "TM2"),
                node("k", 1, "diagnosis in list (K*)", leaf("cap11", 1)), node("c", 2, "diagnosis in list (C*)", leaf("cap02", 1)),
                node("i", 3, "diagnosis in list (I*)", leaf("cap05", 1)), leaf("NO_CAPITULUM", 4));
        // The system file has to exist and hold the full JSON before the Casemaster is constructed
        // with it.
        File file = dir.resolve("cap.json").toFile();
        Files.write(file.toPath(), pcs.getBytes(StandardCharsets.UTF_8));
        return new Casemaster(file);
    }

    /**
     * A diagnosis that starts with "{" is inserted unchanged, so a test can pass a typed code such
     * as a Tessiner code; any other value is wrapped as a plain code object. A null diagnosis or
     * specialty leaves that key out. Every service gets number 1, so session(1, "2026-01-05",
     * "K40.9", null, "T01") yields number 1, that date, diagnosis code K40.9 and one service T01
     * with number 1.
     */
    private static String session(int number, String date, String diagnosis, String specialty, String... services) {
        StringBuilder json = new StringBuilder("{\"number\":" + number + ",\"date\":\"" + date + "\"");
        if (diagnosis != null) {
            json.append(",\"diagnosis\":").append(diagnosis.startsWith("{") ? diagnosis : "{\"code\":\"" + diagnosis + "\"}");
        }
        if (specialty != null) {
            json.append(",\"specialty\":\"").append(specialty).append('"');
        }
        List<String> serviceJson = Arrays.stream(services).map(s -> "{\"code\":\"" + s + "\",\"number\":1}").collect(Collectors.toList());
        return json.append(",\"services\":[").append(String.join(",", serviceJson)).append("]}").toString();
    }

    /**
     * Every test patient is P1 with the same birth date and sex, so only the sessions differ
     * between tests.
     */
    private static Patient patient(String... sessions) {
        return new JsonPatientCaseParser().parsePatient("{\"patientId\":\"P1\",\"birthDate\":\"1970-03-04\",\"sex\":\"W\",\"sessions\":["
                + String.join(",", sessions) + "]}");
    }

    /**
     * Ids keep the result's order, so each list assertion also checks the order of the cases.
     */
    private static List<String> ids(CasemasterResult result) {
        return result.patientCases.stream().map(PatientCase::getId).collect(Collectors.toList());
    }

    @Test
    void applySplitsSessionsIntoCasesByCapitulum() throws Exception {
        // Sessions 1 and 2 share cap11, session 3 goes to cap02, the Tessiner session gets its own
        // case, and session 5 is expected to split off by its specialty under an id that names the
        // session.
        CasemasterResult result = casemaster(2026).apply(patient(
                session(1, "2026-01-05", "K40.9", null, "T01"),
                session(2, "2026-01-06", "K41.0", null, "X1"),
                session(3, "2026-01-07", "C50.1", null, "X2"),
                session(4, "2026-01-08", "{\"code\":\"B12\",\"type\":\"TESSINER_CODE\"}", null, "X3"),
                session(5, "2026-01-09", "K40.9", "M99.001", "X4")));

        assertTrue(result.errors.isEmpty());
        // The expected ids are in ASCII order, with upper case before lower case, which puts the
        // cap11 case at index 3 below.
        assertEquals(List.of("P1_M99.001_Session5", "P1_TC_B", "P1_cap02", "P1_cap11"), ids(result));
        PatientCase cap11 = result.patientCases.get(3);
        // The main diagnosis is expected from the first cap11 session (K40.9), not K41.0 from
        // session 2. Session 5's X4 is not among the services, because that session went to the
        // specialty case.
        assertEquals("K40.9", cap11.getMainDiagnosis().code);
        assertEquals("T01:::1:|X1:::1:", cap11.getServices().stream().map(Object::toString).collect(Collectors.joining("|")));
        assertEquals("cap11", cap11.getCapitulum());
    }

    @Test
    void radiationPlanningStartsTheTherapyCaseOrStandsAlone() throws Exception {
        Casemaster casemaster = casemaster(2026);
        CasemasterResult therapy = casemaster.apply(patient(
                session(1, "2026-01-05", "C50.1", null, "RP1"),
                session(2, "2026-01-12", "C50.1", "M850.05", "RT1")));
        // Planning on day 1 and therapy with specialty M850.05 on day 12 form one case, and the
        // planning service RP1 comes first in it.
        assertEquals(List.of("P1_cap02_M850.05"), ids(therapy));
        assertEquals("RP1", therapy.patientCases.get(0).getServices().get(0).code);

        // Without a therapy session the planning session stays in its capitulum case, and here
        // cap11 is expected before cap02.
        CasemasterResult planningOnly = casemaster.apply(patient(
                session(1, "2026-01-05", "C50.1", null, "RP1"),
                session(2, "2026-01-06", "K40.9", null, "X1")));
        assertEquals(List.of("P1_cap11", "P1_cap02"), ids(planningOnly));
    }

    @Test
    void triggerDaysNeedAValidIcdDiagnosis() throws Exception {
        // Expected errors per session: 1 has no diagnosis, 2 has Z00, 3 is a trigger with a
        // Tessiner code, and 4 and 5 share 2026-01-08 with a trigger and a Tessiner code. That
        // adds up to five errors. Only session 6 survives, as NO_CAPITULUM.
        CasemasterResult result = casemaster(2026).apply(patient(
                session(1, "2026-01-05", null, null, "T01"),
                session(2, "2026-01-06", "Z00", null, "T01"),
                session(3, "2026-01-07", "{\"code\":\"B12\",\"type\":\"TESSINER_CODE\"}", null, "T01"),
                session(4, "2026-01-08", "K40.9", null, "T01"),
                session(5, "2026-01-08", "{\"code\":\"B12\",\"type\":\"TESSINER_CODE\"}", null, "X1"),
                session(6, "2026-01-09", null, null, "X1")));

        // Error types are sorted by enum declaration order, so the assertion does not depend on
        // the order in which errors are raised.
        assertEquals(List.of(CasemasterError.CasemasterErrorType.MISSING_OR_INVALID_DIAGNOSIS,
                CasemasterError.CasemasterErrorType.MISSING_OR_INVALID_DIAGNOSIS,
                CasemasterError.CasemasterErrorType.TESSINER_CODE_IN_TRIGGER_POSITION_SESSION,
                CasemasterError.CasemasterErrorType.TESSINER_CODE_AND_TRIGGER_SESSION_ON_SAME_DAY,
                CasemasterError.CasemasterErrorType.TESSINER_CODE_AND_TRIGGER_SESSION_ON_SAME_DAY),
                result.errors.stream().map(e -> e.type).sorted().collect(Collectors.toList()));
        // a session without diagnosis on a day without trigger stays
        assertEquals(List.of("P1_NO_CAPITULUM"), ids(result));

        // A service with number -1 is expected to raise NEGATIVE_NUMBER and produce no case at
        // all. This patient also has no birth date or sex.
        CasemasterResult storno = casemaster(2026).apply(new JsonPatientCaseParser().parsePatient(
                "{\"patientId\":\"P2\",\"sessions\":[{\"number\":1,\"date\":\"2026-01-05\",\"services\":[{\"code\":\"X1\",\"number\":-1}]}]}"));
        assertEquals(CasemasterError.CasemasterErrorType.NEGATIVE_NUMBER, storno.errors.get(0).type);
        assertTrue(storno.patientCases.isEmpty());
    }

    @Test
    void telmedSessionsAreSeparateFrom2027() throws Exception {
        // Session 2 mixes TM1 with X2, and session 3 holds both TM2 and TM1.
        String[] sessions = {
                session(1, "2026-01-05", "I50.1", null, "X1"),
                session(2, "2026-01-06", "I50.1", null, "TM1", "X2"),
                session(3, "2026-01-07", "I50.1", null, "TM2", "TM1")};
        assertEquals(List.of("P1_cap05"), ids(casemaster(2026).apply(patient(sessions))));

        CasemasterResult result = casemaster(2027).apply(patient(sessions));
        // From 2027 the telmed sessions are expected to form their own cases. The warnings are not
        // sorted, so their emission order is checked as well: both telmed sessions carry other
        // services, and session 3 also has both telmed codes.
        assertEquals(List.of("P1_cap05", "P1_cap05_telmed_CI", "P1_cap05_telmed_CI_monitoring"), ids(result));
        assertEquals(List.of(CasemasterWarning.CasemasterWarningType.TELMED_CI_WITH_OTHER_SERVICES,
                CasemasterWarning.CasemasterWarningType.TELMED_CI_WITH_OTHER_SERVICES,
                CasemasterWarning.CasemasterWarningType.TELMED_CI_AND_TELMED_CI_MONITORING_IN_SAME_SESSION),
                result.warnings.stream().map(w -> w.type).collect(Collectors.toList()));
    }
}
