/*
 * Checks one S21.G00.63 block: a value may be present in its second field, the date read into
 * $s21_G00_63_002, only when the first field's code is one of "01", "02", "03", "10", "50", "51",
 * "60" or "61". The constructor resolves the context and subject descriptions once, and run reads
 * both fields, compares them and returns IRule.SUCCESS or a RuleFailure. Failures are reported
 * against the date field, or against a placeholder on the block's first line when the date is
 * absent.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_63_002_CCH_11 implements IRuleWithId, n4ds.dsn.p03v01.all.rules.StructureConstants
{
    /**
     * Always BLOCKING, since the constructor assigns no other value.
     */
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 446;
    /**
     * run repeats this text as literals in both failure branches, so any change has to be made in
     * three places.
     */
    public static final String MESSAGE = "Vous avez renseigné un \"Type de réalisation et paiement du préavis - S21.G00.63.001\" différent de  \"01 - préavis effectué et payé\", \"02 - préavis non effectué et payé\", \"03 - préavis non effectué et non payé\", \"10 - préavis non effectué non payé dans le cadre d’un contrat de sécurisation professionnelle (CSP)\", \"50 - préavis non effectué et payé dans le cadre d’un congé de reclassement\", \"51 - préavis non effectué et payé dans le cadre d’un congé de mobilité\", \"60 - Délai de prévenance\" ou \"61 - préavis non effectué non payé dans le cadre du parcours d’accompagnement personnalisé (PAP)\" et vous avez renseigné la rubrique \"Date\u00a0de\u00a0début\u00a0de\u00a0préavis - S21.G00.63.002\". Ceci n'est pas autorisé.";

    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    public RuleS21_G00_63_002_CCH_11(StandardAccessor modelAccessor)
    {
        this.context = modelAccessor.getBlockDescription("S21.G00.63");
        this.subject = modelAccessor.getFieldDescription("S21.G00.63.002");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;

        // The deepest ancestor is the checked block S21.G00.63 itself, so this rule reads nothing
        // from a parent.
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.63");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId()
    {
        return ID;
    }

    public BlockDescription getContext()
    {
        return context;
    }

    public FieldDescription getSubject()
    {
        return subject;
    }

    /**
     * Yields the second field only when it is a date; with a null block, a missing field or a
     * non-date field it returns null, which run treats as the date being absent.
     */
    private IMessageFieldDate getSubject(IMessageBlock context)
    {
        IMessageBlock block = context;
        IMessageFieldDate $s21_G00_63_002 = null;
        Stream<IMessageBlock> blockStream;
        blockStream = (block == null) ? Stream.<IMessageBlock> empty() : Stream.of(block);
        Stream<IMessageFieldDate> $s21_G00_63_002Stream = blockStream.map(b -> b.getField(1))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        $s21_G00_63_002 = $s21_G00_63_002Stream.findFirst().orElse(null);
        return $s21_G00_63_002;
    }

    /**
     * The placeholder subject is located on this line, the first line of the block.
     */
    private int getSubjectBestLineNumber(IMessageBlock context)
    {
        return context.getFirstLine();
    }

    public IRuleResult run(IMessageBlock context)
    {
        IMessageBlock block = context;
        IMessageBlock $root = block;
        Stream<IMessageBlock> blockStream;
        // A null block gives an empty stream, so each value read here becomes null instead of
        // raising an exception.
        blockStream = (block == null) ? Stream.<IMessageBlock> empty() : Stream.of(block);
        Stream<IMessageFieldDate> $s21_G00_63_002Stream = blockStream.map(b -> b.getField(1))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        IMessageFieldDate $s21_G00_63_002 = $s21_G00_63_002Stream.findFirst().orElse(null);
        Stream<IMessageBlock> blockStream1;
        blockStream1 = (block == null) ? Stream.<IMessageBlock> empty() : Stream.of(block);
        Stream<IMessageFieldAlphanum> $s21_G00_63_001Stream = blockStream1.map(b -> b.getField(0))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum $s21_G00_63_001 = $s21_G00_63_001Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;

        // Success needs presence and membership to match. Code "01" with a date passes, and code
        // "99" without a date passes. Code "01" without a date fails, as does code "99" with a
        // date.
        result =
                BuiltinFunctions.isPresent($s21_G00_63_002) == (Operators.in((IMessageField) $s21_G00_63_001, Arrays.asList(new String[] { "01", "02", "03", "10", "50", "51", "60", "61" })));
        if (result)
        {
            ruleResult = IRule.SUCCESS;
        }
        else
        {
            // This branch is taken when the date is absent, for example code "02" with no start
            // date. A null-valued field is then created under the subject's qualified id, so the
            // failure is still located.
            if (getSubject(context) == null)
            {
                IMessageField<?> subject;
                subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null,
                        new SequentialLocalizer(getSubjectBestLineNumber(context)));

                ruleResult =
                        new RuleFailure(this, subject, context,
                                "Vous avez renseigné un \"Type de réalisation et paiement du préavis - S21.G00.63.001\" différent de  \"01 - préavis effectué et payé\", \"02 - préavis non effectué et payé\", \"03 - préavis non effectué et non payé\", \"10 - préavis non effectué non payé dans le cadre d’un contrat de sécurisation professionnelle (CSP)\", \"50 - préavis non effectué et payé dans le cadre d’un congé de reclassement\", \"51 - préavis non effectué et payé dans le cadre d’un congé de mobilité\", \"60 - Délai de prévenance\" ou \"61 - préavis non effectué non payé dans le cadre du parcours d’accompagnement personnalisé (PAP)\" et vous avez renseigné la rubrique \"Date\u00a0de\u00a0début\u00a0de\u00a0préavis - S21.G00.63.002\". Ceci n'est pas autorisé.");
            }
            else
            {
                // Here the date exists but the code is not in the list, so the existing date field
                // is reported.
                ruleResult =
                        new RuleFailure(this, getSubject(context), context,
                                "Vous avez renseigné un \"Type de réalisation et paiement du préavis - S21.G00.63.001\" différent de  \"01 - préavis effectué et payé\", \"02 - préavis non effectué et payé\", \"03 - préavis non effectué et non payé\", \"10 - préavis non effectué non payé dans le cadre d’un contrat de sécurisation professionnelle (CSP)\", \"50 - préavis non effectué et payé dans le cadre d’un congé de reclassement\", \"51 - préavis non effectué et payé dans le cadre d’un congé de mobilité\", \"60 - Délai de prévenance\" ou \"61 - préavis non effectué non payé dans le cadre du parcours d’accompagnement personnalisé (PAP)\" et vous avez renseigné la rubrique \"Date\u00a0de\u00a0début\u00a0de\u00a0préavis - S21.G00.63.002\". Ceci n'est pas autorisé.");
            }
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity()
    {
        return ruleCriticity;
    }

    public String getCode()
    {
        return "S21.G00.63.002/CCH-11";
    }

    /**
     * Always throws UnsupportedOperationException, so no caller can obtain the fields this rule
     * uses.
     */
    public List<FieldDescription> getUsedData()
    {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    /**
     * Returns the S21.G00.63 description resolved in the constructor.
     */
    public MessageElementDescription getDeepestAncestor()
    {
        return deepestAncestor;
    }

}
