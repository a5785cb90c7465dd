/*
 * Tests round trips of the case model: a CSV line parsed through a header and variable map encodes
 * back to the same text, colon forms keep their date validity, Side parsing tolerates case and
 * blanks, and the JSON parser builds cases, sessions and patients. The last two tests check that
 * the main diagnosis preprocessor replaces an invalid main diagnosis using its tariff mapping, set
 * directly or loaded from CSV files. The loading test writes those files into a folder under the
 * working directory and deletes them afterwards.
 */
package ch.renrorex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.renrorex.casemaster.Patient;
import ch.renrorex.casemaster.Session;
import ch.renrorex.grouper.ast.Expression;
import ch.renrorex.grouper.batchgrouper.PatientcaseProcessingException;
import ch.renrorex.grouper.pcencoders.DynamicPatientCaseEncoder;
import ch.renrorex.grouper.pcparsers.DynamicPatientCaseParser;
import ch.renrorex.grouper.pcparsers.JsonPatientCaseParser;
import ch.renrorex.simulation.MainDiagnosisPreprocessor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.gson.JsonParser;

class CaseModelTest {

    @Test
    void csvLineIsParsedAndWrittenBackInTheSameForm() throws Exception {
        String header = "id;age_years;sex;diagnoses;tarpos;services;drugs;discharge_date;weight";
        // Fields follow the header order; list entries are split by | and the parts of one code by
        // a colon; discharge_date and weight are extra columns typed below.
        String line = "7;45;M;K40.9|I10;C01:2.0:001:12.5:20260105:::1:L;AA.00.0010:L:20260105:2:1;N02BE01:A:O:500:mg:20260105:1;20260107;70";
        Map<String, Expression.ExpressionType> variables = new HashMap<>(PatientCase.VARIABLE_DEFINITIONS);
        variables.put("discharge_date", Expression.ExpressionType.DATE);
        variables.put("weight", Expression.ExpressionType.NUMBER);
        DynamicPatientCaseParser parser = new DynamicPatientCaseParser();
        // The header must be converted with the variable types before parse is called.
        parser.convertHeader(header, variables);
        PatientCase pc = parser.parse(line);

        // The first entry of the diagnoses column becomes the main diagnosis.
        assertEquals("K40.9", pc.getMainDiagnosis().code);
        assertEquals(Side.L, pc.getTarpos().get(0).side);
        assertEquals(2, pc.getServices().get(0).number);
        assertEquals(LocalDate.of(2026, 1, 5), pc.getDrugs().get(0).date);
        // Encoding with the same variables and header columns must give back the input line
        // character for character.
        assertEquals(line, new DynamicPatientCaseEncoder(variables, Arrays.asList(header.split(";"))).encode(pc));
        // toString stops before the drugs column, so it equals the line cut just before the drugs
        // field.
        assertEquals(line.substring(0, line.indexOf(";N02")), pc.toString());
    }

    @Test
    void datesOfTheColonForms() {
        // A date written with dashes is not accepted in the colon form, so the date is dropped and
        // dateValid is false.
        Service unparseable = new Service("AA.00.0010:L:2026-01-05:1");
        assertFalse(unparseable.dateValid);
        assertNull(unparseable.date);

        // A code written without a date reads back with dateValid true and date null, so an empty
        // date is not an error.
        Service written = new Service(new Service("AA.00.0010").toString());
        assertTrue(written.dateValid);
        assertNull(written.date);
        assertTrue(new Tarpo(new Tarpo("C01").toString()).dateValid);
        assertTrue(new Drug(new Drug("N02").toString()).dateValid);
    }

    @Test
    void sideFromString() {
        // Null and blank give NONE, letters are trimmed and matched in any case, and any other
        // text gives UNKNOWN.
        assertEquals(Side.NONE, Side.fromString(null));
        assertEquals(Side.NONE, Side.fromString("  "));
        assertEquals(Side.L, Side.fromString(" l "));
        assertEquals(Side.B, Side.fromString("B"));
        assertEquals(Side.UNKNOWN, Side.fromString("X"));
    }

    @Test
    void jsonCaseSessionAndPatientAreRead() {
        JsonPatientCaseParser parser = new JsonPatientCaseParser();
        // JSON dates use dashes, unlike the CSV form, and the lowercase side l reads as L.
        PatientCase pc = parser.parse("{\"id\":\"9\",\"diagnosis\":{\"code\":\"K40.9\"},"
                + "\"services\":[{\"code\":\"AA.00.0010\",\"side\":\"l\",\"number\":2,\"date\":\"2026-01-05\"}],"
                + "\"tarpos\":[{\"code\":\"C01\",\"tariff\":\"001\",\"number\":1,\"amount\":12.34,\"side\":\"R\"}],"
                + "\"drugs\":[{\"code\":\"N02\",\"dose\":5}]}");
        assertEquals("K40.9", pc.getMainDiagnosis().code);
        // The service prints in the colon form, with the date reformatted and an empty last field.
        assertEquals("AA.00.0010:L:20260105:2:", pc.getServices().get(0).toString());
        assertEquals(12.34, pc.getTarpos().get(0).amount);
        assertEquals(5, pc.getDrugs().get(0).dose.intValue());

        // a session sets its back-reference on its codes, so their specialty is the session's
        Session session = parser.parseSession("{\"number\":1,\"date\":\"2026-01-05\",\"specialty\":\"M800.02\","
                + "\"diagnosis\":{\"code\":\"T1\",\"type\":\"TESSINER_CODE\"},\"services\":[{\"code\":\"P1\",\"number\":1}]}");
        assertEquals(Diagnosis.DiagnosisType.TESSINER_CODE, session.getDiagnosis().type);
        PatientCase pathology = new PatientCase();
        pathology.setServices(session.getServices());
        // With no argument every service of this session is returned; with the argument given, the
        // list is empty.
        assertEquals(session.getServices(), pathology.extractPathologyServices());
        assertTrue(pathology.extractPathologyServices(2027).isEmpty());
        // parseSession also takes an already parsed JsonElement, and the service's back-reference
        // is the very session object returned.
        Session parsed = parser.parseSession(JsonParser.parseString("{\"number\":1,\"services\":[{\"code\":\"P1\"}]}"));
        assertSame(parsed, parsed.getServices().get(0).getSession());

        Patient patient = parser.parsePatient("{\"patientId\":\"P1\",\"birthDate\":\"1980-02-03\",\"sex\":\"M\","
                + "\"sessions\":[{\"number\":2,\"date\":\"2026-01-06\"}]}");
        assertEquals(LocalDate.of(1980, 2, 3), patient.getBirthDate());
        // Missing service, tarpo and drug arrays give empty lists, not null.
        Session empty = patient.getSessions().get(0);
        assertTrue(empty.getServices().isEmpty() && empty.getTarpos().isEmpty() && empty.getDrugs().isEmpty());
    }

    /**
     * Builds a male case with the given main diagnosis and tarpos in colon form; the valid
     * diagnoses below are keyed by sex.
     */
    private static PatientCase caseWithTarpos(String mainDiagnosis, String... tarpos) {
        PatientCase pc = new PatientCase();
        pc.setSex("M");
        pc.setMainDiagnosis(new Diagnosis(mainDiagnosis));
        for (String tarpo : tarpos) {
            pc.addTarpo(new Tarpo(tarpo));
        }
        return pc;
    }

    @Test
    void preprocessorReplacesInvalidMainDiagnosisBySetters() throws Exception {
        MainDiagnosisPreprocessor preprocessor = new MainDiagnosisPreprocessor();
        Set<String> valid = ImmutableSet.of("K409");
        // Every sex key gets the same valid set, so only the diagnosis decides validity; under
        // tariff 001, C01 maps to 05 and C02 to 08.
        preprocessor.setValidPDXs(new HashMap<>(ImmutableMap.of("M", valid, "W", valid, "U", valid)));
        preprocessor.setMdcMapping(ImmutableMap.of("001", ImmutableMap.of("C01", "05", "C02", "08")));

        PatientCase valid1 = caseWithTarpos("K409", "C01:1:001:50");
        preprocessor.preprocessPc(valid1);
        assertEquals("K409", valid1.getMainDiagnosis().code);

        // Of C01 and C02, C02 has the larger amount, 80 against 50, and the expected code MDC08
        // comes from C02's mapping; the 171260 tarpo is expected to become STENTS with its number
        // 2 kept.
        PatientCase invalid = caseWithTarpos("Z99", "C01:1:001:50", "C02:1:001:80", "171260:2:001:0");
        preprocessor.preprocessPc(invalid);
        assertEquals("MDC08", invalid.getMainDiagnosis().code);
        assertEquals("STENTS", invalid.getTarpos().get(3).code);
        assertEquals(2.0, invalid.getTarpos().get(3).number);

        // An invalid diagnosis whose only tarpo has amount 0 must throw
        // PatientcaseProcessingException.
        assertThrows(PatientcaseProcessingException.class,
                () -> preprocessor.preprocessPc(caseWithTarpos("Z99", "C01:1:001:0")));
    }

    @Test
    void preprocessorLoadsItsCsvFiles() throws Exception {
        // loadMdcMapping reads its files from this relative folder; the finally block removes the
        // files, and the folder is removed only if nothing else is left in it.
        File dir = new File("simulationsgrouper");
        dir.mkdirs();
        File pdxs = new File(dir, "valid_pdxs_10_2022.csv");
        File tarif = new File(dir, "TARIF_Cap_ambP_12.csv");
        try {
            // In the tarif file C01 has only a capitulum and C02 only an MDC; the mapping keeps 8
            // as written, without padding.
            Files.write(pdxs.toPath(), "code\nK40.9\n1;N40\n".getBytes(StandardCharsets.UTF_8));
            Files.write(tarif.toPath(), "TARIF,TARIFZIFFER,capitulum,MDC\n001,C01,5,\n001,C02,,8\n".getBytes(StandardCharsets.UTF_8));
            MainDiagnosisPreprocessor preprocessor = new MainDiagnosisPreprocessor();
            preprocessor.loadMdcMapping("V1.2_tm");
            Map<String, String> mapping = preprocessor.getMdcMapping().get("001");
            assertEquals("8", mapping.get("C02"));

            // The expected cap05 comes from C01, the tarpo with the larger amount, whose row has a
            // capitulum but no MDC.
            PatientCase female = caseWithTarpos("N40", "C01:1:001:90", "C02:1:001:30");
            female.setSex("W");
            preprocessor.preprocessPc(female);
            assertEquals("cap05", female.getMainDiagnosis().code);
        } finally {
            pdxs.delete();
            tarif.delete();
            dir.delete();
        }
    }
}
