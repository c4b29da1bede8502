/* Stand-in for the engine (fr.brisalor.saturne), which no registry serves: the start that does the engine's part. */
package fr.brisalor.saturne;

import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.DeclarationDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.options.OptionMap;
import fr.brisalor.saturne.validator.SequentialLocalizer;
import fr.brisalor.saturne.validator.TreeProcessingException;
import fr.brisalor.saturne.validator.engine.IExecutorAndCleanerRunner;
import fr.brisalor.saturne.validator.engine.SyntacticRuleRegistry;
import fr.brisalor.saturne.validator.message.MessageBlock;
import fr.brisalor.saturne.validator.message.MessageElementFactory;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.report.IReportLogger;
import fr.brisalor.saturne.validator.report.IReportSerializer;
import fr.brisalor.saturne.validator.report.SerializationException;
import fr.brisalor.saturne.validator.report.impl.DsnReportLogger;
import n4ds.dsn.p03v01.all.StdIdxBlocksFields;
import n4ds.dsn.p03v01.all.rules.ExecutorAndCleanerRunner;
import n4ds.dsn.serializer.DSNReportSerializer;
import n4ds.dsn.serializer.csv.CSVReportSerializer;
import n4ds.dsn.serializer.html.HTMLSerializer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Validates a DSN file against norm P03V01 and writes the report:
 * {@code <file.dsn> <xml|csv|html> <report file> [rule-inhibition.properties]}.
 * It reads the file into a tree of blocks, builds the report's contexts, runs the rules of every
 * block, children before parents, with syntactic checks, semantic checks and unloading on, then
 * writes the report.
 */
public final class DsnValidator {

    private static final Pattern LINE = Pattern.compile("(S\\d{2}\\.G\\d{2}\\.\\d{2})\\.(\\d{3}),'(.*)'");

    private DsnValidator() {
    }

    /** The model of norm P03V01. */
    public static StandardAccessor model() {
        return new StandardAccessor("P03V01", StdIdxBlocksFields.class, "n4ds/dsn/p03v01/all/field-types.properties");
    }

    public static void main(String[] args) {
        if (args.length < 3 || args.length > 4) {
            System.err.println("Usage: <file.dsn> <xml|csv|html> <report file> [rule-inhibition.properties]");
            System.exit(2);
        }
        try {
            Properties inhibition = null;
            if (args.length == 4) {
                inhibition = new Properties();
                try (Reader in = Files.newBufferedReader(Path.of(args[3]), StandardCharsets.UTF_8)) {
                    inhibition.load(in);
                }
            }
            validate(Path.of(args[0]), args[1], Path.of(args[2]), inhibition, new OptionMap());
        } catch (IOException | IllegalArgumentException | SerializationException e) {
            System.err.println(e instanceof IOException ? "Cannot read or write " + e.getMessage() : e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Validates the file and writes the report in the format (xml, csv or html); returns the
     * logger that holds the report.
     */
    public static IReportLogger validate(Path dsn, String format, Path report, Properties inhibition,
            OptionMap options) throws IOException, SerializationException {
        IReportSerializer serializer = serializer(format);
        StandardAccessor model = model();
        MessageBlock root = read(dsn, model);
        IReportLogger logger = serializer.getReportLogger(model.getStandard(), false, options);
        ((DsnReportLogger) logger).buildContexts(root, dsn.getFileName().toString());
        runRules(new ExecutorAndCleanerRunner(model, new SyntacticRuleRegistry(), inhibition), root, logger, true);
        try (OutputStream out = Files.newOutputStream(report)) {
            serializer.serialize(out, logger, null, null, model);
        }
        return logger;
    }

    private static IReportSerializer serializer(String format) {
        switch (format) {
            case "xml":
                return new DSNReportSerializer();
            case "csv":
                return new CSVReportSerializer();
            case "html":
                return new HTMLSerializer();
            default:
                throw new IllegalArgumentException("Unknown report format: " + format + " (xml, csv or html)");
        }
    }

    /**
     * Runs the rules of every block of the message, children before parents, syntactic and
     * semantic checks on. The anomaly limit ends the pass; the report holds what was found so far.
     */
    public static void runRules(IExecutorAndCleanerRunner runner, MessageBlock root, IReportLogger logger,
            boolean unloading) {
        List<IMessageBlock> declarations = root.getBlock(0).isEmpty() ? List.of()
                : root.getBlock(0).get(0).getBlock(3);
        DeclarationDescription first = declarations.isEmpty() ? null : declaration(declarations.get(0));
        try {
            for (List<IMessageBlock> group : root.getChildren()) {
                for (IMessageBlock block : group) {
                    run(runner, block, first, logger, unloading);
                }
            }
        } catch (TreeProcessingException e) {
            // The pass stops here.
        }
    }

    /** Runs the rules of the block and of its descendants, children first. */
    private static void run(IExecutorAndCleanerRunner runner, IMessageBlock block, DeclarationDescription declaration,
            IReportLogger logger, boolean unloading) throws TreeProcessingException {
        if (block.getStandardBlockDescription().getId().equals("S20.G00.05")) {
            declaration = declaration(block);
        }
        for (List<IMessageBlock> group : block.getChildren()) {
            for (IMessageBlock child : group) {
                run(runner, child, declaration, logger, unloading);
            }
        }
        runner.runRules(block, declaration, logger, true, true, unloading);
    }

    private static DeclarationDescription declaration(IMessageBlock s20) {
        IMessageField<?> nature = s20.getField(0);
        IMessageField<?> type = s20.getField(1);
        return DeclarationDescription.of(nature == null ? null : nature.getValueAsString(),
                type == null ? null : type.getValueAsString());
    }

    /**
     * Reads a DSN file (UTF-8, one rubrique per line, S21.G00.30.001,'value') into a message
     * root whose group 0 holds S10.G00.00 and group 1 S90.G00.90. A block starts when the block
     * id changes or a field number does not increase; it goes under the nearest open block of its
     * parent type.
     */
    public static MessageBlock read(Path dsn, StandardAccessor model) throws IOException {
        MessageElementFactory factory = new MessageElementFactory(model);
        MessageBlock root = new MessageBlock();
        Deque<MessageBlock> open = new ArrayDeque<>();
        MessageBlock current = null;
        int lastPosition = -1;
        List<String> lines = Files.readAllLines(dsn, StandardCharsets.UTF_8);
        for (int number = 1; number <= lines.size(); number++) {
            String line = lines.get(number - 1);
            Matcher matcher = LINE.matcher(line);
            if (!matcher.matches()) {
                throw new IllegalArgumentException("Line " + number + " is malformed: " + line);
            }
            FieldDescription field = model.getFieldDescription(matcher.group(1) + "." + matcher.group(2));
            if (field == null) {
                throw new IllegalArgumentException("Line " + number + ": unknown rubrique "
                        + matcher.group(1) + "." + matcher.group(2));
            }
            BlockDescription block = field.getBlock();
            if (current == null || current.getStandardBlockDescription() != block || field.getPosition() <= lastPosition) {
                while (!open.isEmpty() && open.peek().getStandardBlockDescription() != block.getParent()) {
                    open.pop();
                }
                if (open.isEmpty() && block.getParent() != null) {
                    throw new IllegalArgumentException("Line " + number + ": block " + block.getId()
                            + " stands outside a block " + block.getParent().getId());
                }
                current = new MessageBlock(block, open.isEmpty() ? root : open.peek(), number);
                open.push(current);
            }
            current.setField(field.getPosition(),
                    factory.createMessageField(field.getFullQualifiedId(), matcher.group(3), new SequentialLocalizer(number)));
            lastPosition = field.getPosition();
        }
        return root;
    }
}
