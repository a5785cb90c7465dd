package ch.renrorex.grouper.pcparsers;

import ch.renrorex.Diagnosis;
import ch.renrorex.Drug;
import ch.renrorex.PatientCase;
import ch.renrorex.Service;
import ch.renrorex.Side;
import ch.renrorex.Tarpo;
import ch.renrorex.casemaster.Patient;
import ch.renrorex.casemaster.Session;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * Class for parsing JSON patient case data into {@link PatientCase} objects.<br>
 * Provides methods to convert JSON strings or {@link JsonElement} instances into {@link PatientCase} objects.<br>
 * Supports parsing patient cases, patients and sessions, including their diagnoses, services, drugs and tarpos.<br>
 * Uses a {@link Gson} instance with custom deserializers for dates and the case's sub-objects.
 *
 */
public class JsonPatientCaseParser {

    /**
     * Holds the PatientCase deserializer together with all sub-object and date deserializers.
     */
    Gson gson;

    public JsonPatientCaseParser() {

        // Dates must be ISO local dates (year-month-day with hyphens). Anything else throws
        // DateTimeParseException.
        JsonDeserializer<LocalDate> localDateDeserializer = (json, type, jsonDeserializationContext) -> LocalDate.parse(
                json.getAsJsonPrimitive().getAsString(), DateTimeFormatter.ISO_LOCAL_DATE);
        /* Declare all custom deserializers here */
        JsonDeserializer<Tarpo> tarpoDeserializer = (json, type, jsonDeserializationContext) -> {
            // A missing or JSON-null field falls back to a default: code "", tariff null, number
            // and amount 0, no date, no session number, and side UNKNOWN. side must match a Side
            // constant name exactly, or valueOf throws IllegalArgumentException.
            JsonObject object = json.getAsJsonObject();
            return new Tarpo(
                    object.has("code") && !object.get("code").isJsonNull() ? object.get("code").getAsString() : "",
                    object.has("tariff") && !object.get("tariff").isJsonNull() ? object.get("tariff").getAsString() : null,
                    object.has("number") && !object.get("number").isJsonNull() ? object.get("number").getAsDouble() : 0d,
                    object.has("date") && !object.get("date").isJsonNull() ? LocalDate.parse(object.get("date").getAsString(), DateTimeFormatter.ISO_LOCAL_DATE) : null,
                    object.has("amount") && !object.get("amount").isJsonNull() ? object.get("amount").getAsDouble() : 0d,
                    object.has("sessionNumber") && !object.get("sessionNumber").isJsonNull() ? object.get("sessionNumber").getAsInt() : null,
                    object.has("side") && !object.get("side").isJsonNull() ? Side.valueOf(object.get("side").getAsString()) : Side.UNKNOWN);
        };

        JsonDeserializer<Service> serviceDeserializer = (json, type, jsonDeserializationContext) -> {
            // Unlike Tarpo, side is read with Side.fromString and defaults to NONE, and number is
            // read as an int.
            JsonObject object = json.getAsJsonObject();
            return new Service(
                    object.has("code") && !object.get("code").isJsonNull() ? object.get("code").getAsString() : "",
                    object.has("side") && !object.get("side").isJsonNull() ? Side.fromString(object.get("side").getAsString()) : Side.NONE,
                    object.has("number") && !object.get("number").isJsonNull() ? object.get("number").getAsInt() : 0,
                    object.has("date") && !object.get("date").isJsonNull() ? LocalDate.parse(object.get("date").getAsString(), DateTimeFormatter.ISO_LOCAL_DATE) : null,
                    object.has("sessionNumber") && !object.get("sessionNumber").isJsonNull() ? object.get("sessionNumber").getAsInt() : null);
        };

        JsonDeserializer<Drug> drugDeserializer = (json, type, jsonDeserializationContext) -> {
            // code, annex, application, dose and unit are only checked for presence. They must be
            // absent rather than JSON null, because reading a JSON null as a string or number
            // throws. date and sessionNumber also accept null.
            JsonObject object = json.getAsJsonObject();
            return new Drug(
                    object.has("code") ? object.get("code").getAsString() : "",
                    object.has("annex") ? object.get("annex").getAsString() : null,
                    object.has("application") ? object.get("application").getAsString() : null,
                    object.has("dose") ? object.get("dose").getAsNumber() : null,
                    object.has("unit") ? object.get("unit").getAsString() : null,
                    object.has("date") && !object.get("date").isJsonNull() ? LocalDate.parse(object.get("date").getAsString(), DateTimeFormatter.ISO_LOCAL_DATE) : null,
                    object.has("sessionNumber") && !object.get("sessionNumber").isJsonNull() ? object.get("sessionNumber").getAsInt() : null);
        };

        JsonDeserializer<Diagnosis> diagnosisDeserializer = (json, type, jsonDeserializationContext) -> {
            // type must name a DiagnosisType constant; when it is absent or null, ICD is used.
            // code must be absent rather than JSON null.
            JsonObject object = json.getAsJsonObject();
            return new Diagnosis(
                    object.has("code") ? object.get("code").getAsString() : "",
                    object.has("type") && !object.get("type").isJsonNull() ? Diagnosis.DiagnosisType.valueOf(object.get("type").getAsString()) : Diagnosis.DiagnosisType.ICD);
        };

        /* Register all custom type adapters */
        Gson subPatientCaseGson = new GsonBuilder()
                .registerTypeAdapter(LocalDate.class, localDateDeserializer)
                .registerTypeAdapter(Tarpo.class, tarpoDeserializer)
                .registerTypeAdapter(Service.class, serviceDeserializer)
                .registerTypeAdapter(Diagnosis.class, diagnosisDeserializer)
                .registerTypeAdapter(Drug.class, drugDeserializer)
                .create();

        JsonDeserializer<PatientCase> patientCaseDeserializer = (json, type, jsonDeserializationContext) -> {
            JsonObject object = json.getAsJsonObject();
            // Accept "diagnosis" as an alias for "mainDiagnosis"
            if (object.has("diagnosis") && !object.has("mainDiagnosis")) {
                // When both keys are present, mainDiagnosis is kept and "diagnosis" is not used
                // for it.
                object.add("mainDiagnosis", object.get("diagnosis"));
            }
            // subPatientCaseGson has no PatientCase adapter. Delegating to it keeps this call from
            // re-entering this deserializer without end, while the sub-object and date adapters
            // still apply.
            return subPatientCaseGson.fromJson(object, PatientCase.class);
        };

        /* We register a type adapter for the PatientCase class, so we can use a custom deserializer.
         * The deserializers for the sub classes of PatientCase stay registered as well.
         */
        this.gson = new GsonBuilder()
                .registerTypeAdapter(LocalDate.class, localDateDeserializer)
                .registerTypeAdapter(Tarpo.class, tarpoDeserializer)
                .registerTypeAdapter(Service.class, serviceDeserializer)
                .registerTypeAdapter(Diagnosis.class, diagnosisDeserializer)
                .registerTypeAdapter(Drug.class, drugDeserializer)
                .registerTypeAdapter(PatientCase.class, patientCaseDeserializer)
                .create();
    }

    /*  ***********************PatientCase*********************** */

    /**
     * Parses a JSON string into a {@link PatientCase} object.
     *
     * @param patientCaseJSONString JSON string representing a patient case.
     * @return Parsed {@link PatientCase} object.
     * @throws JsonSyntaxException if the JSON string is malformed.
     * @throws DateTimeParseException if date fields in the JSON are not in the expected format.
     */
    public PatientCase parse(String patientCaseJSONString) throws JsonSyntaxException, DateTimeParseException {
        // Gson returns null for an empty string, so callers can receive null here.
        return gson.fromJson(patientCaseJSONString, PatientCase.class);
    }

    /**
     * Parses a {@link JsonElement} into a {@link PatientCase} object.
     *
     * @param patientCaseJSON JsonElement representing a patient case.
     * @return Parsed {@link PatientCase} object.
     * @throws JsonSyntaxException if the JsonElement is malformed.
     * @throws DateTimeParseException if date fields in the JsonElement are not in the expected format.
     */
    public PatientCase parse(JsonElement patientCaseJSON) throws JsonSyntaxException, DateTimeParseException {
        return gson.fromJson(patientCaseJSON, PatientCase.class);
    }

    /*  ***********************Session*********************** */

    /**
     * Parses a JSON string into a {@link Session} object.
     *
     * @param sessionJSONString JSON string representing a session.
     * @return Parsed {@link Session} object.
     * @throws JsonSyntaxException if the JSON string is malformed.
     * @throws DateTimeParseException if date fields in the JSON are not in the expected format.
     */
    public Session parseSession(String sessionJSONString) throws JsonSyntaxException, DateTimeParseException {
        // Sets the session back-reference on each service, tarpo, drug and the diagnosis, so every
        // child points to the session that contains it.
        Session session = gson.fromJson(sessionJSONString, Session.class);
        for (Service service : session.getServices()) {
            service.setSession(session);
        }
        for (Tarpo tarpo : session.getTarpos()) {
            tarpo.setSession(session);
        }
        for (Drug drug : session.getDrugs()) {
            drug.setSession(session);
        }
        Diagnosis diagnosis = session.getDiagnosis();
        if (diagnosis != null) {
            diagnosis.setSession(session);
        }
        return session;
    }

    /**
     * Parses a {@link JsonElement} into a {@link Session} object.
     *
     * @param sessionJSON JsonElement representing a session.
     * @return Parsed {@link Session} object.
     * @throws JsonSyntaxException if the JsonElement is malformed.
     * @throws DateTimeParseException if date fields in the JsonElement are not in the expected format.
     */
    public Session parseSession(JsonElement sessionJSON) throws JsonSyntaxException, DateTimeParseException {
        // The string form sets the session back-references as well.
        return parseSession(sessionJSON.toString());
    }

    /*  ***********************Patient*********************** */

    /**
     * Parses a JSON string into a {@link Patient} object.
     *
     * @param patientJSONString JSON string representing a patient.
     * @return Parsed {@link Patient} object.
     * @throws JsonSyntaxException if the JSON string is malformed.
     * @throws DateTimeParseException if date fields in the JSON are not in the expected format.
     */
    public Patient parsePatient(String patientJSONString) throws JsonSyntaxException, DateTimeParseException {
        return gson.fromJson(patientJSONString, Patient.class);
    }

    /**
     * Parses a {@link JsonElement} into a {@link Patient} object.
     *
     * @param patientJSON JsonElement representing a patient.
     * @return Parsed {@link Patient} object.
     * @throws JsonSyntaxException if the JsonElement is malformed.
     * @throws DateTimeParseException if date fields in the JsonElement are not in the expected format.
     */
    public Patient parsePatient(JsonElement patientJSON) throws JsonSyntaxException, DateTimeParseException {
        return gson.fromJson(patientJSON, Patient.class);
    }
}
