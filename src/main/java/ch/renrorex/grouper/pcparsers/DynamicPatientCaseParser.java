/*
 * Reads semicolon-delimited patient case lines into PatientCase objects, using a column layout
 * that must be set up beforehand. convertHeader runs first: it splits and normalizes the header
 * line, keeps a null placeholder for each unknown column and collects warnings. Only at its end
 * does it store the header and type map that parse reads. parse walks the stored header by index
 * and pairs each name with the field at the same position. It fills fixed PatientCase fields or
 * typed dynamic values, and '|' separates items inside list fields.
 */
package ch.renrorex.grouper.pcparsers;

import ch.renrorex.Diagnosis;
import ch.renrorex.Drug;
import ch.renrorex.PatientCase;
import ch.renrorex.Service;
import ch.renrorex.Tarpo;
import ch.renrorex.grouper.PatientClassificationSystem;
import ch.renrorex.grouper.ast.Expression;
import ch.renrorex.util.SharedUtils;

import com.google.common.base.Splitter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Dynamic Parser for patient cases that stores all variables from the header
 * and dynamically parses fields based on their defined types.
 */
public class DynamicPatientCaseParser {

    /**
     * The byte order mark that may start a file's first line; convertHeader strips it so the first
     * column name matches.
     */
    public static final String UTF8_BOM = "\uFEFF";

    /**
     * Fields are trimmed, so " 42 " is read as "42".
     */
    private static final Splitter FIELD_DELIMITER = Splitter.on(';').trimResults();
    private static final Splitter ARRAY_DELIMITER = Splitter.on('|').trimResults();

    /**
     * Both fields stay null until convertHeader runs, and parse depends on them.
     */
    private List<String> header = null;
    private Map<String, Expression.ExpressionType> variableDefinitions = null;

    public PatientCase parse(String pcString) throws ParseException {
        PatientCase pc = new PatientCase();
        List<String> values = FIELD_DELIMITER.splitToList(pcString);

        for (int i = 0; i < this.header.size(); i++) {
            String var = this.header.get(i);
            // A null entry marks a column that convertHeader did not recognise, so its value is
            // ignored.
            if (var == null) continue;

            // Fields are matched by position, so a line with fewer fields than the header throws
            // IndexOutOfBoundsException, and extra trailing fields are never read.
            String value = values.get(i);
            // Skip empty values except for lists
            if (value.trim().isEmpty() && variableDefinitions.get(var) != Expression.ExpressionType.LIST) {
                continue;
            }

            switch (var) {
                case "diagnoses":
                    // An empty value reaches this point only when the name is typed LIST, so each
                    // fixed list case re-checks and leaves the case unchanged.
                    if (value.trim().isEmpty()) break;
                    List<String> diagnoses = ARRAY_DELIMITER.splitToList(value);
                    for (int j = 0; j < diagnoses.size(); j++) {
                        // The first code becomes the main diagnosis and the rest become secondary,
                        // e.g. "A|B|C" gives main A and secondaries B and C.
                        if (j == 0) {
                            pc.setMainDiagnosis(new Diagnosis(diagnoses.get(j)));
                        } else {
                            pc.addSecondaryDiagnosis(new Diagnosis(diagnoses.get(j)));
                        }
                    }
                    break;
                case "main_diagnosis":
                    if (value.trim().isEmpty()) break;
                    pc.setMainDiagnosis(new Diagnosis(value.trim()));
                    break;
                case "secondary_diagnoses":
                    if (value.trim().isEmpty()) break;
                    List<String> secondaryDiagnoses = ARRAY_DELIMITER.splitToList(value);
                    for (int j = 0; j < secondaryDiagnoses.size(); j++) {
                        pc.addSecondaryDiagnosis(new Diagnosis(secondaryDiagnoses.get(j)));
                    }
                    break;
                case "drugs":
                    if (value.trim().isEmpty()) break;
                    Iterable<String> drugs = ARRAY_DELIMITER.split(value);
                    for (String drug : drugs) {
                        pc.addDrug(new Drug(drug));
                    }
                    break;
                case "tarpos":
                    if (value.trim().isEmpty()) break;
                    Iterable<String> tarpos = ARRAY_DELIMITER.split(value);
                    for (String tarpo : tarpos) {
                        pc.addTarpo(new Tarpo(tarpo));
                    }
                    break;
                case "services":
                    if (value.trim().isEmpty()) break;
                    Iterable<String> services = ARRAY_DELIMITER.split(value);
                    for (String service : services) {
                        pc.addService(new Service(service));
                    }
                    break;
                case "id":
                    pc.setId(value);
                    break;
                case "age_years":
                    pc.setAgeYears(SharedUtils.safeParseInteger(value));
                    break;
                case "sex":
                    pc.setSex(value);
                    break;
                case "birth_date":
                    pc.setBirthDate(SharedUtils.parseDate(value));
                    break;
                case "entry_date":
                    pc.setEntryDate(SharedUtils.parseDate(value));
                    break;
                case "age_days":
                    pc.setAgeDays(SharedUtils.safeParseInteger(value));
                    break;
                case "age_months":
                    pc.setAgeMonths(SharedUtils.safeParseInteger(value));
                    break;
                default: {
                    // Handle dynamic variables
                    Expression.ExpressionType type = variableDefinitions.get(var);
                    // Text values are stored as read, numbers and dates are converted by
                    // SharedUtils, and lists are split on '|'.
                    switch (type) {
                        case STRING:
                        case CODE:
                            pc.setDynamicString(var, value);
                            break;
                        case NUMBER:
                            pc.setDynamicNumber(var, SharedUtils.safeParseNumber(value));
                            break;
                        case DATE:
                            pc.setDynamicDate(var, SharedUtils.parseDate(value));
                            break;
                        case LIST:
                            // An empty field gives an empty list rather than a list with one empty
                            // item, which is what splitting "" would produce.
                            List<String> vals = value.trim().isEmpty() ? new ArrayList<>() :
                                ARRAY_DELIMITER.splitToList(value);
                            pc.setDynamicList(var, vals);
                            break;
                    }
                    break;
                }
            }
        }
        return pc;
    }

    /**
     * Checks the header against the shared PatientCase variable map.
     */
    public List<String> convertHeader(String headerLine) {
        return convertHeader(headerLine, PatientCase.VARIABLE_DEFINITIONS);
    }

    public List<String> convertHeader(String headerLine, Map<String, Expression.ExpressionType> variableDefinitions) {
        // A null line is treated as an empty header.
        if (headerLine == null) headerLine = "";

        // Handle BOM if present
        if (headerLine.startsWith(UTF8_BOM)) {
            headerLine = headerLine.substring(1);
        }

        List<String> headerVars = FIELD_DELIMITER.splitToList(headerLine);

        ArrayList<String> convertedHeaderVars = new ArrayList<>();
        ArrayList<String> warnings = new ArrayList<>();

        for (int i = 0; i < headerVars.size(); i++) {
            // Keeps only the part before the first colon, e.g. "age_years:int" becomes
            // "age_years".
            String var = headerVars.get(i).split(":", 2)[0];

            // Use the shared normalization method
            String varNormed = PatientClassificationSystem.normalizedVariableName(var, true);

            // A name is accepted if either normalized form is a defined key, but the header always
            // stores the first form.
            if (!variableDefinitions.containsKey(varNormed) && !variableDefinitions.containsKey(PatientClassificationSystem.normalizedVariableName(var, false))) {
                warnings.add("Variable " + var + " does not exist!");
                // The null keeps this column's index, so parse still pairs each later name with
                // the right field.
                convertedHeaderVars.add(null);
            } else {
                convertedHeaderVars.add(varNormed);
            }
        }

        // Check that all PCS variables are present in the header
        PatientClassificationSystem tempPcs = new PatientClassificationSystem();
        // Registering every accepted name in a scratch PatientClassificationSystem gives the set
        // of provided names; each defined name missing from that set adds a warning.
        for (String variableName : convertedHeaderVars) {
            tempPcs.addVariable(variableName, null);
        }

        Set<String> providedVars = tempPcs.getVariables().keySet();
        for (String v : variableDefinitions.keySet()) {
            if (!providedVars.contains(v)) {
                warnings.add("Variable " + v + " used in this PCS is not present in the input data.!");
            }
        }

        // The fields are assigned only after all checks, so parse uses the new layout from its
        // next call on.
        this.variableDefinitions = variableDefinitions;
        this.header = convertedHeaderVars;
        // Returns the warnings, not the header; the converted header is kept internally, and an
        // empty list means no warning was raised.
        return warnings;
    }
}
