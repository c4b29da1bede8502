/*
 * Each test runs a whole validation pass on one of the example files, or on a copy of it written
 * to the JUnit temporary directory, and then checks the resulting report. The report's context
 * tree is flattened into "path code line" strings, so a test can assert on an anomaly's place,
 * rule and line with plain string comparison. The pass writes its XML report to report.xml in the
 * same directory. One test builds the pass step by step to compare it with and without unloading.
 */
package n4ds.dsn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.brisalor.saturne.DsnValidator;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.options.OptionMap;
import fr.brisalor.saturne.report.model.Anomaly;
import fr.brisalor.saturne.report.model.Context;
import fr.brisalor.saturne.validator.engine.SyntacticRuleRegistry;
import fr.brisalor.saturne.validator.message.MessageBlock;
import fr.brisalor.saturne.validator.report.IReportLogger;
import fr.brisalor.saturne.validator.report.impl.DsnReportLogger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import n4ds.dsn.p03v01.all.rules.ExecutorAndCleanerRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The validation jobs, each run through the start (DsnValidator) on the example files of
 * src/test/resources/dsn: mensuelle.dsn and signalement-arret.dsn are clean, mensuelle-anomalies.dsn
 * holds five known faults.
 */
class ValidationJobsTest {

    /**
     * Several tests depend on this file giving exactly five anomalies: 4 are left after one rule
     * is inhibited, and 3 remain with a limit of 2, the last being LIM000.
     */
    private static final String FAULTY = "mensuelle-anomalies.dsn";

    /**
     * Each test gets a fresh directory, so rewritten copies and report.xml never touch the
     * resources or leak between tests.
     */
    @TempDir
    Path dir;

    /**
     * The file is looked up on the test classpath under /dsn/ and turned into a Path through its
     * URI.
     */
    private static Path resource(String name) throws Exception {
        return Path.of(ValidationJobsTest.class.getResource("/dsn/" + name).toURI());
    }

    private IReportLogger validate(Path dsn, Properties inhibition, OptionMap options) throws Exception {
        // Tests pass a null inhibition when no rule is to be turned off.
        return DsnValidator.validate(dsn, "xml", dir.resolve("report.xml"), inhibition, options);
    }

    /** Every anomaly of the report as "context path code line", contexts walked in order. */
    private static List<String> anomalies(IReportLogger logger) {
        List<String> anomalies = new ArrayList<>();
        collect(logger.getReport().getRootContext(), "", anomalies);
        return anomalies;
    }

    private static void collect(Context context, String parent, List<String> anomalies) {
        // The name and rank are joined and appended to the parent's path. Starting from "" at the
        // root gives "/envoi1", and one level down gives "/envoi1/declaration1".
        String path = parent + "/" + context.getName() + context.getRank();
        for (Anomaly anomaly : context.getAnomalies()) {
            anomalies.add(path + " " + anomaly.getCode() + " line " + anomaly.getFieldLocalizer().getLineNumber());
        }
        // The walk is depth-first, so a context's own anomalies come before those of its children.
        for (Context child : context.getContextChildren()) {
            collect(child, path, anomalies);
        }
    }

    @Test
    void semanticRulesByDeclarationType() throws Exception {
        List<String> faulty = anomalies(validate(resource(FAULTY), null, new OptionMap()));
        assertTrue(faulty.contains("/envoi1 S10.G00.01.002/CCH-11 line 9"), faulty.toString());
        assertTrue(faulty.contains("/envoi1/declaration1/salarie2 S21.G00.30.015/CRE-11 line 150"), faulty.toString());
        assertTrue(faulty.contains("/envoi1/declaration1/salarie2/contrat1 S21.G00.40.010/CCH-11 line 160"),
                faulty.toString());
        // A clean file must give no anomaly at all, not just fewer anomalies.
        assertEquals(List.of(), anomalies(validate(resource("mensuelle.dsn"), null, new OptionMap())));

        // The signalement's contract has no remuneration, a fault only for the monthly declaration's rules.
        Path arret = resource("signalement-arret.dsn");
        // Only the value of S20.G00.05.001 is changed, from '04' to '01', so the same content is
        // checked under the monthly declaration's rules.
        Path asMonthly = Files.writeString(dir.resolve("as-mensuelle.dsn"),
                Files.readString(arret).replace("S20.G00.05.001,'04'", "S20.G00.05.001,'01'"));
        // The unchanged signalement is clean, so the CCH-13 anomaly below can come only from the
        // declaration type.
        assertEquals(List.of(), anomalies(validate(arret, null, new OptionMap())));
        assertTrue(anomalies(validate(asMonthly, null, new OptionMap()))
                .contains("/envoi1/declaration1/salarie1/contrat1 S21.G00.40.009/CCH-13 line 59"));
    }

    @Test
    void everyBadOrEmptyFieldIsASyntacticAnomaly() throws Exception {
        // Line 70's date is bad; line 79 gets a bad number in the same block, line 142 an empty first name.
        Path dsn = Files.writeString(dir.resolve("syntax.dsn"), Files.readString(resource(FAULTY))
                .replaceFirst("S21.G00.40.012,'151.67'", "S21.G00.40.012,'151,67'")
                .replace("S21.G00.30.004,'SOPHIE'", "S21.G00.30.004,''"));
        IReportLogger logger = validate(dsn, null, new OptionMap());
        List<String> anomalies = anomalies(logger);
        // Syntactic anomalies carry the block code (S21.G00.40, S21.G00.30) rather than the field
        // code. The two bad fields of one block therefore differ only by their line, 70 and 79.
        for (String expected : List.of("/envoi1/declaration1/salarie1/contrat1 S21.G00.40/SYN-01 line 70",
                "/envoi1/declaration1/salarie1/contrat1 S21.G00.40/SYN-01 line 79",
                "/envoi1/declaration1/salarie2 S21.G00.30/SYN-01 line 142")) {
            assertTrue(anomalies.contains(expected), anomalies.toString());
        }
        // This takes the root (envoi1), its first child (declaration1) and that child's second
        // child (salarie2). It relies on the contexts following the file's order.
        Context salarie2 = logger.getReport().getRootContext().getContextChildren().get(0).getContextChildren().get(1);
        // The message must say "vide", so the empty first name is reported as an empty field and
        // not just as a bad value.
        assertTrue(salarie2.getAnomalies().stream()
                .anyMatch(a -> a.getCode().equals("S21.G00.30/SYN-01") && a.getMessage().contains("vide")));
    }

    @Test
    void inhibitedRuleGivesNoAnomaly() throws Exception {
        Properties inhibition = new Properties();
        // ExecutorsTest turns rules off with the upper-case value "INACTIVE".
        inhibition.setProperty("S21.G00.30.015/CRE-11", "inactive");
        List<String> anomalies = anomalies(validate(resource(FAULTY), inhibition, new OptionMap()));
        assertFalse(anomalies.stream().anyMatch(a -> a.contains("S21.G00.30.015/CRE-11")), anomalies.toString());
        // Five minus the inhibited one: no other anomaly may appear or disappear.
        assertEquals(4, anomalies.size(), anomalies.toString());
    }

    @Test
    void unloadingLeavesTheAnomaliesUnchanged() throws Exception {
        for (String name : List.of(FAULTY, "mensuelle.dsn", "signalement-arret.dsn")) {
            Path dsn = resource(name);
            // The start's own pass must match the pass with unloading off, in content and in
            // order. Erasing fields after a block must therefore never change a later rule's
            // result.
            assertEquals(withoutUnloading(dsn), anomalies(validate(dsn, null, new OptionMap())), name);
        }
    }

    /** The start's pass (DsnValidator.validate) with unloading off. */
    private static List<String> withoutUnloading(Path dsn) throws Exception {
        StandardAccessor model = DsnValidator.model();
        MessageBlock root = DsnValidator.read(dsn, model);
        // The contexts are built before any rule runs, so each anomaly has a context to attach to.
        DsnReportLogger logger = new DsnReportLogger(model.getStandard(), false, new OptionMap());
        logger.buildContexts(root, dsn.getFileName().toString());
        // The final false is the unloading switch this helper turns off. The null means no
        // inhibition.
        DsnValidator.runRules(new ExecutorAndCleanerRunner(model, new SyntacticRuleRegistry(), null), root, logger, false);
        return anomalies(logger);
    }

    @Test
    void anomalyLimitStopsThePass() throws Exception {
        OptionMap options = new OptionMap();
        options.put(DsnReportLogger.ANOMALY_LIMIT_OPTION, 2);
        IReportLogger logger = validate(resource(FAULTY), null, options);
        List<Anomaly> envoi = logger.getReport().getRootContext().getAnomalies();
        // The limit marker is added to the root context (envoi) and comes after every other
        // anomaly there.
        assertEquals("LIM000", envoi.get(envoi.size() - 1).getCode());
        // Two of the file's five anomalies, then LIM000.
        assertEquals(3, anomalies(logger).size(), anomalies(logger).toString());
        // The report is still written when the pass stops early.
        assertTrue(Files.size(dir.resolve("report.xml")) > 0);
    }

    @Test
    void malformedLineOrUnknownRubriqueNamesTheLine() throws Exception {
        StandardAccessor model = DsnValidator.model();
        for (String second : List.of("S10.G00.00.002,EDITEUR", "S10.G00.00.999,'EDITEUR'")) {
            Path dsn = Files.writeString(dir.resolve("bad.dsn"), "S10.G00.00.001,'LOGICIEL'\n" + second + "\n");
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                    () -> DsnValidator.read(dsn, model));
            assertTrue(e.getMessage().startsWith("Line 2"), e.getMessage());
        }
    }
}
