/*
 * Turns PatientCase objects into semicolon-delimited text lines whose columns follow the header
 * list given at construction, so encodeHeader and encode produce matching lines. encode walks the
 * header and reads each name from a fixed getter. Names without a fixed getter are read from the
 * case's dynamic values, using the type given in the variable map. Null values become empty
 * fields, and list values are flattened into one field joined with '|'.
 */
package ch.renrorex.grouper.pcencoders;

import ch.renrorex.PatientCase;
import ch.renrorex.grouper.ast.Expression;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DynamicPatientCaseEncoder {
    /**
     * Separates columns and writes a null entry as an empty field rather than the text null, e.g.
     * ["A", null, "B"] becomes "A;;B".
     */
    private static final Joiner FIELD_DELIMITER = Joiner.on(';').useForNull("");
    /**
     * Joins list items inside one column, e.g. [X, Y] becomes "X|Y".
     */
    private static final Joiner ARRAY_DELIMITER = Joiner.on('|').skipNulls();

    private List<String> header = null;
    /**
     * Maps names that have no fixed getter to their type; encode consults it only in its default
     * branch.
     */
    private Map<String, Expression.ExpressionType> variableDefinitions = null;

    public DynamicPatientCaseEncoder(Map<String, Expression.ExpressionType> variableDefinitions, List<String> header) {
        this.variableDefinitions = variableDefinitions;
        this.header = header;
    }

    /**
     * Uses the shared PatientCase variable map for the dynamic columns.
     */
    public DynamicPatientCaseEncoder(List<String> header) {
        this.variableDefinitions = PatientCase.VARIABLE_DEFINITIONS;
        this.header = header;
    }

    /**
     * Uses the same delimiter as encode, so the header line has one column per encoded field.
     */
    public String encodeHeader() {
        return FIELD_DELIMITER.join(this.header);
    }

    /**
     * Encodes a patient case as a single delimited line,
     * with one field per header variable in header order.
     */
    public String encode(PatientCase pc) {
        // add(i, ...) acts as an append only because each earlier pass added exactly one value,
        // which keeps the list size equal to i.
        List<String> pcVariables = new ArrayList<>(this.header.size());

        for (int i = 0; i < this.header.size(); i++) {
            String var = this.header.get(i);
            // Several header spellings map to one getter, e.g. both "age" and "age_years" write
            // getAgeYears().
            switch (var) {
                case "diagnoses":
                    pcVariables.add(i, this.encodeList(pc.getDiagnoses()));
                    break;
                case "secondary_diagnoses":
                    pcVariables.add(i, this.encodeList(pc.getSecondaryDiagnoses()));
                    break;
                case "main_diagnosis":
                case "diagnosis":
                    pcVariables.add(i, this.toStringOrEmpty(pc.getMainDiagnosis()));
                    break;
                case "tarpos":
                    pcVariables.add(i, this.encodeList(pc.getTarpos()));
                    break;
                case "services":
                    pcVariables.add(i, this.encodeList(pc.getServices()));
                    break;
                case "drugs":
                    pcVariables.add(i, this.encodeList(pc.getDrugs()));
                    break;
                case "case_number":
                case "key":
                case "id":
                case "ID":
                    pcVariables.add(i, this.toStringOrEmpty(pc.getId()));
                    break;
                case "age_years":
                case "age":
                    pcVariables.add(i, this.toStringOrEmpty(pc.getAgeYears()));
                    break;
                case "sex":
                    pcVariables.add(i, this.toStringOrEmpty(pc.getSex()));
                    break;
                case "birth_date":
                    pcVariables.add(i, this.toStringOrEmpty(PatientCase.formatDate(pc.getBirthDate())));
                    break;
                case "adm_date":
                case "entry_date":
                    pcVariables.add(i, this.toStringOrEmpty(PatientCase.formatDate(pc.getEntryDate())));
                    break;
                case "age_days":
                    pcVariables.add(i, this.toStringOrEmpty(pc.getAgeDays()));
                    break;
                case "age_months":
                    pcVariables.add(i, this.toStringOrEmpty(pc.getAgeMonths()));
                    break;
                default: {
                    // Handle dynamic variables
                    Expression.ExpressionType type = variableDefinitions.get(var);
                    if (type == null) {
                        // If variable is not defined, add empty field to maintain column alignment
                        System.err.println("Warning: Field '" + var + "' not defined in variable definitions. Adding empty field to maintain header structure.");
                        pcVariables.add(i, "");
                        break;
                    }

                    // The declared type picks the getter; numbers and dates go through
                    // toStringOrEmpty, so a missing value becomes an empty field.
                    switch (type) {
                        case STRING:
                        case CODE:
                            // A null string is kept in the list and is written as an empty field
                            // through FIELD_DELIMITER's useForNull.
                            pcVariables.add(i, pc.getDynamicString(var));
                            break;
                        case NUMBER:
                            pcVariables.add(i, this.toStringOrEmpty(pc.getDynamicNumber(var)));
                            break;
                        case DATE:
                            pcVariables.add(i, this.toStringOrEmpty(PatientCase.formatDate(pc.getDynamicDate(var))));
                            break;
                        case LIST:
                            pcVariables.add(i, this.encodeList(pc.getDynamicList(var)));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        return FIELD_DELIMITER.join(pcVariables);
    }

    /**
     * Gives an empty string for null, e.g. a missing age writes nothing between its two
     * semicolons.
     */
    private String toStringOrEmpty(Object o) {
        return o == null ? "" : o.toString();
    }

    /**
     * A null list and an empty list both yield an empty field. Null items become empty strings
     * first, so skipNulls never drops one and item positions are kept, e.g. [A, null, B] gives
     * "A||B".
     */
    private <T> String encodeList(List<T> list) {
        if (list == null) {
            return "";
        }
        ArrayList<String> strings = new ArrayList<>();
        for (T item : list) {
            strings.add(this.toStringOrEmpty(item));
        }
        return ARRAY_DELIMITER.join(strings);
    }
}
