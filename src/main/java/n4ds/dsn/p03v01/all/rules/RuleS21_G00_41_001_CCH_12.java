/*
 * Checks one S21.G00.41 block: when its first field, a date at position 0, is present, at least
 * one of the 61 fields at positions 1 to 61 must also be present, otherwise the block fails with a
 * blocking message. The constructor resolves the block and field descriptors once from the
 * accessor and builds a message-element factory. run is the only method that reads message data:
 * it pulls each position out of the block by index and type, combines them into one boolean, and
 * returns either the shared success result or a RuleFailure. The remaining methods only hand back
 * constants or values fixed in the constructor.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.dsl.runtime.BuiltinFunctions;
import fr.brisalor.saturne.validator.SequentialLocalizer;
import fr.brisalor.saturne.validator.engine.IRule;
import fr.brisalor.saturne.validator.engine.IRuleResult;
import fr.brisalor.saturne.validator.engine.IRuleWithId;
import fr.brisalor.saturne.validator.engine.RuleFailure;
import fr.brisalor.saturne.validator.message.MessageElementFactory;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

// @uniqueid =  292
// @description =  Lorsqu'un bloc S21.G00.41 est déclaré et que la rubrique S21.G00.41.001 "Date de la modification" a été renseignée, d'autres rubriques doivent obligatoirement être renseignées.
public class RuleS21_G00_41_001_CCH_12 implements IRuleWithId, StructureConstants {
    /**
     * Set once in the constructor to BLOCKING and only read back through getCriticity, so every
     * failure of this rule carries that level.
     */
    private final RuleCriticity ruleCriticity;

    /**
     * Context accessor / descriptor
     */
    private final BlockDescription context;
    /**
     * Subject accessor / descriptor
     */
    private final FieldDescription subject;

    /**
     * Built from the same accessor the descriptors come from; run uses it only on the failure
     * path, to build a stand-alone field when position 0 holds no date field to attach the report
     * to.
     */
    private final MessageElementFactory messageElementFactory;

    /**
     * Constant that holds rule unique ID
     */
    public static final int ID = 292;

    /**
     * Constant that holds rule error message description
     */
    public static final String MESSAGE = "Dans le bloc \"Changements Contrat - S21.G00.41\", seule la rubrique \"Date de la modification - S21.G00.41.001\" a été renseignée. Ceci n'est pas admis.";

    /**
     * Deepest common ancestor object suitable for reporting
     */
    private final MessageElementDescription deepestAncestor;

    /**
     * Holds the accessor passed to the constructor; the context, subject and deepest-ancestor
     * descriptions and the factory are all derived from it there.
     */
    private final StandardAccessor modelAccessor;

    /**
     * All descriptors are looked up eagerly here, so an accessor that cannot resolve these
     * identifiers affects construction rather than each run call.
     */
    public RuleS21_G00_41_001_CCH_12(StandardAccessor modelAccessor) {
        // The block descriptor the rule is bound to; getContext returns it, and run expects to
        // receive blocks of this kind.
        this.context = modelAccessor.getBlockDescription("S21.G00.41");
        // The field descriptor of position 0; besides getSubject, its fully qualified id names the
        // placeholder field created in run when position 0 is absent.
        this.subject = modelAccessor.getFieldDescription("S21.G00.41.001");
        // The factory shares the accessor, so fields it creates are described by the same model as
        // the block being checked.
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // Looked up with the block's identifier through the field-description lookup and returned
        // unchanged by getDeepestAncestor.
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.41");
        // Fixed at construction; no other code in the class changes it, so the criticity cannot
        // vary between runs.
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    /**
     * getUniqueId
     * @return ID of current rule
     * {@inheritDoc}
     */
    @Override
    public int getUniqueId() {
        // Returns the constant 292, the same value exposed as the public ID field.
        return ID;
    }

    /**
     * getContext
     * @return context field accessor / descriptor
     * {@inheritDoc}
     */
    @Override
    public BlockDescription getContext() {
        // Returns the block descriptor resolved in the constructor; no lookup happens per call.
        return context;
    }

    /**
     * getSubject
     * @return subject field accessor / descriptor
     * {@inheritDoc}
     */
    @Override
    public FieldDescription getSubject() {
        // The no-argument form returns the descriptor of position 0; the private overload below
        // takes a message block and returns the actual field instance instead.
        return subject;
    }

    /**
     * Extracts position 0 of the given block as a date field, repeating the first extraction done
     * in run so the failure path can test for it and attach to it.
     */
    private IMessageFieldDate getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldDate s21_G00_41_001 = null;
        // A null block becomes an empty stream, so getField is never called on null and the method
        // simply returns null.
        Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        // getField(0) is positional; anything at that position that is not a date field is dropped
        // by the instance filter, so a wrongly typed field is treated the same as a missing one.
        Stream<IMessageFieldDate> s21_G00_41_001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        // The stream holds at most one element, so findFirst yields that field or null when it was
        // filtered out or the block was null.
        s21_G00_41_001 = s21_G00_41_001Stream.findFirst().orElse(null);
        return s21_G00_41_001;
    }

    /**
     * getSubjectBestLineNumber
     * @param context context
     * @return best line number associated with current context object
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        // Uses the block's first line as the location for the placeholder field built in run,
        // since a missing field has no line of its own.
        return context.getFirstLine();
    }

    /**
     * run
     * run business logic
     * @return IRuleResult the rule result
     * {@inheritDoc}
     */
    @Override
    public IRuleResult run(IMessageBlock context) {
        // Every extraction below goes through this same reference, so each field is read from the
        // block passed in.
        IMessageBlock ctxt = context;
        IMessageBlock var_root = ctxt;
        // A fresh one-element stream is built for each position because a Java stream can be
        // consumed only once and each findFirst below is terminal.
        Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        // Position 0 is read as a date field; this value drives the outer condition of the check
        // below, while getSubject repeats the same read for reporting.
        Stream<IMessageFieldDate> s21_G00_41_001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        // Null here means the block was null, position 0 was empty, or it held a field that is not
        // a date field.
        IMessageFieldDate s21_G00_41_001 = s21_G00_41_001Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream1 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        // The same pattern repeats for each position: index n is read, kept only if it has the
        // expected field type, and otherwise left as null, which the check treats like an absent
        // field.
        Stream<IMessageFieldAlphanum> s21_G00_41_002Stream = ctxtStream1.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_002 = s21_G00_41_002Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream2 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_41_003Stream = ctxtStream2.map(b -> b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_003 = s21_G00_41_003Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream3 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_41_004Stream = ctxtStream3.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_004 = s21_G00_41_004Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream4 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_41_005Stream = ctxtStream4.map(b -> b.getField(4)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_005 = s21_G00_41_005Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream5 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_41_006Stream = ctxtStream5.map(b -> b.getField(5)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_006 = s21_G00_41_006Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream6 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        // Types differ by position: indices 6, 14, 19, 27, 28, 31, 32, 39, 47 and 60 are read as
        // numeric fields, indices 0, 18 and 24 as date fields, and every other index as
        // alphanumeric.
        Stream<IMessageFieldNum> s21_G00_41_007Stream = ctxtStream6.map(b -> b.getField(6)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
        IMessageFieldNum s21_G00_41_007 = s21_G00_41_007Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream7 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_41_008Stream = ctxtStream7.map(b -> b.getField(7)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_008 = s21_G00_41_008Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream8 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        // From here the variable suffix no longer equals index plus one: getField(8) feeds
        // s21_G00_41_010, so when adding or moving a field follow the index passed to getField,
        // not the name.
        Stream<IMessageFieldAlphanum> s21_G00_41_010Stream = ctxtStream8.map(b -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_010 = s21_G00_41_010Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream9 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_41_011Stream = ctxtStream9.map(b -> b.getField(9)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_011 = s21_G00_41_011Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream10 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_41_012Stream = ctxtStream10.map(b -> b.getField(10)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_012 = s21_G00_41_012Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream11 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_41_013Stream = ctxtStream11.map(b -> b.getField(11)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_013 = s21_G00_41_013Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream12 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_41_014Stream = ctxtStream12.map(b -> b.getField(12)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_014 = s21_G00_41_014Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream13 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        // The suffix skips again: index 13 feeds s21_G00_41_016, so no variable ends in 015.
        Stream<IMessageFieldAlphanum> s21_G00_41_016Stream = ctxtStream13.map(b -> b.getField(13)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_016 = s21_G00_41_016Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream14 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldNum> s21_G00_41_017Stream = ctxtStream14.map(b -> b.getField(14)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
        IMessageFieldNum s21_G00_41_017 = s21_G00_41_017Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream15 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_41_018Stream = ctxtStream15.map(b -> b.getField(15)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_018 = s21_G00_41_018Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream16 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_41_019Stream = ctxtStream16.map(b -> b.getField(16)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_019 = s21_G00_41_019Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream17 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_41_020Stream = ctxtStream17.map(b -> b.getField(17)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_020 = s21_G00_41_020Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream18 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        // Index 18 is one of the three positions read as a date field, so a non-date field there
        // counts as absent.
        Stream<IMessageFieldDate> s21_G00_41_021Stream = ctxtStream18.map(b -> b.getField(18)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        IMessageFieldDate s21_G00_41_021 = s21_G00_41_021Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream19 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldNum> s21_G00_41_022Stream = ctxtStream19.map(b -> b.getField(19)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
        IMessageFieldNum s21_G00_41_022 = s21_G00_41_022Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream20 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_41_023Stream = ctxtStream20.map(b -> b.getField(20)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_023 = s21_G00_41_023Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream21 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_41_024Stream = ctxtStream21.map(b -> b.getField(21)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_024 = s21_G00_41_024Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream22 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_41_025Stream = ctxtStream22.map(b -> b.getField(22)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_025 = s21_G00_41_025Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream23 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        // A third skip: index 23 feeds s21_G00_41_027, which is why the names run to 065 while the
        // highest index read is 61.
        Stream<IMessageFieldAlphanum> s21_G00_41_027Stream = ctxtStream23.map(b -> b.getField(23)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_027 = s21_G00_41_027Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream24 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        // Index 24 is read as a date field, like indices 0 and 18.
        Stream<IMessageFieldDate> s21_G00_41_028Stream = ctxtStream24.map(b -> b.getField(24)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        IMessageFieldDate s21_G00_41_028 = s21_G00_41_028Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream25 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_41_029Stream = ctxtStream25.map(b -> b.getField(25)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_029 = s21_G00_41_029Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream26 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_41_030Stream = ctxtStream26.map(b -> b.getField(26)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_030 = s21_G00_41_030Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream27 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldNum> s21_G00_41_031Stream = ctxtStream27.map(b -> b.getField(27)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
        IMessageFieldNum s21_G00_41_031 = s21_G00_41_031Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream28 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldNum> s21_G00_41_032Stream = ctxtStream28.map(b -> b.getField(28)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
        IMessageFieldNum s21_G00_41_032 = s21_G00_41_032Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream29 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_41_033Stream = ctxtStream29.map(b -> b.getField(29)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_033 = s21_G00_41_033Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream30 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_41_034Stream = ctxtStream30.map(b -> b.getField(30)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_034 = s21_G00_41_034Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream31 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldNum> s21_G00_41_035Stream = ctxtStream31.map(b -> b.getField(31)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
        IMessageFieldNum s21_G00_41_035 = s21_G00_41_035Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream32 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldNum> s21_G00_41_036Stream = ctxtStream32.map(b -> b.getField(32)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
        IMessageFieldNum s21_G00_41_036 = s21_G00_41_036Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream33 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_41_037Stream = ctxtStream33.map(b -> b.getField(33)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_037 = s21_G00_41_037Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream34 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_41_038Stream = ctxtStream34.map(b -> b.getField(34)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_038 = s21_G00_41_038Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream35 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_41_039Stream = ctxtStream35.map(b -> b.getField(35)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_039 = s21_G00_41_039Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream36 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_41_040Stream = ctxtStream36.map(b -> b.getField(36)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_040 = s21_G00_41_040Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream37 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_41_041Stream = ctxtStream37.map(b -> b.getField(37)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_041 = s21_G00_41_041Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream38 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_41_042Stream = ctxtStream38.map(b -> b.getField(38)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_042 = s21_G00_41_042Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream39 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldNum> s21_G00_41_043Stream = ctxtStream39.map(b -> b.getField(39)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
        IMessageFieldNum s21_G00_41_043 = s21_G00_41_043Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream40 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_41_044Stream = ctxtStream40.map(b -> b.getField(40)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_044 = s21_G00_41_044Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream41 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_41_045Stream = ctxtStream41.map(b -> b.getField(41)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_045 = s21_G00_41_045Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream42 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_41_046Stream = ctxtStream42.map(b -> b.getField(42)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_046 = s21_G00_41_046Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream43 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_41_047Stream = ctxtStream43.map(b -> b.getField(43)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_047 = s21_G00_41_047Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream44 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_41_048Stream = ctxtStream44.map(b -> b.getField(44)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_048 = s21_G00_41_048Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream45 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_41_049Stream = ctxtStream45.map(b -> b.getField(45)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_049 = s21_G00_41_049Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream46 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_41_050Stream = ctxtStream46.map(b -> b.getField(46)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_050 = s21_G00_41_050Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream47 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldNum> s21_G00_41_051Stream = ctxtStream47.map(b -> b.getField(47)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
        IMessageFieldNum s21_G00_41_051 = s21_G00_41_051Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream48 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_41_052Stream = ctxtStream48.map(b -> b.getField(48)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_052 = s21_G00_41_052Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream49 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_41_053Stream = ctxtStream49.map(b -> b.getField(49)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_053 = s21_G00_41_053Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream50 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_41_054Stream = ctxtStream50.map(b -> b.getField(50)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_054 = s21_G00_41_054Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream51 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_41_055Stream = ctxtStream51.map(b -> b.getField(51)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_055 = s21_G00_41_055Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream52 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_41_056Stream = ctxtStream52.map(b -> b.getField(52)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_056 = s21_G00_41_056Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream53 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_41_057Stream = ctxtStream53.map(b -> b.getField(53)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_057 = s21_G00_41_057Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream54 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_41_058Stream = ctxtStream54.map(b -> b.getField(54)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_058 = s21_G00_41_058Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream55 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_41_059Stream = ctxtStream55.map(b -> b.getField(55)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_059 = s21_G00_41_059Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream56 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_41_060Stream = ctxtStream56.map(b -> b.getField(56)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_060 = s21_G00_41_060Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream57 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_41_061Stream = ctxtStream57.map(b -> b.getField(57)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_061 = s21_G00_41_061Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream58 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_41_062Stream = ctxtStream58.map(b -> b.getField(58)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_062 = s21_G00_41_062Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream59 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_41_063Stream = ctxtStream59.map(b -> b.getField(59)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_41_063 = s21_G00_41_063Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream60 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldNum> s21_G00_41_064Stream = ctxtStream60.map(b -> b.getField(60)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
        IMessageFieldNum s21_G00_41_064 = s21_G00_41_064Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream61 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_41_065Stream = ctxtStream61.map(b -> b.getField(61)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        // Index 61 is the last position read; any field at a higher index in the block plays no
        // part in the result.
        IMessageFieldAlphanum s21_G00_41_065 = s21_G00_41_065Stream.findFirst().orElse(null);

        // Stays null only until one of the two branches below assigns it, and each branch does so.
        IRuleResult ruleResult = null;
        // Boxed Boolean receiving a primitive result; it is unboxed by the if below and never
        // holds null after the next line.
        Boolean result = false;
        // When position 0 is not present the ternary yields true and the block passes without
        // looking further; when it is present the block passes only if any of the 61 other
        // positions is present. Example: a block with only a date at position 0 makes every
        // disjunct false, giving a failure; adding any value at position 1 makes the result true.
        // The OR stops at the first present field, but every field was already extracted above.
        result = BuiltinFunctions.isPresent(s21_G00_41_001) ? BuiltinFunctions.isPresent(s21_G00_41_002) || BuiltinFunctions.isPresent(s21_G00_41_003) || BuiltinFunctions.isPresent(s21_G00_41_004) || BuiltinFunctions.isPresent(s21_G00_41_005) || BuiltinFunctions.isPresent(s21_G00_41_006) || BuiltinFunctions.isPresent(s21_G00_41_007) || BuiltinFunctions.isPresent(s21_G00_41_008) || BuiltinFunctions.isPresent(s21_G00_41_010) || BuiltinFunctions.isPresent(s21_G00_41_011) || BuiltinFunctions.isPresent(s21_G00_41_012) || BuiltinFunctions.isPresent(s21_G00_41_013) || BuiltinFunctions.isPresent(s21_G00_41_014) || BuiltinFunctions.isPresent(s21_G00_41_016) || BuiltinFunctions.isPresent(s21_G00_41_017) || BuiltinFunctions.isPresent(s21_G00_41_018) || BuiltinFunctions.isPresent(s21_G00_41_019) || BuiltinFunctions.isPresent(s21_G00_41_020) || BuiltinFunctions.isPresent(s21_G00_41_021) || BuiltinFunctions.isPresent(s21_G00_41_022) || BuiltinFunctions.isPresent(s21_G00_41_023) || BuiltinFunctions.isPresent(s21_G00_41_024) || BuiltinFunctions.isPresent(s21_G00_41_025) || BuiltinFunctions.isPresent(s21_G00_41_027) || BuiltinFunctions.isPresent(s21_G00_41_028) || BuiltinFunctions.isPresent(s21_G00_41_029) || BuiltinFunctions.isPresent(s21_G00_41_030) || BuiltinFunctions.isPresent(s21_G00_41_031) || BuiltinFunctions.isPresent(s21_G00_41_032) || BuiltinFunctions.isPresent(s21_G00_41_033) || BuiltinFunctions.isPresent(s21_G00_41_034) || BuiltinFunctions.isPresent(s21_G00_41_035) || BuiltinFunctions.isPresent(s21_G00_41_036) || BuiltinFunctions.isPresent(s21_G00_41_037) || BuiltinFunctions.isPresent(s21_G00_41_038) || BuiltinFunctions.isPresent(s21_G00_41_039) || BuiltinFunctions.isPresent(s21_G00_41_040) || BuiltinFunctions.isPresent(s21_G00_41_041) || BuiltinFunctions.isPresent(s21_G00_41_042) || BuiltinFunctions.isPresent(s21_G00_41_043) || BuiltinFunctions.isPresent(s21_G00_41_044) || BuiltinFunctions.isPresent(s21_G00_41_045) || BuiltinFunctions.isPresent(s21_G00_41_046) || BuiltinFunctions.isPresent(s21_G00_41_047) || BuiltinFunctions.isPresent(s21_G00_41_048) || BuiltinFunctions.isPresent(s21_G00_41_049) || BuiltinFunctions.isPresent(s21_G00_41_050) || BuiltinFunctions.isPresent(s21_G00_41_051) || BuiltinFunctions.isPresent(s21_G00_41_052) || BuiltinFunctions.isPresent(s21_G00_41_053) || BuiltinFunctions.isPresent(s21_G00_41_054) || BuiltinFunctions.isPresent(s21_G00_41_055) || BuiltinFunctions.isPresent(s21_G00_41_056) || BuiltinFunctions.isPresent(s21_G00_41_057) || BuiltinFunctions.isPresent(s21_G00_41_058) || BuiltinFunctions.isPresent(s21_G00_41_059) || BuiltinFunctions.isPresent(s21_G00_41_060) || BuiltinFunctions.isPresent(s21_G00_41_061) || BuiltinFunctions.isPresent(s21_G00_41_062) || BuiltinFunctions.isPresent(s21_G00_41_063) || BuiltinFunctions.isPresent(s21_G00_41_064) || BuiltinFunctions.isPresent(s21_G00_41_065) : true;
        // True covers both an absent position 0 and a present one accompanied by at least one
        // other field.
        if (result) {
            // Returns the shared success constant from IRule rather than building a new result
            // object per block.
            ruleResult = IRule.SUCCESS;
        } else {
            // Re-reads position 0 through the private helper; null here means no date field sits
            // at position 0, so the report cannot attach to an existing field.
            if (getSubject(context) == null) {
                // subject field absent: report on a field created at the block's line
                IMessageField<?> subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                // The placeholder field takes the subject's fully qualified id, a null value and a
                // localizer at the block's first line, giving the failure a field and location
                // even though none exists in the message.
                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else {
                // report on the present subject field
                ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
            }
        }
        // Either the success constant or a RuleFailure carrying this rule, the reported field, the
        // block and MESSAGE.
        return ruleResult;
    }

    /**
     * getCriticity
     * @return current rule criticity
     * {@inheritDoc}
     */
    @Override
    public RuleCriticity getCriticity() {
        // Always BLOCKING, as set in the constructor.
        return this.ruleCriticity;
    }

    /**
     * getCode
     * @return String fully qualified code to readably locate elements
     * {@inheritDoc}
     */
    @Override
    public String getCode() {
        // The code joins the subject field id with the rule tag, so reports can name both the
        // field checked and the specific rule.
        return "S21.G00.41.001/CCH-12";    }

    /**
     * getUsedData
     * Not supported by this rule.
     * @throws UnsupportedOperationException always
     * {@inheritDoc}
     */
    @Override
    public List<FieldDescription> getUsedData() {
        // Throws on every call, so callers must not rely on this rule to list the fields it reads;
        // the fields used are visible only in run.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    /**
     * getDeepestAncestor
     * return a deepest common ancestor object suitable for reporting
     * @return MessageElementDescription a deepest common ancestor object suitable for reporting
     * {@inheritDoc}
     */
    @Override
    public MessageElementDescription getDeepestAncestor() {
        // Returns the description resolved in the constructor; it does not change between runs.
        return this.deepestAncestor;
    }

}
