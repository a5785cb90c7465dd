/*
 * Holds one tariff position with its quantity, tariff, amount, date, optional session number and
 * side. It can be built from explicit values, from a colon-separated string, or as a copy of
 * another instance. Every constructor fills the final fields and then calls createAttributes,
 * which stores a snapshot of those values as GrouperValue attributes. toString writes the fields
 * back in the same colon layout that the string constructor reads, and equals compares those
 * strings. A reference to another instance and a private list of Service objects can be attached
 * after construction.
 */
package ch.renrorex;

import ch.renrorex.grouper.interpreter.GrouperValue;
import ch.renrorex.util.SharedUtils;

import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tarpo extends Code {
    public final String tariff;
    public final double number;
    public final LocalDate date;
    /**
     * Unlike the other fields this one is not final, but the amount attribute is captured once in
     * createAttributes, so assigning it later leaves that attribute at the old value.
     */
    public double amount;
    /**
     * Set from whether a date is present. In the string constructor it is also true when no date
     * field is given, and false only when parseDate throws.
     */
    public final boolean dateValid;
    public final Integer sessionNumber;
    public final Side side;

    private Tarpo referenceTarpo;
    /**
     * Kept as a private copy. getServices returns an empty list while this is null.
     */
    private transient List<Service> services;

    /**
     * Field positions in the colon-separated form. Positions 5 and 6 are written empty by toString
     * and never read.
     */
    private static final int SESSION_NUMBER = 7;
    private static final int SIDE = 8;

    public Tarpo(String code, String tariff, int number, LocalDate date, double amount) {
        super(code);
        this.tariff = tariff;
        this.number = number;
        this.date = date;
        this.amount = amount;
        this.dateValid = date != null;
        this.sessionNumber = null;
        this.side = Side.NONE;


        createAttributes();
    }

    public Tarpo(String code, String tariff, double number, LocalDate date, double amount, Integer sessionNumber, Side side) {
        super(code);
        this.tariff = tariff;
        this.number = number;
        this.date = date;
        this.amount = amount;
        this.dateValid = date != null;
        this.sessionNumber = sessionNumber;
        this.side = side;

        createAttributes();
    }

    /**
     * Splits on ':' and fills absent parts with defaults: number 1.0, tariff "001", amount 0.0, no
     * date, no session and side NONE. For example "AB:2:007:12.5" gives code AB, number 2.0,
     * tariff 007, amount 12.5 and no date, while a null code gives an empty code with all
     * defaults.
     */
    public Tarpo(String code) {
        super(code == null ? "" : code.split(":")[0]);
        String[] vars = code == null ? new String[0] : code.split(":");
        // number
        Number number = 1;
        if (vars.length > 1) {
            number = SharedUtils.safeParseNumber(vars[1]);
        }
        // A null from safeParseNumber falls back to 1.0.
        this.number = number == null ? 1.0 : number.doubleValue();
        // tariff
        String tariff = "001";
        if (vars.length > 2) {
            tariff = vars[2];
        }
        this.tariff = tariff;
        // amount
        Number amount = 0.0;
        if (vars.length > 3) {
            amount = SharedUtils.safeParseNumber(vars[3]);
        }
        this.amount = amount == null ? 0.0 : amount.doubleValue();
        // date
        LocalDate date = null;
        boolean dateValid = true;
        if (vars.length > 4) {
            try {
                date = SharedUtils.parseDate(vars[4]);
            } catch (ParseException e) {
                dateValid=false;
            }
        }
        this.dateValid=dateValid;
        this.date = date;
        // session
        Integer sessionNumber = null;
        if (vars.length > SESSION_NUMBER) {
            Number parsedSessionNumber = SharedUtils.safeParseNumber(vars[SESSION_NUMBER]);
            sessionNumber = parsedSessionNumber == null ? null : parsedSessionNumber.intValue();
        }
        this.sessionNumber = sessionNumber;
        // side
        this.side = vars.length > SIDE ? Side.fromString(vars[SIDE]) : Side.NONE;

        createAttributes();
    }

    public Tarpo(Tarpo other) {
        this(other, other.number);
    }

    /**
     * Copies every field except the quantity, which is replaced. The service list is duplicated,
     * so the two instances never share one list.
     */
    public Tarpo(Tarpo other, double number) {
        super(other.code);
        this.tariff = other.tariff;
        this.number = number;
        this.date = other.date;
        this.amount = other.amount;
        this.dateValid = date != null;
        this.sessionNumber = other.sessionNumber;
        this.side = other.side;


        createAttributes();

        this.referenceTarpo = other.referenceTarpo;
        this.services = other.services == null ? null : new ArrayList<>(other.services);
        this.copyFields(other);
    }

    /**
     * Builds the attribute map from the current field values and stores side as its string form,
     * or null when side is null.
     */
    private void createAttributes() {
        Map<String, GrouperValue> attributes = new HashMap<>();
        attributes.put("date", new GrouperValue(this.date));
        attributes.put("amount", new GrouperValue(this.amount));
        attributes.put("number", new GrouperValue(this.number));
        attributes.put("tariff", new GrouperValue(this.tariff));
        attributes.put("sessionNumber", new GrouperValue(this.sessionNumber));
        attributes.put("side", new GrouperValue(this.side != null ? this.side.toString() : null));
        this.setAttributes(attributes);
    }

    @Override
    public String toString() {
        // Joins nine fields with colons: code, number, tariff, amount, formatted date, two empty
        // fields, session number and side name. Null values and Side.NONE become empty, and number
        // prints as a double, so quantity 2 appears as 2.0.
        return String.join(":", code, String.valueOf(number), tariff == null ? "" : tariff, String.valueOf(amount),
                date == null ? "" : PatientCase.formatDate(date), "", "", sessionNumber==null?"":sessionNumber.toString(),
                side != null && side != Side.NONE ? side.name() : "");
    }

    public Tarpo getReferenceTarpo() {
        return referenceTarpo;
    }

    public void setReferenceTarpo(Tarpo referenceTarpo) {
        this.referenceTarpo = referenceTarpo;
    }

    public List<Service> getServices() {
        // Callers get a read-only view, or an empty list when no services were set.
        return services == null ? Collections.emptyList() : Collections.unmodifiableList(services);
    }

    public void setServices(List<Service> services) {
        this.services = services == null ? null : new ArrayList<>(services);
    }

    @Override
    public boolean equals(Object anObject) {
        if (!(anObject instanceof Tarpo)) {
            return false;
        }
        if (anObject == this) {
            return true;
        }
        Tarpo tarpo = (Tarpo) anObject;
        return toString().equals(tarpo.toString());
    }
}
