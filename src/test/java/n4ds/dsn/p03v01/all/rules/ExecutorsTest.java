/*
 * Each test writes a small DSN text, reads it, walks to one block and runs the runner on that
 * block alone. The test then reads the anomaly codes from the report's root context. Every case
 * runs twice: without inhibition the rule's code appears, and with that code set to INACTIVE
 * nothing is reported.
 */
package n4ds.dsn.p03v01.all.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.brisalor.saturne.DsnValidator;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.options.OptionMap;
import fr.brisalor.saturne.report.model.Anomaly;
import fr.brisalor.saturne.validator.engine.SyntacticRuleRegistry;
import fr.brisalor.saturne.validator.message.MessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.report.impl.DsnReportLogger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two of the executors added for the runner: a block that breaks one of their rules gives that
 * rule's anomaly through the runner, and the inhibited rule gives none.
 */
class ExecutorsTest {

    /**
     * The model is loaded once and shared by every call.
     */
    private static final StandardAccessor MODEL = DsnValidator.model();

    @TempDir
    Path dir;

    /** The codes the runner reports for the block at that path of the message (group, index pairs). */
    private List<String> anomalies(String dsn, Properties inhibition, int... path) throws Exception {
        // Every call overwrites the same file, so the tests never read each other's input.
        Path file = Files.writeString(dir.resolve("t.dsn"), dsn);
        MessageBlock root = DsnValidator.read(file, MODEL);
        DsnReportLogger logger = new DsnReportLogger(MODEL.getStandard(), false, new OptionMap());
        logger.buildContexts(root, "t.dsn");
        IMessageBlock block = root;
        // The path holds pairs: a group, then the position among that group's blocks. Thus 1, 0 is
        // the first block of group 1 under the root.
        for (int i = 0; i < path.length; i += 2) {
            block = block.getBlock(path[i]).get(path[i + 1]);
        }
        new ExecutorAndCleanerRunner(MODEL, new SyntacticRuleRegistry(), inhibition)
                .runRules(block, null, logger, true, true, true);
        return logger.getReport().getRootContext().getAnomalies().stream().map(Anomaly::getCode)
                .collect(Collectors.toList());
    }

    private static Properties inhibit(String code) {
        Properties properties = new Properties();
        properties.setProperty(code, "INACTIVE");
        return properties;
    }

    @Test
    void emitterPostalCodeOutsideTheReferential() throws Exception {
        String dsn = "S10.G00.00.001,'LOGICIEL'\nS10.G00.01.001,'552081317'\nS10.G00.01.002,'66522'\n"
                + "S10.G00.01.003,'SOCIETE'\nS10.G00.01.004,'1 RUE DE LA PAIX'\nS10.G00.01.005,'99999'\n"
                + "S10.G00.01.006,'PARIS'\n";
        // The emitter's postal code '99999' gives only the CRE-11 code.
        assertEquals(List.of("S10.G00.01.005/CRE-11"), anomalies(dsn, null, 0, 0, 0, 0));
        assertEquals(List.of(), anomalies(dsn, inhibit("S10.G00.01.005/CRE-11"), 0, 0, 0, 0));
    }

    @Test
    void trailerLineCountThatIsNotTheFilesOwn() throws Exception {
        // The file has three lines, but the trailer's first field claims '2'.
        String dsn = "S10.G00.00.001,'LOGICIEL'\nS90.G00.90.001,'2'\nS90.G00.90.002,'0'\n";
        assertEquals(List.of("S90.G00.90.001/CST-11"), anomalies(dsn, null, 1, 0));
        assertEquals(List.of(), anomalies(dsn, inhibit("S90.G00.90.001/CST-11"), 1, 0));
    }
}
