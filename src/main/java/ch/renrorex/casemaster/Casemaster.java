/*
 * Splits a patient's sessions into patient cases. It uses a classification system loaded from file
 * for capitulum assignment, and that system's named tables for trigger, radiation planning,
 * radiation therapy, telmed and separate-specialty codes. apply runs fixed passes over the
 * sessions: reject non-positive quantities, assign each session a capitulum, tag separately
 * treated sessions, override the capitulum for separate specialties, drop sessions with unusable
 * diagnoses on trigger days, and finally group what remains by treatment identifier. Later passes
 * read the capitulum and tags written by earlier ones, so their order matters. Errors and warnings
 * are gathered in lists and returned with the cases in a CasemasterResult.
 */
package ch.renrorex.casemaster;

import ch.renrorex.Code;
import ch.renrorex.Diagnosis;
import ch.renrorex.Drug;
import ch.renrorex.PatientCase;
import ch.renrorex.Service;
import ch.renrorex.Tarpo;
import ch.renrorex.grouper.ClassificationSystemReader;
import ch.renrorex.grouper.PCSError;
import ch.renrorex.grouper.PatientClassificationSystem;
import ch.renrorex.grouper.interpreter.Table;
import ch.renrorex.grouper.parser.ParseError;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class Casemaster {
    /**
     * Application year of the classification system from which telmed sessions are tagged and kept
     * apart. Earlier or unknown years skip telmed handling.
     */
    private static final int FIRST_APPLICATION_YEAR_SEPARATE_TELMED = 2027;
    private static final String RADIOONCOLOGY_SPECIALTY = "M850.05";

    private PatientClassificationSystem capAssignmentPCS;
    private Table triggerTable;
    private Table radiationPlanningTable;
    private Table radiationTherapyTable;
    private Table separateTreatmentSpecialties;
    private Table telmedCardiacInsufficiency;
    private Table telmedCardiacInsufficiencyMonitoring;

    /**
     * Loads the classification system and looks up its tables by name. Codes that also appear in
     * the planning table are removed from the therapy table, so they count only as planning. With
     * planning {A} and therapy {A, B}, therapy becomes {B}, and a session with only A is planning
     * without therapy. Any check error from the system aborts construction with an IOException.
     */
    public Casemaster(final File capAssignmentPCSFile) throws IOException, ParseError {
        final ClassificationSystemReader reader = new ClassificationSystemReader();
        this.capAssignmentPCS = reader.readFromFile(capAssignmentPCSFile);

        this.triggerTable = capAssignmentPCS.getTableMap().get("TRIGGERS");
        this.radiationPlanningTable = capAssignmentPCS.getTableMap().get("radiation_planning");
        this.radiationTherapyTable = capAssignmentPCS.getTableMap().get("radiation_therapy");
        this.telmedCardiacInsufficiency = capAssignmentPCS.getTableMap().get("telmed_CI");
        this.telmedCardiacInsufficiencyMonitoring = capAssignmentPCS.getTableMap().get("telmed_CI_monitoring");
        this.separateTreatmentSpecialties = capAssignmentPCS.getTableMap().get("separate_treatment_specialties");

        Set<String> radiationTherapyCodes = new HashSet<>(radiationTherapyTable.codes);
        radiationTherapyCodes.removeAll(radiationPlanningTable.codes);
        radiationTherapyTable = new Table(radiationTherapyTable.name, radiationTherapyTable.type, radiationTherapyCodes);

        final List<PCSError> errors = capAssignmentPCS.check();
        if (errors.size() > 0) {
            throw new IOException("Errors in cap assignment PCS: " + errors);
        }
    }

    public CasemasterResult apply(final Patient patient) {

        final List<PatientCase> patientCases = new ArrayList<>();
        final List<CasemasterError> errors = new ArrayList<>();
        final List<CasemasterWarning> warnings = new ArrayList<>();

        // Any non-positive quantity stops processing, and the result then holds that one error and
        // no cases.
        if (!this.checkInvalidCodes(patient, errors)) {
            return new CasemasterResult(patientCases, errors, warnings);
        }

        // first iteration, assign capitulum
        assignCapitulumToSessions(patient);

        // Tags must exist before generatePatientCases, which keeps telmed-tagged sessions out of
        // the radiation planning and therapy handling.
        assignSeparateTreatmentTags(patient, warnings);

        // second iteration, validate and assign capitulum special cases
        checkAndAssignSeparateTreatmentSpecialties(patient, errors);
        // Runs after the specialty override, so on a trigger day a session whose capitulum was
        // replaced there no longer matches NO_CAPITULUM. Such a session is removed only for a
        // missing diagnosis or a Tessiner Code.
        checkDiagnoses(patient, errors);

        // third iteration, group sessions into patient cases based on capitulum
        this.generatePatientCases(patient, patientCases, errors);

        return new CasemasterResult(patientCases, errors, warnings);
    }

    /**
     * This method checks for non-positive quantities, which are used for Storno and other correction positions.
     *
     * @param patient patient
     * @param errors list of errors where an error will be added on invalid codes
     * @return true if all codes are valid
     */
    private boolean checkInvalidCodes(final Patient patient, final List<CasemasterError> errors) {
        // Returns at the first offending position, so at most one error is recorded. Zero counts
        // as invalid, as do negative values.
        for (final Session session : patient.getSessions()) {
            for (final Service service : session.getServices()) {
                if (service.number <= 0) {
                    errors.add(new CasemasterError(
                            "Invalid service number/quantity '" + service.number + "' for service '" + service.code + "' (probably Storno/Cancellation or other correction positions). " +
                                    "All positions must be balanced before applying the Casemaster.",
                            CasemasterError.CasemasterErrorType.NEGATIVE_NUMBER, session));
                    return false;
                }
            }
            for (final Tarpo tarpo : session.getTarpos()) {
                if (tarpo.number <= 0.0) {
                    errors.add(new CasemasterError(
                            "Invalid tarpo number/quantity '" + tarpo.number + "' for tarpo '" + tarpo.code + "' (probably Storno/Cancellation or other correction positions). " +
                                    "All positions must be balanced before applying the Casemaster.",
                            CasemasterError.CasemasterErrorType.NEGATIVE_NUMBER, session));
                    return false;
                }
            }
        }
        return true;
    }

    private void generatePatientCases(final Patient patient, final List<PatientCase> patientCases, final List<CasemasterError> errors) {
        // Sessions are grouped by treatment identifier and the groups are handled in ascending key
        // order, which decides where held-back radiation planning sessions end up.
        final Map<String, List<Session>> sessionsByTreatment = patient.getSessions().stream()
                .collect(Collectors.groupingBy(Session::getTreatmentIdentifier));
        List<Session> radiationPlanningSessions = new ArrayList<>();
        List<String> sortedKeys = new ArrayList<>(sessionsByTreatment.keySet());
        sortedKeys.sort(String::compareTo);
        for (String key : sortedKeys) {
            List<Session> treatmentSessions = sessionsByTreatment.get(key);
            // check for radiation planning sessions already in this treatment, these have to form the start of the case,
            // if there is a radiation therapy
            List<Session> radiationPlanningSessionsInThisTreatment = new ArrayList<>();
            for (Session session : treatmentSessions) {
                // A non-telmed session with planning codes but no remaining therapy code is held
                // back instead of opening a case of its own.
                if (!isStrictlySeparate(session) && isRadiationPlanning(session) && !isRadiationTherapy(session)) {
                    radiationPlanningSessionsInThisTreatment.add(session);
                }
            }
            for (Session session : radiationPlanningSessionsInThisTreatment) {
                radiationPlanningSessions.add(session);
                // Taking these sessions out of the group keeps them from setting the case id,
                // entry date or capitulum below.
                treatmentSessions.remove(session);
            }

            if (treatmentSessions.isEmpty()) { // rest sessions only radiation planning, handle them later
                continue;
            }

            PatientCase patientCase = new PatientCase();
            // Id, entry date and capitulum come from the first remaining session in the patient's
            // session order, not from the earliest date. For example, patient P1 with treatment T2
            // gives id P1_T2.
            patientCase.setId(patient.getPatientId() + "_" + treatmentSessions.get(0).getTreatmentIdentifier());
            patientCase.setBirthDate(patient.getBirthDate());
            patientCase.setEntryDate(treatmentSessions.get(0).getDate());
            patientCase.setCapitulum(treatmentSessions.get(0).getCapitulum());
            patientCase.setSex(patient.getSex());

            List<Diagnosis> diagnoses = treatmentSessions.stream().map(s -> s.getDiagnosis()).collect(Collectors.toList());
            // Only the first session with a non-empty diagnosis supplies the case diagnosis. A
            // case without any such session gets no diagnosis.
            diagnoses.removeIf(d -> d == null || d.code.isEmpty());
            if (diagnoses.size() > 0) {
                patientCase.setDiagnosis(new Diagnosis(diagnoses.get(0)));
            }
            boolean isRadiationTherapy = false;
            for (Session session : treatmentSessions) {
                if (!isStrictlySeparate(session) && isRadiationTherapy(session)) {
                    isRadiationTherapy = true;
                    break;
                }
            }
            // Every planning session held so far, from this key or earlier ones, is put in front
            // of the first treatment with radiation therapy and then cleared, so it joins one case
            // only. For example, if T1 has only a planning session and T2 has therapy, the case
            // P1_T2 starts with the T1 session.
            if (isRadiationTherapy) {
                treatmentSessions.addAll(0, radiationPlanningSessions);
                radiationPlanningSessions = new ArrayList<>();
            }

            // Services, tarpos and drugs are copied, so the case does not hold the session's own
            // objects.
            for (Session session : treatmentSessions) {
                for (Service service : session.getServices()) {
                    patientCase.addService(new Service(service));
                }
                for (Tarpo tarpo : session.getTarpos()) {
                    patientCase.addTarpo(new Tarpo(tarpo));
                }
                for (Drug drug : session.getDrugs()) {
                    patientCase.addDrug(new Drug(drug));
                }
            }

            patientCases.add(patientCase);
        }

        // Planning sessions that no therapy treatment follows in key order form one case. Its id
        // and entry date come from the last of them, and no capitulum is set on it.
        if (!radiationPlanningSessions.isEmpty()) { // remaining radiation planning sessions without radiation therapy, make separate case
            PatientCase patientCase = new PatientCase();
            Session lastSession = radiationPlanningSessions.get(radiationPlanningSessions.size() - 1);
            patientCase.setId(patient.getPatientId() + "_" + lastSession.getTreatmentIdentifier());
            patientCase.setBirthDate(patient.getBirthDate());
            patientCase.setEntryDate(lastSession.getDate());
            patientCase.setSex(patient.getSex());

            List<Diagnosis> diagnoses = radiationPlanningSessions.stream().map(s -> s.getDiagnosis()).collect(Collectors.toList());
            diagnoses.removeIf(d -> d == null || d.code.isEmpty());
            if (diagnoses.size() > 0) {
                patientCase.setDiagnosis(new Diagnosis(diagnoses.get(0)));
            }

            for (Session session : radiationPlanningSessions) {
                for (Service service : session.getServices()) {
                    patientCase.addService(new Service(service));
                }
                for (Tarpo tarpo : session.getTarpos()) {
                    patientCase.addTarpo(new Tarpo(tarpo));
                }
                for (Drug drug : session.getDrugs()) {
                    patientCase.addDrug(new Drug(drug));
                }
            }

            patientCases.add(patientCase);
        }
    }

    /**
     * Only days where some session holds a trigger service are checked. Removing a session from
     * the patient does not change daySessions, which is a separate grouped list, so every session
     * of the day is still visited.
     */
    private void checkDiagnoses(final Patient patient, final List<CasemasterError> errors) {

        final List<Session> sessions = patient.getSessions();

        final Map<LocalDate, List<Session>> sessionsByDay = sessions.stream()
                .collect(Collectors.groupingBy(Session::getDate));

        // check diagnosis consistency on days with a trigger:
        // if a diagnosis is missing -> invalid session
        // if Tessiner Code in a session with a trigger -> invalid session
        // if Tessiner Code in another session of the day -> all sessions of the day invalid
        // if ICD diagnosis without valid capitulum -> invalid session
        for (List<Session> daySessions : sessionsByDay.values()) {
            if (!containsTrigger(daySessions)) {
                continue; // no trigger, check not necessary
            }
            for (Session session : daySessions) {
                if (session.getDiagnosis() == null || session.getDiagnosis().code.isEmpty()) {
                    errors.add(new CasemasterError("Missing or invalid ICD diagnosis '" +
                            (session.getDiagnosis() == null ? "" : session.getDiagnosis().code) + "'",
                            CasemasterError.CasemasterErrorType.MISSING_OR_INVALID_DIAGNOSIS, session));
                    patient.removeSession(session);
                } else if (session.getDiagnosis().type == Diagnosis.DiagnosisType.TESSINER_CODE) {
                    // When the Tessiner Code sits in the trigger session itself, only that session
                    // is removed. In a session without a trigger, it removes every session of that
                    // day, each with its own error.
                    if (containsTrigger(session)) {
                        errors.add(new CasemasterError("Tessiner Code diagnosis '" + session.getDiagnosis().code + "' " +
                                "in session with trigger position, but only ICD diagnosis allowed.",
                                CasemasterError.CasemasterErrorType.TESSINER_CODE_IN_TRIGGER_POSITION_SESSION, session));
                        patient.removeSession(session);
                    } else {
                        for(final Session everySession: daySessions) {
                            errors.add(new CasemasterError("Tessiner Code diagnosis '" + session.getDiagnosis().code + "' " +
                                    "is on the same day as a session with trigger positions, but only ICD diagnosis allowed.",
                                    CasemasterError.CasemasterErrorType.TESSINER_CODE_AND_TRIGGER_SESSION_ON_SAME_DAY, everySession));
                            patient.removeSession(everySession);
                        }
                    }
                }
                else if (session.getCapitulum().equals("NO_CAPITULUM")) {
                    // capitulum is assigned and not valid
                    errors.add(new CasemasterError("Missing or invalid ICD diagnosis '" +
                            (session.getDiagnosis() == null ? "" : session.getDiagnosis().code) + "'",
                            CasemasterError.CasemasterErrorType.MISSING_OR_INVALID_DIAGNOSIS, session));
                    patient.removeSession(session);
                }
            }
        }
    }

    private void checkAndAssignSeparateTreatmentSpecialties(final Patient patient, final List<CasemasterError> errors) {
        for (final Session session : patient.getSessions()) {
            // The specialty is compared after Code.cleanCode, but the new capitulum uses the raw
            // specialty plus the session number. For example, specialty S in session 3 gives
            // S_Session3, which sets each such session apart from others of the same specialty.
            if (separateTreatmentSpecialties.codes.contains(Code.cleanCode(session.getSpecialty()))) {
                session.setCapitulum(session.getSpecialty() + "_Session" + session.number);
            }
        }
    }

    private void assignCapitulumToSessions(final Patient patient) {
        for (final Session session : patient.getSessions()) {
            // Sessions without a usable diagnosis get NO_CAPITULUM, which checkDiagnoses later
            // treats as invalid on trigger days.
            if (session.getDiagnosis() == null || session.getDiagnosis().code.isEmpty()) {
                session.setCapitulum("NO_CAPITULUM");
            } else if (session.getDiagnosis().type == Diagnosis.DiagnosisType.ICD) {
                // The ICD diagnosis is evaluated alone in a temporary case, and the grouper's
                // group becomes the capitulum.
                PatientCase patientCase = new PatientCase();
                patientCase.setDiagnosis(new Diagnosis(session.getDiagnosis()));
                capAssignmentPCS.evaluate(patientCase);
                session.setCapitulum(patientCase.getGrouperResult().group);
            } else if (session.getDiagnosis().type == Diagnosis.DiagnosisType.TESSINER_CODE) {
                // Tessiner Codes map to TC_ plus their first character, so X12 gives TC_X. The
                // empty code was excluded above, so substring cannot fail.
                String capitulum = "TC_" + session.getDiagnosis().code.substring(0, 1);
                session.setCapitulum(capitulum);
            }
            // other diagnosis types leave the capitulum unchanged
        }
    }

    /**
     * True as soon as one session in the list holds a service from the trigger table.
     */
    private boolean containsTrigger(final List<Session> daySessions) {
        for (final Session session : daySessions) {
            if (containsTrigger(session)) {
                return true;
            }
        }
        return false;
    }

    private boolean containsTrigger(final Session session) {
        return containsServiceOf(session, triggerTable);
    }

    /**
     * Marks sessions that are treated separately. Sessions of the medical specialty M850.05 (radio-oncology) are
     * always tagged. From the application year 2027 of the cap assignment PCS on, sessions with telmed cardiac
     * insufficiency (monitoring) services are tagged as well.
     *
     * @param patient the patient with the sessions
     * @param warnings list of warnings where a warning will be added on mixed telmed services
     */
    private void assignSeparateTreatmentTags(final Patient patient, final List<CasemasterWarning> warnings) {
        final Integer applicationYear = capAssignmentPCS.getApplicationYear();
        // A missing application year counts as before 2027.
        final boolean separateTelmed = applicationYear != null && applicationYear >= FIRST_APPLICATION_YEAR_SEPARATE_TELMED;
        for (final Session session : patient.getSessions()) {
            // Tags are cleared first, so running apply again on the same patient does not keep
            // tags from an earlier run.
            session.clearSeparateTreatmentTags();
            // Both sides go through Code.cleanCode before comparing, while the tag added is the
            // raw constant.
            if (Code.cleanCode(RADIOONCOLOGY_SPECIALTY).equals(Code.cleanCode(session.getSpecialty()))) {
                session.addSeparateTreatmentTag(RADIOONCOLOGY_SPECIALTY);
            }
            if (!separateTelmed) {
                continue;
            }
            final boolean telmedCI = containsServiceOf(session, telmedCardiacInsufficiency);
            final boolean telmedCIMonitoring = containsServiceOf(session, telmedCardiacInsufficiencyMonitoring);
            // Monitoring wins, so a session with services from both tables gets only the
            // monitoring tag.
            if (telmedCIMonitoring) {
                session.addSeparateTreatmentTag(telmedCardiacInsufficiencyMonitoring.name);
            } else if (telmedCI) {
                session.addSeparateTreatmentTag(telmedCardiacInsufficiency.name);
            }
            checkSeparateTreatmentServices(session, telmedCI, telmedCIMonitoring, warnings);
        }
    }

    private void checkSeparateTreatmentServices(final Session session, final boolean telmedCI,
            final boolean telmedCIMonitoring, final List<CasemasterWarning> warnings) {
        // Warns once when the session has a telmed_CI service together with any service outside
        // that table.
        if (telmedCI && containsServiceNotIn(session, telmedCardiacInsufficiency)) {
            warnings.add(new CasemasterWarning("Session contains telmed_CI services together with other services.",
                    CasemasterWarning.CasemasterWarningType.TELMED_CI_WITH_OTHER_SERVICES, session));
        }
        // When monitoring is present, warns once, for the first service that is in telmed_CI but
        // not in the monitoring table.
        if (telmedCIMonitoring) {
            for (final Service service : session.getServices()) {
                if (telmedCardiacInsufficiency.codes.contains(service.code) &&
                        !telmedCardiacInsufficiencyMonitoring.codes.contains(service.code)) {
                    warnings.add(new CasemasterWarning("Session contains telmed_CI service '" + service.code +
                            "' together with telmed_CI_monitoring services.",
                            CasemasterWarning.CasemasterWarningType.TELMED_CI_AND_TELMED_CI_MONITORING_IN_SAME_SESSION, session));
                    break;
                }
            }
        }
    }

    /**
     * Only the telmed tags count here, so radio-oncology tagged sessions still take part in
     * radiation planning and therapy grouping.
     */
    private boolean isStrictlySeparate(final Session session) {
        return hasTag(session, telmedCardiacInsufficiency) ||
                hasTag(session, telmedCardiacInsufficiencyMonitoring);
    }

    private boolean hasTag(final Session session, final Table table) {
        // A missing table gives false instead of failing.
        return table != null && session.hasSeparateTreatmentTag(table.name);
    }

    /**
     * True if any service code is absent from the table. A session with no services gives false.
     */
    private boolean containsServiceNotIn(final Session session, final Table table) {
        for (final Service service : session.getServices()) {
            if (!table.codes.contains(service.code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Codes are compared as stored on the service, without cleaning.
     */
    private boolean containsServiceOf(final Session session, final Table table) {
        for (final Service service : session.getServices()) {
            if (table.codes.contains(service.code)) {
                return true;
            }
        }
        return false;
    }

    private boolean isRadiationPlanning(final Session session) {
        return containsServiceOf(session, radiationPlanningTable);
    }

    private boolean isRadiationTherapy(final Session session) {
        return containsServiceOf(session, radiationTherapyTable);
    }
}
