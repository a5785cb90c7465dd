/*
 * Tests that a Mapper built from two JSON catalogs turns a patient case's services into tarpos,
 * applies the catalog rules and logs each decision. Before each test, readCatalogs writes both
 * catalogs to a fresh temporary directory and builds a new mapper from them. Each test builds
 * cases with patientCase and compares short string forms produced by log and tarpos. The tests
 * also check that mapByValue leaves its input case untouched and that a serialized copy of the
 * mapper gives the same results.
 */
package ch.renrorex.mapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.renrorex.PatientCase;
import ch.renrorex.Service;
import ch.renrorex.Tarpo;
import ch.renrorex.grouper.parser.ParseError;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MapperTest {

    /**
     * Service catalog: S1 uses side_mapping to T.S1 for one side or T.S2 for both sides, and P1
     * has type P, which the tests expect to be rejected with LKAAT_VALIDATION_TRIGGER.
     */
    private static final String LKAAT = "{\"min_tarifmatcher_version\":\"1.4.0\",\"entries\":["
            + "{\"code\":\"S1\",\"type\":\"E\",\"mappingType\":\"side_mapping\",\"mappingArguments\":{\"oneSide\":\"T.S1\",\"bothSides\":\"T.S2\"}},"
            + "{\"code\":\"E1\",\"type\":\"E\",\"hasSide\":false},{\"code\":\"E2\",\"type\":\"E\",\"hasSide\":false},"
            + "{\"code\":\"E3\",\"type\":\"E\",\"hasSide\":false},{\"code\":\"A1\",\"type\":\"E\",\"hasSide\":false},"
            + "{\"code\":\"M1\",\"type\":\"E\",\"hasSide\":false},{\"code\":\"U1\",\"type\":\"E\",\"hasSide\":false},"
            + "{\"code\":\"N1\",\"type\":\"E\"},{\"code\":\"X1\",\"type\":\"E\"},{\"code\":\"P1\",\"type\":\"P\"}]}";

    /**
     * Every single entry gets 10.5 AL plus 2 IPL tax points, which is 12.5 points per unit;
     * masters and rules are spliced into the JSON arrays as raw text, so an empty string gives an
     * empty array.
     */
    private static String entry(String code, boolean hasSide, String masters, String rules) {
        return "{\"code\":\"" + code + "\",\"codeType\":\"single\",\"taxpointsAL\":10.5,\"taxpointsIPL\":2,\"hasSide\":" + hasSide
                + ",\"masters\":[" + masters + "],\"rules\":[" + rules + "]}";
    }

    /**
     * Rules per code: E1 only from 18 years, E2 not combinable with E1, A1 under 365 days with 30
     * days tolerance, M1 at most once per master E1, U1 undecidable, N1 at most twice per side, X1
     * not combinable with N1 on the same side, and group G caps E3 plus U1 at 3 per session.
     */
    private static final String TARDOC = "{\"min_tarifmatcher_version\":\"1.4.0\",\"entries\":["
            + entry("T.S1", true, "", "") + "," + entry("T.S2", false, "", "") + ","
            + entry("E1", false, "", "{\"type\":\"OnlyIfRule\",\"description\":\"Adults only\",\"condition\":\"age_years >= 18\"}") + ","
            + entry("E2", false, "", "{\"type\":\"CumulationRule\",\"cumulationType\":\"E\",\"codes\":[\"E1\"]}") + ","
            + entry("E3", false, "", "") + ","
            + entry("A1", false, "", "{\"type\":\"AgeRule\",\"description\":\"Under 1 year\",\"condition\":\"age_days < 365\",\"tolerance\":30}") + ","
            + entry("M1", false, "\"E1\"", "{\"type\":\"MaxNumberRule\",\"description\":\"Once per master\",\"maxNumber\":1,\"context\":\"number_master\"}") + ","
            + entry("U1", false, "", "{\"type\":\"UndecidableRule\",\"description\":\"Needs a report\"}") + ","
            + entry("N1", true, "", "{\"type\":\"SemiDecidableMaxNumberRule\",\"description\":\"Twice\",\"maxNumber\":2,\"context\":\"side\"}") + ","
            + entry("X1", true, "", "{\"type\":\"CumulationRule\",\"cumulationType\":\"X\",\"codes\":[\"N1\"],\"context\":\"side\"}") + ","
            + "{\"code\":\"G\",\"codeType\":\"group\",\"tardocs\":[\"E3\",\"U1\"],\"rules\":[{\"type\":\"MaxNumberRule\",\"description\":\"Group max\",\"maxNumber\":3,\"context\":\"session\"}]}]}";

    /**
     * JUnit injects a new directory for each test, so catalog files never leak between tests.
     */
    @TempDir
    Path dir;

    private Mapper mapper;
    private TardocCatalog tardocCatalog;

    /**
     * Writes UTF-8 bytes and returns a File, which is the form the catalog readers take.
     */
    private File write(String name, String content) throws IOException {
        File file = dir.resolve(name).toFile();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Runs before every test, so each test maps with fresh catalogs; tardocCatalog is kept for
     * calculateAmount.
     */
    @BeforeEach
    void readCatalogs() throws IOException, ParseError {
        tardocCatalog = TardocCatalog.readCatalog(write("tardoc.json", TARDOC));
        mapper = new Mapper(ServiceCatalog.readCatalog(write("lkaat.json", LKAAT)), tardocCatalog);
    }

    /**
     * The pipe is escaped because split takes a regex and a bare | would be an empty alternation;
     * ageYears may be null when age should come from a birth date instead.
     */
    private static PatientCase patientCase(Integer ageYears, String services) {
        PatientCase pc = new PatientCase();
        pc.setAgeYears(ageYears);
        for (String service : services.split("\\|")) {
            pc.addService(new Service(service));
        }
        return pc;
    }

    /**
     * Keeps INFO entries only when they carry a message and shows the TARDOC code, falling back to
     * the LKAAT code; if both are null the text reads "null".
     */
    private static List<String> log(MapperResult result) {
        return result.log.stream().filter(e -> e.level != MapperLogEntry.MapperLogEntryLevel.INFO || e.message != null)
                .map(e -> e.level + " " + (e.tardocCode == null ? e.lkaatCode : e.tardocCode)).collect(Collectors.toList());
    }

    /**
     * The cast truncates the number to int, so 1.0 prints as 1.
     */
    private static List<String> tarpos(MapperResult result) {
        return result.addedTarpos.stream().map(t -> t.code + ":" + (int) t.number + ":" + t.side).collect(Collectors.toList());
    }

    @Test
    void mapAddsValidatedTardocTarposAndPricesThem() {
        // M1 is given number 3, and the once-per-master rule cuts it to 1 with an update log
        // entry.
        PatientCase pc = patientCase(40, "S1:L:20260105:2:1|S1:R:20260105:1:1|E1::20260105:1:1|M1::20260105:3:1");
        MapperResult result = mapper.map(pc);

        assertEquals(List.of("TS2:1:NONE", "TS1:1:L", "E1:1:NONE", "M1:1:NONE"), tarpos(result));
        assertEquals(List.of("TARDOC_VALIDATION_UPDATE M1"), log(result));
        // map also stores the added tarpos in the case it was given.
        assertEquals(result.addedTarpos, pc.getTarpos());
        // each tarpo: number x (10.50 + 2.00) tax points
        assertEquals(50.0, tardocCatalog.calculateAmount(pc, 1.0), 1e-9);
    }

    @Test
    void rulesDeleteUpdateAndInform() {
        // Age 10 fails age_years >= 18, so E1 is deleted; in the next line E2 yields to E1, and
        // then M1 has no E1 master.
        assertEquals(List.of("TARDOC_VALIDATION_DELETE E1"), log(mapper.map(patientCase(10, "E1::20260105:1:1"))));
        assertEquals(List.of("TARDOC_VALIDATION_DELETE E2"), log(mapper.map(patientCase(40, "E1::20260105:1:1|E2::20260105:1:1"))));
        assertEquals(List.of("MISSING_MASTER M1"), log(mapper.map(patientCase(40, "M1::20260105:1:1"))));

        // N1 5 is capped to 2 per side; E3 2 plus U1 2 is 4, above the group max of 3, so U1 drops
        // to 1, and U1's undecidable rule adds an INFO message.
        MapperResult limited = mapper.map(patientCase(40, "N1:L:20260105:5:1|E3::20260105:2:1|U1::20260105:2:1"));
        assertEquals(List.of("N1:2:L", "E3:2:NONE", "U1:1:NONE"), tarpos(limited));
        assertEquals(List.of("TARDOC_VALIDATION_UPDATE N1", "INFO U1", "TARDOC_VALIDATION_UPDATE U1"), log(limited));

        // only combinable on its side: a tarpo on the other side is no obstacle, one on the same side is
        assertEquals(List.of("X1:1:L", "N1:1:R"), tarpos(mapper.map(patientCase(40, "X1:L:20260105:1:1|N1:R:20260105:1:1"))));
        // A left-side S1 is enough for the left-side X1 to be deleted.
        assertEquals(List.of("TARDOC_VALIDATION_DELETE X1"), log(mapper.map(patientCase(40, "X1:L:20260105:1:1|S1:L:20260105:1:1"))));

        // the tolerance makes a baby of 374 days count as 344 days old
        PatientCase baby = patientCase(null, "A1::20260110:1:1");
        // With ageYears null, age comes from the birth date: 2025-01-01 to 2026-01-10 is 374 days.
        baby.setBirthDate(LocalDate.of(2025, 1, 1));
        assertEquals(List.of("A1:1:NONE"), tarpos(mapper.map(baby)));
    }

    @Test
    void servicesThatCannotBeMapped() {
        // X9 is unknown, S1 with side B is deleted, N1 without a side is deleted, and the second
        // E3 is dropped as a duplicate.
        MapperResult result = mapper.map(patientCase(40, "X9::20260105:1:1|P1::20260105:1:1|S1:B:20260105:1:1"
                + "|N1::20260105:1:1|E3::20260105:1:1|E3::20260105:1:1"));
        assertEquals(List.of("LKAAT_VALIDATION_NOT_FOUND X9", "LKAAT_VALIDATION_TRIGGER P1", "TARDOC_VALIDATION_DELETE S1",
                "LKAAT_VALIDATION_DUPLICATE E3", "TARDOC_VALIDATION_DELETE N1"), log(result));
        assertEquals(List.of("E3:1:NONE"), tarpos(result));

        // A negative number is rejected with a log entry that names no code, and no tarpos are
        // added.
        PatientCase storno = patientCase(40, "E1::20260105:-1:1");
        MapperResult negative = mapper.mapByValue(storno);
        assertEquals(List.of("NEGATIVE_NUMBER null"), log(negative));
        assertTrue(negative.addedTarpos.isEmpty());

        PatientCase unchanged = patientCase(40, "E1::20260105:1:1");
        // mapByValue puts its tarpos on the case in the result, while the input case still has
        // none.
        assertEquals(1, mapper.mapByValue(unchanged).patientCase.getTarpos().size());
        assertEquals(List.<Tarpo>of(), unchanged.getTarpos());
    }

    @Test
    void serializedMapperMapsAlike() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Requires Mapper and everything it holds to be Serializable; otherwise writeObject throws
        // NotSerializableException.
        new ObjectOutputStream(bytes).writeObject(mapper);
        Mapper copy = (Mapper) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(List.of("TARDOC_VALIDATION_DELETE E1"), log(copy.map(patientCase(10, "E1::20260105:1:1"))));
        assertEquals(List.of("E1:1:NONE"), tarpos(copy.map(patientCase(40, "E1::20260105:1:1"))));
    }
}
