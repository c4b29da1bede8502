/*
 * Checks one S21.G00.40 block. When the numeric field at index 11 is present and equal to 0, the
 * field at index 10 must be present and, after doubleFromStr, compare greater than 21; blocks
 * where index 11 is absent or non-zero pass. Descriptions are resolved once in the constructor.
 * Then run reads both fields, evaluates that condition and returns IRule.SUCCESS or a RuleFailure
 * with MESSAGE. A failure points at the index-11 field, or at a field built with a null value on
 * the block's first line when the block holds no numeric field there.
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
import fr.brisalor.saturne.validator.message.Operators;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * All state is final and fixed by the constructor, and run reads nothing from earlier calls.
 */
public class RuleS21_G00_40_012_CCH_11 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;

     /**
      * Description of the S21.G00.40 block this rule runs on, returned by getContext.
      */
     private final BlockDescription context;

     /**
      * Description of S21.G00.40.012; its full qualified id names the field built when the block
      * has no numeric field at index 11.
      */
     private final FieldDescription subject;

     /**
      * Used only when run fails and the block lacks a subject field to report.
      */
     private final MessageElementFactory messageElementFactory;

     /**
      * Value handed out by getUniqueId.
      */
     public final static int ID = 0xD9;

     /**
      * Text carried by every RuleFailure from run.
      */
     public final static String MESSAGE = "Vous avez déclaré un contrat dont la quotité de travail est 0 heures ou 0 jours. Ceci n'est pas admis pour l'unité de mesure de la quotité de travail que vous avez renseigné.";

     private final MessageElementDescription deepestAncestor;

     private final StandardAccessor modelAccessor;

    
    
    public RuleS21_G00_40_012_CCH_11(final StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.40");
        this.subject = modelAccessor.getFieldDescription("S21.G00.40.012");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;

        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");

        // BLOCKING is the severity exposed by getCriticity; run itself does not consult it.
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId() {
        return ID;
    }

    @Override
    public BlockDescription getContext() {
        return context;
    }

    @Override
    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * Same lookup as in run but typed as IMessageFieldNum, so a field of another type at index 11
     * counts as absent here and the failure falls back to a built field.
     */
    private IMessageFieldNum getSubject(final IMessageBlock context) {
        IMessageBlock ctxt;
        ctxt = context;
        IMessageFieldNum s21_G00_40_012 = null;

        // Snippet to get first field
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty()
                : Stream.of(ctxt);

        // ctxtStream contains only the father block

        Stream<IMessageFieldNum> s21_G00_40_012Stream = ctxtStream
                .map(b -> b.getField(11))
                .filter(IMessageFieldNum.class::isInstance)
                .map(IMessageFieldNum.class::cast)
                .filter(Objects::nonNull);
        // With at most one block in the stream, findFirst yields that block's field or null.
        s21_G00_40_012 = s21_G00_40_012Stream.findFirst().orElse(null);

        return s21_G00_40_012;
    }

    /**
     * First line of the block, used as the location of the built field.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {
        return context.getFirstLine();
    }

    /**
     * Index 11 is read as IMessageFieldNum for the zero test and index 10 as IMessageFieldAlphanum
     * for the threshold test, each from a fresh stream over the single block.
     */
    @Override
    public IRuleResult run(final IMessageBlock context) {
        
        IRuleResult ruleResult;
        Boolean result;
        IMessageBlock ctxt;
        IMessageBlock root = ctxt = context;

        // Snippet to get first field
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty()
                : Stream.of(ctxt);

        // ctxtStream contains only the father block

        Stream<IMessageFieldNum> s21_G00_40_012Stream = ctxtStream
                .map(b -> b.getField(11))
                .filter(IMessageFieldNum.class::isInstance)
                .map(IMessageFieldNum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldNum s21_G00_40_012 = s21_G00_40_012Stream
                .findFirst().orElse(null);

        // Snippet to get first field
        Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty()
                : Stream.of(ctxt);

        // ctxtStream contains only the father block

        Stream<IMessageFieldAlphanum> s21_G00_40_011Stream = ctxtStream1
                .map(b -> b.getField(10))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_40_011 = s21_G00_40_011Stream
                .findFirst().orElse(null);
        ruleResult = null;
        result = false;
        // Zero is compared as a BigDecimal through Operators.eq, and index 10 goes through
        // doubleFromStr before Operators.gt against 21. Example: index 11 = 0 with index 10
        // holding "32" passes since 32 > 21; with "10", or with index 10 absent, it fails; index
        // 11 = 5 passes without index 10 being looked at.
        result = BuiltinFunctions.isPresent(s21_G00_40_012) &&
                Operators.eq(s21_G00_40_012, BigDecimal.valueOf(0))
                ?
                BuiltinFunctions.isPresent(s21_G00_40_011) &&
                Operators.gt(BuiltinFunctions.doubleFromStr(s21_G00_40_011 == null ? null : s21_G00_40_011), BigDecimal.valueOf(21))
                :
                true;
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (getSubject(context) == null) {
            // The block has no numeric field at index 11, so one is created from the subject id
            // with a null value at the block's first line for the failure to point at.
            IMessageField<?> subject = (IMessageField<?>) messageElementFactory
                    .createMessageField(getSubject().getFullQualifiedId(), null,
                            new SequentialLocalizer(
                                    getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure(this, subject, context,
                    MESSAGE);
        } else {
            // getSubject runs a second time here and re-reads index 11.
            ruleResult = new RuleFailure(this, getSubject(context), context,
                    MESSAGE);
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.40.012/CCH-11";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        // Always throws UnsupportedOperationException, so getUsedData cannot be relied on for this
        // rule.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
