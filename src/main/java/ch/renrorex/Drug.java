/*
 * Holds one drug entry, either parsed from a colon-separated string or built from separate parts,
 * and exposes its fields to the grouper as named attributes. Both field-setting constructors call
 * createAttributes last, so the attribute map is built from the final field values. The copy
 * constructor reuses the part-wise constructor and then copies the base-class fields. toString
 * rebuilds the colon-separated form, and equals compares those strings.
 */
package ch.renrorex;

import ch.renrorex.grouper.interpreter.GrouperValue;
import ch.renrorex.util.SharedUtils;

import java.text.ParseException;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

public class Drug extends Code {

    public final Number dose;
    public final String annex;
    public final String unit;
    public final String application;
    public final boolean dateValid;
    public final LocalDate date;
    public final Integer sessionNumber;

    /**
     * Fields are read by position from code:annex:application:dose:unit:date:sessionNumber.
     * Missing trailing fields become empty strings, a NaN dose, or a null date or session number.
     * A null input is treated as empty, which leaves only an empty code.
     */
    public Drug(String drugString) {
        super(drugString == null ? "" : drugString.split(":")[0]);
        String[] vars = (drugString == null ? "" : drugString).split(":");
        annex = vars.length > 1 ? vars[1] : "";
        application = vars.length > 2 ? vars[2] : "";
        dose = vars.length > 3 ? SharedUtils.safeParseNumber(vars[3]) : Double.NaN;        
        unit = vars.length > 4 ? vars[4] : "";
        LocalDate date = null;
        boolean dateValid = true;
        // dateValid stays true when no date field is present and becomes false only when parsing
        // throws, in which case date remains null.
        if (vars.length > 5) {
            try {
                date = SharedUtils.parseDate(vars[5]);
            } catch (ParseException ex) {
                dateValid = false;
            }
        }
        this.dateValid = dateValid;
        this.date = date;
        Integer sessionNumber = null;
        if (vars.length > 6) {
            Number parsedSessionNumber = SharedUtils.safeParseNumber(vars[6]);
            // intValue drops any fractional part, so a parsed session number of 3.7 is stored as
            // 3.
            sessionNumber = (parsedSessionNumber == null ? null : parsedSessionNumber.intValue());
        }        
        this.sessionNumber = sessionNumber;
        createAttributes();
    }

    public Drug(String code, String annex, String application, Number dose, String unit, LocalDate date, Integer sessionNumber) {
        // Only the text before the first colon is kept as the code. Here dateValid simply records
        // whether a date was passed.
        super(code == null ? "" : code.split(":")[0]);
        this.annex = annex;
        this.application = application;
        this.dose = dose;
        this.unit = unit;
        this.date = date;
        this.sessionNumber = sessionNumber;
        this.dateValid = date != null;
        createAttributes();
    }
    
    private void createAttributes() {
        Map<String, GrouperValue> attributes = new HashMap<>();
        attributes.put("annex", new GrouperValue(annex));
        attributes.put("application", new GrouperValue(application));
        attributes.put("dose", new GrouperValue(dose));
        attributes.put("unit", new GrouperValue(unit));
        attributes.put("date", new GrouperValue(date));
        attributes.put("sessionNumber", new GrouperValue(sessionNumber));
        setAttributes(attributes);
    }

    public Drug(Drug other) {
        this(other.code, other.annex, other.application, other.dose, other.unit, other.date, other.sessionNumber);
        super.copyFields(other);
    }

    @Override
    public boolean equals(Object anObject) {
        if (!(anObject instanceof Drug)) {
            return false;
        }
        if (anObject == this) {
            return true;
        }
        final Drug drug = (Drug) anObject;
        // Equality is decided by the printed form, so two drugs whose fields print identically
        // compare equal.
        return toString().equals(drug.toString());
    }

    @Override
    public String toString() {
        // Null fields and a NaN dose print as empty, so a drug parsed from "C" prints as
        // "C::::::", which is seven fields joined by six colons.
        return String.join(":",
                code,
                annex == null ? "" : annex,
                application == null ? "" : application,
                (dose==null || (dose instanceof Double && ((Double)dose).isNaN())) ? "" : dose.toString(),
                unit == null ? "" : unit,
                date == null ? "" : PatientCase.formatDate(date),
                sessionNumber == null ? "" : sessionNumber.toString());
    }

}
