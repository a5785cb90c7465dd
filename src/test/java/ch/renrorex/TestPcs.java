/*
 * Builds classification system JSON as text for tests: leaf, node and chapter nest into a tree,
 * table and pcs wrap the tree with tables and a fixed set of variables, read turns the text into a
 * system, and group parses one CSV line and evaluates the system on it. Values are inserted as
 * they are, except for double quotes in logic, so names and codes must not contain quotes or
 * backslashes.
 */
package ch.renrorex;

import ch.renrorex.grouper.ClassificationSystemReader;
import ch.renrorex.grouper.PatientClassificationSystem;
import ch.renrorex.grouper.parser.ParseError;
import ch.renrorex.grouper.pcparsers.DynamicPatientCaseParser;

import com.google.gson.JsonParser;

/**
 * Builds classification systems in the JSON form ClassificationSystemWriter writes, for tests.
 */
public final class TestPcs {

    private TestPcs() {
    }

    /**
     * A leaf's id equals its class name, and its children array is empty.
     */
    public static String leaf(String classname, int rank) {
        return "{\"id\":\"" + classname + "\",\"classname\":\"" + classname + "\",\"rank\":" + rank + ",\"children\":[]}";
    }

    public static String node(String id, int rank, String logic, String... children) {
        // Quotes in the logic are escaped so it stays a valid JSON string; the children are pasted
        // in as JSON already built.
        return "{\"id\":\"" + id + "\",\"logic\":\"" + logic.replace("\"", "\\\"") + "\",\"rank\":" + rank
                + ",\"children\":[" + String.join(",", children) + "]}";
    }

    public static String chapter(String code, int rank, String logic, String... children) {
        // Inserts the chapter fields right after the first opening brace, which belongs to this
        // node's own object, not to a child.
        return node(code, rank, logic, children).replaceFirst("\\{", "{\"chapter_entry\":true,\"chapter_code\":\"" + code + "\",");
    }

    public static String table(String name, String... codes) {
        return "{\"name\":\"" + name + "\",\"table_type\":\"services\",\"codes\":[\"" + String.join("\",\"", codes) + "\"]}";
    }

    /**
     * A system whose start node has the given children, with the variables of the case CSV header
     * id;age_years;sex;diagnoses;tarpos;services.
     */
    public static String pcs(boolean multilabel, int applicationYear, String tables, String... children) {
        // application_year is written as a string and multilabel as a JSON boolean; the root has
        // rank 1 and empty logic.
        return "{\"application_year\":\"" + applicationYear + "\",\"multilabel\":" + multilabel + ",\"class_variable_name\":\"group\","
                + "\"start_node\":" + node("root", 1, "", children) + ",\"tables\":[" + tables + "],\"variables\":["
                + variable("id", "string") + "," + variable("age_years", "number") + "," + variable("sex", "string") + ","
                + variable("diagnosis", "code") + "," + variable("diagnoses", "list") + "," + variable("tarpos", "list") + ","
                + variable("services", "list") + "]}";
    }

    private static String variable(String name, String type) {
        // isarray is true exactly for the list type.
        return "{\"field_name\":\"" + name + "\",\"isarray\":" + type.equals("list") + ",\"variable_type\":\"" + type + "\"}";
    }

    public static PatientClassificationSystem read(String json) throws ParseError {
        return new ClassificationSystemReader().readJSON(JsonParser.parseString(json).getAsJsonObject());
    }

    /**
     * Groups a line of a case CSV with the header id;age_years;sex;diagnoses;tarpos;services.
     */
    public static PatientCase group(PatientClassificationSystem pcs, String line) throws Exception {
        DynamicPatientCaseParser parser = new DynamicPatientCaseParser();
        // The header must be converted with the system's variables before parse is called.
        parser.convertHeader("id;age_years;sex;diagnoses;tarpos;services", pcs.getVariables());
        PatientCase pc = parser.parse(line);
        pcs.evaluate(pc);
        return pc;
    }
}
