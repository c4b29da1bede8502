/*
 * Checks one S21.G00.40 block against three fields. When index 24 is present and equals "99" and
 * index 18 is not "134", the field at index 13 must not be one of "40", "41" or "42"; every other
 * combination passes. The constructor resolves the descriptions once. Then run reads the three
 * fields, evaluates that condition and returns IRule.SUCCESS or a RuleFailure with MESSAGE. The
 * failure is attached to the index-13 field, or, when the block has no alphanumeric field there,
 * to a field built from the S21.G00.40.014 description with a null value on the block's first
 * line.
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

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Fields are final and set once in the constructor, and run holds no state across calls.
 */
public class RuleS21_G00_40_014_CCH_11 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;

     /**
      * Description of the S21.G00.40 block this rule is evaluated against, returned by getContext.
      */
     private final BlockDescription context;

     /**
      * Description of S21.G00.40.014, used to build the reported field when the block has none at
      * index 13.
      */
     private final FieldDescription subject;

     /**
      * Used only on the failure path, to build a field when the block lacks the subject.
      */
     private final MessageElementFactory messageElementFactory;

     /**
      * Value returned by getUniqueId.
      */
     public final static int ID = 0xDA;

     /**
      * Text attached to each RuleFailure produced by run.
      */
     public final static String MESSAGE = "Vous avez renseigné une modalité d'exercice du temps de travail à \"40 - CPA 2004\", \"41 - Temps partiel de droit \" ou \"42 - Temps partiel de droit pour enfant\" alors que le statut d'emploi du salarié est renseigné avec la valeur \"99 - Non concerné\" et que la rubrique \"Code régime de base risque vieillesse - S21.G00.40.020\" est alimentée avec une valeur différente de \"134 - régime spécial de la branche ferroviaire\". Ceci n'est pas admis.";

     private final MessageElementDescription deepestAncestor;

     private final StandardAccessor modelAccessor;

    
    
    public RuleS21_G00_40_014_CCH_11(final StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.40");
        this.subject = modelAccessor.getFieldDescription("S21.G00.40.014");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;

        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");

        // BLOCKING is the severity returned by getCriticity; run does not read it.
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
     * Returns the index-13 field when it is an IMessageFieldAlphanum and null otherwise, including
     * for a null block; run uses it to choose the field a failure is reported on.
     */
    private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
        IMessageBlock ctxt;
        ctxt = context;
        IMessageFieldAlphanum s21_G00_40_014 = null;

        // Snippet to get first field
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty()
                : Stream.of(ctxt);

        // ctxtStream contains only the father block

        Stream<IMessageFieldAlphanum> s21_G00_40_014Stream = ctxtStream
                .map(b -> b.getField(13))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        // findFirst over a stream of at most one element just turns it into that field or null.
        s21_G00_40_014 = s21_G00_40_014Stream.findFirst().orElse(null);

        return s21_G00_40_014;
    }

    /**
     * Block's first line, where the built field is located when the subject is absent.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {
        return context.getFirstLine();
    }

    /**
     * Reads indexes 24, 18 and 13 from the block, each through its own stream, since a Stream
     * cannot be reused once findFirst has consumed it.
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

        Stream<IMessageFieldAlphanum> s21_G00_40_026Stream = ctxtStream
                .map(b -> b.getField(24))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_40_026 = s21_G00_40_026Stream
                .findFirst().orElse(null);

        // Snippet to get first field
        Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty()
                : Stream.of(ctxt);

        // ctxtStream contains only the father block

        Stream<IMessageFieldAlphanum> s21_G00_40_020Stream = ctxtStream1
                .map(b -> b.getField(18))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_40_020 = s21_G00_40_020Stream
                .findFirst().orElse(null);

        // Snippet to get first field
        Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty()
                : Stream.of(ctxt);

        // ctxtStream contains only the father block

        Stream<IMessageFieldAlphanum> s21_G00_40_014Stream = ctxtStream2
                .map(b -> b.getField(13))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_40_014 = s21_G00_40_014Stream
                .findFirst().orElse(null);
        ruleResult = null;
        result = false;
        // Only when the guard on indexes 24 and 18 holds is index 13 tested; otherwise the result
        // is true. Example: 24 = "99", 18 = "200", 13 = "41" gives a guard of true, "41" is in the
        // list, the negation gives false, and run fails. With 18 = "134", or 24 = "10", the guard
        // is false and the block passes whatever index 13 holds.
        result = BuiltinFunctions.isPresent(s21_G00_40_026) &&
                Operators.eq(s21_G00_40_026, "99") && 
                Operators.neq(s21_G00_40_020, "134")
                ?
                !Operators.in(s21_G00_40_014, Arrays.asList(new String[] { "40", "41", "42" }))
                :
                true;
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (getSubject(context) == null) {
            // The block has no alphanumeric field at index 13, so one is built from the subject id
            // with a null value on the block's first line, giving the failure a field to point at.
            IMessageField<?> subject = (IMessageField<?>) messageElementFactory
                    .createMessageField(getSubject().getFullQualifiedId(), null,
                            new SequentialLocalizer(
                                    getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure(this, subject, context,
                    MESSAGE);
        } else {
            // getSubject is evaluated again and re-reads index 13 of the block.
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
        return "S21.G00.40.014/CCH-11";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        // Always throws, so getUsedData must not be called on this rule.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
