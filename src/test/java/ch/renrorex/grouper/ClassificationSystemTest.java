/*
 * Tests reading, writing, minifying, checking and grouping of a patient classification system.
 * Systems come either from examples/pcs.json or from JSON built with the TestPcs helpers and
 * loaded with read. The group helper runs one semicolon-separated case line through a system, and
 * the tests assert the chosen group, the groups in multilabel mode, the decision path, GOTO jumps
 * and the check messages.
 */
package ch.renrorex.grouper;

import static ch.renrorex.TestPcs.chapter;
import static ch.renrorex.TestPcs.group;
import static ch.renrorex.TestPcs.leaf;
import static ch.renrorex.TestPcs.node;
import static ch.renrorex.TestPcs.pcs;
import static ch.renrorex.TestPcs.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.renrorex.PatientCase;
import ch.renrorex.grouper.interpreter.GotoCycleException;
import ch.renrorex.grouper.parser.ParseError;
import ch.renrorex.grouper.pcs.ClassificationSystemWriter;
import ch.renrorex.grouper.pcs.JSONUtil;
import ch.renrorex.grouper.tools.MinifyPCS;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;

class ClassificationSystemTest {

    @Test
    void writtenSystemReadsBackTheSame(@TempDir Path dir) throws Exception {
        // The system is round-tripped: compiled to JSON, written, read back and compiled again,
        // and the two JSON trees must be equal.
        PatientClassificationSystem pcs = new ClassificationSystemReader().readFromFile(new File("examples/pcs.json"));
        JsonObject written = new ClassificationSystemWriter(pcs).compileJSON();
        File file = dir.resolve("pcs.json").toFile();
        new ClassificationSystemWriter(pcs).writeToFile(file);

        PatientClassificationSystem reread = new ClassificationSystemReader().readFromFile(file);
        assertEquals(written, new ClassificationSystemWriter(reread).compileJSON());
        assertEquals(Integer.valueOf(2026), reread.getApplicationYear());
        assertTrue(reread.check().isEmpty());
        // After reading, the start node is expected to refuse setLogicSource with
        // UnsupportedOperationException, so logic cannot be changed on a loaded system.
        assertThrows(UnsupportedOperationException.class, () -> reread.getStartNode().setLogicSource("age_years > 1"));
    }

    @Test
    void minifyStripsCommentsAndSetsValidFrom(@TempDir Path dir) throws Exception {
        File out = dir.resolve("min.json").toFile();
        // The tool's arguments are the input path first and then the output path.
        MinifyPCS.main(new String[] {"examples/pcs.json", out.getPath()});

        JsonObject json = JSONUtil.readJsonObject(out);
        assertEquals("01.01.2026", json.get("valid_from").getAsString());
        // The first child's logic is expected to be exactly this expression with nothing after it,
        // while the variables block must match the input unchanged.
        assertEquals("services in table (surgical)",
                json.getAsJsonObject("start_node").getAsJsonArray("children").get(0).getAsJsonObject().get("logic").getAsString());
        assertEquals(JSONUtil.readJsonObject(new File("examples/pcs.json")).get("variables"), json.get("variables"));
    }

    @Test
    void singleLabelTakesTheFirstTrueBranchElseTheLastLeaf() throws Exception {
        PatientClassificationSystem pcs = read(pcs(false, 2026, "",
                node("old", 1, "age_years >= 65", node("old.m", 1, "sex = \"M\"", leaf("OLD.M", 1)), leaf("OLD", 2)),
                node("k", 2, "diagnoses in list (K40*)", leaf("HERNIA", 1)),
                leaf("OTHER", 3)));

        // Age 70 and sex M pass old and then old.m, so the path lists root, both nodes and the
        // leaf, in that order.
        PatientCase oldMan = group(pcs, "1;70;M;K40.9;;");
        assertEquals("OLD.M", oldMan.getGrouperResult().group);
        assertEquals(List.of("root", "old", "old.m", "OLD.M"),
                oldMan.getGrouperResult().decisionPath.stream().map(d -> d.nodeId).collect(Collectors.toList()));
        // A 70-year-old woman passes old but fails old.m, so she lands on OLD, the last leaf of
        // that node. The two 30-year-olds fail old, so K40.9 gives HERNIA and I10 falls through to
        // OTHER.
        assertEquals("OLD", group(pcs, "2;70;W;K40.9;;").getGrouperResult().group);
        assertEquals("HERNIA", group(pcs, "3;30;W;K40.9;;").getGrouperResult().group);
        assertEquals("OTHER", group(pcs, "4;30;W;I10;;").getGrouperResult().group);
    }

    @Test
    void multilabelCollectsTheGroupsOfEveryTrueBranch() throws Exception {
        PatientClassificationSystem pcs = read(pcs(true, 2026, "",
                node("old", 1, "age_years >= 65", leaf("OLD", 1)),
                node("k", 2, "diagnoses in list (K40*)", leaf("HERNIA", 1)),
                leaf("ALL", 3)));
        // In multilabel mode every branch whose logic holds adds its group, in branch order. The
        // unconditioned last leaf ALL is always among them.
        assertEquals(List.of("OLD", "HERNIA", "ALL"), group(pcs, "1;70;M;K40.9;;").getGrouperResult().groups);
        assertEquals(List.of("ALL"), group(pcs, "2;30;M;I10;;").getGrouperResult().groups);
    }

    @Test
    void gotoJumpsToItsChapterAndACycleIsReported() throws Exception {
        PatientClassificationSystem pcs = read(pcs(false, 2026, "",
                chapter("A", 1, "age_years < 18", leaf("GOTO B", 1)),
                chapter("B", 2, "age_years > 200", node("b.m", 1, "sex = \"M\"", leaf("B.M", 1)), leaf("GOTO A", 2)),
                leaf("OTHER", 3)));
        assertTrue(pcs.check().isEmpty());
        // Age 10 enters chapter A, and GOTO B then enters B's children even though B's own logic
        // (age > 200) is false, so b.m gives B.M for a man.
        assertEquals("B.M", group(pcs, "1;10;M;;;").getGrouperResult().group);

        // A woman fails b.m, which reaches GOTO A, and A leads to GOTO B again; the cycle is
        // expected to be reported with chapter code B.
        GotoCycleException cycle = assertThrows(GotoCycleException.class, () -> group(pcs, "2;10;W;;;"));
        assertEquals("B", cycle.chapterCode);
    }

    @Test
    void checkReportsStructureAndLogicErrors() throws Exception {
        PatientClassificationSystem pcs = read(pcs(false, 2026, "",
                node("no.logic", 1, "", leaf("A", 1)),
                node("unknown", 2, "weight > 3", leaf("B", 1)),
                node("goto", 3, "age_years > 1", leaf("GOTO X", 1)),
                node("last", 4, "age_years > 2", leaf("C", 1))));
        // The errors are expected in this order: the root's structural error first, then one per
        // node in tree order.
        List<String> errors = pcs.check().stream().map(e -> e.nodeId + ": " + e.message).collect(Collectors.toList());

        assertEquals(4, errors.size(), errors.toString());
        // The root's last child "last" has a condition and children, and the last child of a node
        // has to be a leaf.
        assertTrue(errors.get(0).startsWith("root: The last child cannot be a decision node"));
        assertEquals("no.logic: Node has children but no decision logic", errors.get(1));
        assertTrue(errors.get(2).startsWith("unknown: Logic compilation issues") && errors.get(2).contains("weight"));
        assertEquals("GOTO X: GOTO statement does not have an existing target chapter code.", errors.get(3));
    }

    @Test
    void incompatibleSystemsAreRefused() {
        // The version field is spliced into the top-level object by replacing its first brace, and
        // reading has to fail with a message that names the required version.
        ParseError error = assertThrows(ParseError.class,
                () -> read(pcs(false, 2026, "", leaf("A", 1)).replaceFirst("\\{", "{\"min_tarifmatcher_version\":\"1.5.0\",")));
        assertTrue(error.getMessage().contains("1.5.0"));
    }
}
