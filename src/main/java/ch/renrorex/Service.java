/*
 * Holds one billed service with its side, date, count and optional session number, and exposes
 * these to the grouper as attributes. It can be parsed from a colon-separated string, built from
 * parts, or copied. An optional reference service forms a chain that getUniqueIdentifier walks
 * recursively. toString produces the colon form, and equals compares those strings.
 */
package ch.renrorex;

import ch.renrorex.grouper.interpreter.GrouperValue;
import ch.renrorex.mapper.ServiceCatalog;
import ch.renrorex.util.SharedUtils;

import java.text.ParseException;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

public class Service extends Code {

    public final LocalDate date;
    public final int number;
    public final boolean dateValid;
    public final Side side;
    public final Integer sessionNumber;
    /**
     * Optional link to another service. It is shared, not copied, by the copy constructor, and it
     * is included in the unique identifier.
     */
    private Service referenceService;
            
    public Service(String code, Side side, int number, LocalDate date, Integer sessionNumber) {
        super(code);
        this.side = side;
        this.number = number;
        this.date = date;
        this.dateValid = date != null;
        this.sessionNumber = sessionNumber;
        createAttributes();
    }

    /**
     * Fields are read by position from code:side:date:number:sessionNumber. The count defaults to
     * 1 when it is missing or unparseable, so "X" and "X:::abc" both get a number of 1.
     */
    public Service(String code) {
        super(code == null ? "" : code.split(":")[0]);
        code = (code == null ? "" : code);
        String[] vars = code.split(":");
        String side = "";
        if (vars.length > 1) {
            side = vars[1];
        }
        this.side = Side.fromString(side);
        LocalDate date = null;
        boolean dateValid = true;
        if (vars.length > 2) {
            try {
                date = SharedUtils.parseDate(vars[2]);
            } catch (ParseException ex) {
                dateValid = false;
            }
        }
        this.dateValid = dateValid;
        this.date = date;
        Number number = 1;
        if (vars.length > 3) {
            number = SharedUtils.safeParseNumber(vars[3]);
        }
        this.number = number == null ? 1 : number.intValue();
        Integer sessionNumber = null;
        if (vars.length > 4) {
            Number parsedSessionNumber = SharedUtils.safeParseNumber(vars[4]);
            sessionNumber = (parsedSessionNumber == null ? null : parsedSessionNumber.intValue());
        }        
        this.sessionNumber = sessionNumber;
        createAttributes();
    }
        
    public Service(Service other) {
        super(other.code);
        this.side = other.side;
        this.number = other.number;
        this.date = other.date;
        // dateValid is recomputed from the date rather than copied. A copy of a service parsed
        // without a date therefore has dateValid false.
        this.dateValid = date != null;
        this.sessionNumber = other.sessionNumber;        
        createAttributes();
        this.referenceService = other.referenceService;
        super.copyFields(other);
    }
    
    private void createAttributes() {
        Map<String, GrouperValue> attributes = new HashMap<>();
        attributes.put("date", new GrouperValue(date));
        attributes.put("side", new GrouperValue(String.valueOf(side)));
        attributes.put("number", new GrouperValue(number));
        attributes.put("sessionNumber", new GrouperValue(sessionNumber));
        setAttributes(attributes);
    }
    
    public Service getReferenceService() {
        return referenceService;
    }
    
    public void setReferenceService(Service referenceService) {
        this.referenceService = referenceService;
    }

    /**
     * The side is left empty when it is null, NONE or UNKNOWN, while the count is always printed.
     * So the string "X" prints as "X:::1:" if Side.fromString maps an empty string to one of those
     * three values.
     */
    @Override
    public String toString() {
        return String.join(":", code,
                side == null || side == Side.NONE || side == Side.UNKNOWN ? "" : side.name(),
                date == null ? "" : PatientCase.formatDate(date),
                String.valueOf(number),
                sessionNumber == null ? "" : sessionNumber.toString());
    }

    @Override
    public boolean equals(Object anObject) {
        if (!(anObject instanceof Service)) {
            return false;
        }
        if (anObject == this) {
            return true;
        }
        final Service service = (Service) anObject;
        // Since only printed fields are compared, services that differ only in dateValid or
        // referenceService are equal.
        return toString().equals(service.toString());
    }
    
    /**
     * Builds code + "_" + side, followed by "_" and the reference service's identifier for each
     * link in the chain. The side is replaced by NONE only when the catalog has an entry for the
     * code and that entry has no side. Codes missing from the catalog keep their side.
     */
    public String getUniqueIdentifier(ServiceCatalog serviceCatalog) {
        boolean deleteSide = serviceCatalog.getEntry(code)!=null && !serviceCatalog.getEntry(code).hasSide;
        return code + "_" + (deleteSide ? Side.NONE : side) + (referenceService!=null ? "_" + referenceService.getUniqueIdentifier(serviceCatalog) : "");
    }
}
