package ch.renrorex.util;

import ch.renrorex.PatientCase;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;

public final class SharedUtils {

    private SharedUtils() {
    }

    /**
     * Parses a yyyyMMdd date; null or blank gives null.
     *
     * @throws ParseException if the text is no such date
     */
    public static LocalDate parseDate(String date) throws ParseException {
        if (date == null || date.trim().isEmpty()) {
            return null;
        }
        try {
            return LocalDate.parse(date.trim(), PatientCase.DATE_FORMATTER);
        } catch (DateTimeParseException e) {
            throw new ParseException("Invalid date '" + date + "'", e.getErrorIndex());
        }
    }

    /**
     * Parses an integer as Integer or Long and anything else as Double, so that "5" prints back
     * as "5"; null when the text is no number.
     */
    public static Number safeParseNumber(String number) {
        if (number == null) {
            return null;
        }
        String trimmed = number.trim();
        try {
            long value = Long.parseLong(trimmed);
            return value == (int) value ? Integer.valueOf((int) value) : Long.valueOf(value);
        } catch (NumberFormatException e) {
            // not an integer, try a decimal
        }
        try {
            return Double.valueOf(trimmed);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Null when the text is no integer.
     */
    public static Integer safeParseInteger(String number) {
        if (number == null) {
            return null;
        }
        try {
            return Integer.valueOf(number.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
