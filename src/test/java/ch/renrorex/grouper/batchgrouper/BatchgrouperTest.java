/*
 * Launches the Batchgrouper command line as a child JVM with the current java executable and class
 * path, and captures its exit code, stdout and stderr. The tests feed it the example files or
 * small systems and case files written into the temporary directory. They cover the result CSV
 * with tax points, node results, LKAAT to TARDOC mapping, multilabel output, a GOTO cycle that is
 * skipped, and the exit code for each kind of error.
 */
package ch.renrorex.grouper.batchgrouper;

import static ch.renrorex.TestPcs.leaf;
import static ch.renrorex.TestPcs.node;
import static ch.renrorex.TestPcs.pcs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the Batchgrouper as its own process, as a user does, since it exits the JVM on errors.
 */
class BatchgrouperTest {

    /**
     * JUnit gives each test a fresh directory. The stdout and stderr files in it are rewritten by
     * every run, so after several runs in one test the fields describe the last one.
     */
    @TempDir
    Path dir;

    private int exitCode;
    private String stdout;
    private String stderr;

    private void run(String... args) throws IOException, InterruptedException {
        // If the current process's command is not available, a "java" found on the PATH is used
        // instead. The class path from the system property lets the child load the same compiled
        // classes.
        List<String> command = new ArrayList<>(Arrays.asList(ProcessHandle.current().info().command().orElse("java"),
                "-cp", System.getProperty("java.class.path"), Batchgrouper.class.getName()));
        command.addAll(Arrays.asList(args));
        File out = dir.resolve("stdout").toFile();
        File err = dir.resolve("stderr").toFile();
        // The output goes to files rather than pipes, so the child cannot block on a full pipe
        // while waitFor blocks until it exits.
        exitCode = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start().waitFor();
        stdout = Files.readString(out.toPath());
        stderr = Files.readString(err.toPath());
    }

    /**
     * Returns the path as a string, ready to be passed as a command line argument.
     */
    private String write(String name, String content) throws IOException {
        Path file = dir.resolve(name);
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
        return file.toString();
    }

    private List<String> lines(String file) throws IOException {
        return Files.readAllLines(Path.of(file));
    }

    @Test
    void groupsTheExampleCasesWithTaxPointsAndNodeResults() throws Exception {
        String out = dir.resolve("result.csv").toString();
        // -cat supplies the catalogue, -out the result file and -nr asks for node results.
        run("-cat", "examples/catalogue.csv", "-out", out, "-nr", "examples/pcs.json", "examples/cases.csv");

        assertEquals(0, exitCode, stderr);
        // Case 4's group NO.ambP is expected to get NaN tax points.
        assertEquals(List.of("ID;group;tax_points", "1;S01.A;512.3", "2;S01.P;430.5", "3;S01.A;512.3", "4;NO.ambP;NaN"), lines(out));
        // The node results file is named after the -out file, with result.csv becoming
        // result.node_results.csv.
        assertTrue(lines(dir.resolve("result.node_results.csv").toString()).contains("goto.S;3"));
    }

    @Test
    void mapsLkaatToTardocForCasesGroupedNoAmbP() throws Exception {
        // Without -out the result goes to stdout, and -map adds a mapped_tardocs column.
        run("-map", "-lkaat", "examples/lkaat.json", "-tardoc", "examples/tardoc.json", "examples/pcs.json", "examples/cases.csv");

        assertEquals(0, exitCode, stderr);
        assertEquals("ID;group;tax_points;mapped_tardocs", stdout.lines().findFirst().get());
        // Case 1 is expected to print only its id and group, with nothing after them on the line,
        // while case 4 gets tax points and its mapped TARDOC entries joined by "|".
        assertTrue(stdout.contains("1;S01.A\n"), stdout);
        assertTrue(stdout.contains("4;NO.ambP;70.0;BB000011:007:1.0:50.0:20260108:1:|CC000010:007:2.0:20.0:20260108:1:"), stdout);
    }

    @Test
    void multilabelPrintsEachCasesGroups() throws Exception {
        String pcs = write("pcs.json", pcs(true, 2026, "", node("old", 1, "age_years >= 65", leaf("OLD", 1)), leaf("ALL", 2)));
        run(pcs, write("cases.csv", "id;age_years;sex;diagnoses;tarpos;services\n1;70;M;;;\n2;30;W;;;\n"));

        // In multilabel mode each case's groups print as a bracketed list.
        assertEquals("ID;group\n1;[OLD, ALL]\n2;[ALL]\n", stdout);
    }

    @Test
    void aGotoCycleIsReportedAndTheRunGoesOn() throws Exception {
        String pcs = write("pcs.json", pcs(false, 2026, "",
                node("a", 1, "age_years > 50", leaf("GOTO A", 1)).replaceFirst("\\{", "{\"chapter_entry\":true,\"chapter_code\":\"A\","),
                leaf("OTHER", 2)));
        run(pcs, write("cases.csv", "id;age_years;sex;diagnoses;tarpos;services\n1;70;M;;;\n2;30;W;;;\n"));

        assertEquals(0, exitCode);
        // The cycling case 1 is left out, while case 2 is still grouped and the exit code stays 0.
        // The skipped case is reported on stderr.
        assertEquals("ID;group\n2;OTHER\n", stdout);
        assertTrue(stderr.contains("GOTO cycle detected") && stderr.contains("Could not process 1 patient cases"), stderr);
    }

    @Test
    void errorsEndTheRunWithTheirExitCodes() throws Exception {
        // The tarpos entry has number 0 (field order code:number:tariff:amount, as
        // InterpreterTest's filters show), which the last run below reports as a zero value.
        String cases = write("cases.csv", "id;age_years;sex;diagnoses;tarpos;services\n1;70;M;;C01:0:001:5;\n");

        // Expected exit codes: 255 with no case file argument, 254 for a system whose logic fails
        // its check, 252 for a missing case file, and 250 for a non-numeric tax point in the
        // catalogue.
        run("examples/pcs.json");
        assertEquals(255, exitCode);

        run(write("bad.json", pcs(false, 2026, "", node("n", 1, "weight > 3", leaf("A", 1)), leaf("B", 2))), cases);
        assertEquals(254, exitCode);
        assertTrue(stderr.contains("Invalid classification system") && stderr.contains("weight"), stderr);

        run("examples/pcs.json", dir.resolve("missing.csv").toString());
        assertEquals(252, exitCode);

        run("-cat", write("catalogue.csv", "group;tax_points\nS01.A;many\n"), "examples/pcs.json", cases);
        assertEquals(250, exitCode);

        run("examples/pcs.json", cases);
        assertEquals(249, exitCode);
        assertTrue(stderr.contains("negative or zero values"), stderr);
    }
}
