/*
 * Checks one S21.G00.63 block against its parent: the code stored in $s21_G00_63_001 may equal
 * "61" exactly when the diffDate of the block's second and third fields is at most 92 and the
 * parent's second field equals "114". The constructor resolves every description from the
 * StandardAccessor once, and run then evaluates a block and returns IRule.SUCCESS or a
 * RuleFailure. On failure the report points at the subject field, or at a placeholder field placed
 * on the block's first line when that field is absent.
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

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_63_001_CCH_14 implements IRuleWithId, n4ds.dsn.p03v01.all.rules.StructureConstants
{
    /**
     * Fixed to BLOCKING in the constructor and only exposed through getCriticity.
     */
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 445;
    /**
     * The same text is passed as a literal to both RuleFailure constructors in run, so an edit
     * here must be repeated there.
     */
    public static final String MESSAGE = "Vous avez déclaré un préavis non effectué et payé avec un motif de rupture \"114 - Rupture d’un commun accord pour entrée en PAP\" supérieur à 3 mois ou un motif différent de ce dernier alors que vous avez déclaré la valeur \"61 - Préavis non effectué non payé dans le cadre du PAP \". Ceci n'est pas admis.";

    /**
     * Resolved from "S21.G00.62", the parent of the checked block, which is the level run reaches
     * through getParent.
     */
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    public RuleS21_G00_63_001_CCH_14(StandardAccessor modelAccessor)
    {
        this.context = modelAccessor.getBlockDescription("S21.G00.63");
        this.subject = modelAccessor.getFieldDescription("S21.G00.63.001");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;

        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.62");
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
     * Returns the block's first field only when it is alphanumeric; a null block, a missing field
     * or another field type all give null.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context)
    {
        IMessageBlock block = context;
        IMessageFieldAlphanum $s21_G00_63_001 = null;
        Stream<IMessageBlock> blockStream;
        blockStream = (block == null) ? Stream.<IMessageBlock> empty() : Stream.of(block);
        Stream<IMessageFieldAlphanum> $s21_G00_63_001Stream = blockStream.map(b -> b.getField(0))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        $s21_G00_63_001 = $s21_G00_63_001Stream.findFirst().orElse(null);
        return $s21_G00_63_001;
    }

    /**
     * Gives the position used to place a placeholder subject; it dereferences context, so it is
     * reached only with a non-null block.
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
        // Wrapping the block in a stream of zero or one element turns a null block into an empty
        // stream, so the later findFirst yields null instead of throwing.
        blockStream = (block == null) ? Stream.<IMessageBlock> empty() : Stream.of(block);
        Stream<IMessageFieldAlphanum> $s21_G00_63_001Stream = blockStream.map(b -> b.getField(0))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum $s21_G00_63_001 = $s21_G00_63_001Stream.findFirst().orElse(null);
        Stream<IMessageBlock> blockStream1;
        blockStream1 = (block == null) ? Stream.<IMessageBlock> empty() : Stream.of(block);
        Stream<IMessageFieldDate> $s21_G00_63_002Stream = blockStream1.map(b -> b.getField(1))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        IMessageFieldDate $s21_G00_63_002 = $s21_G00_63_002Stream.findFirst().orElse(null);
        Stream<IMessageBlock> blockStream2;
        blockStream2 = (block == null) ? Stream.<IMessageBlock> empty() : Stream.of(block);
        Stream<IMessageFieldDate> $s21_G00_63_003Stream = blockStream2.map(b -> b.getField(2))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        IMessageFieldDate $s21_G00_63_003 = $s21_G00_63_003Stream.findFirst().orElse(null);
        Stream<IMessageBlock> blockStream3;
        blockStream3 = (block == null) ? Stream.<IMessageBlock> empty() : Stream.of(block);
        // Moves up to the parent block, and a null parent is dropped, so $s21_G00_62_002 is read
        // from the parent rather than from the checked block.
        Stream<IMessageBlock> parentStream = blockStream3.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> $s21_G00_62_002Stream = parentStream.map(b -> b.getField(1))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum $s21_G00_62_002 = $s21_G00_62_002Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;

        // The rule holds when both sides agree: code "61" with a diffDate of 92 or less and parent
        // "114" passes, as does code "02" with a parent of "113". Code "61" with a diffDate of 100
        // fails because the right side is false, and code "02" with a diffDate of 30 and parent
        // "114" also fails because the right side is true.
        result =
                Operators.eq((IMessageField) $s21_G00_63_001, "61") == ((Operators.le(BuiltinFunctions.diffDate($s21_G00_63_002 == null ? null : $s21_G00_63_002, $s21_G00_63_003 == null ? null : $s21_G00_63_003),
                        BigDecimal.valueOf(92))) && (Operators.eq((IMessageField) $s21_G00_62_002, "114")));
        if (result)
        {
            ruleResult = IRule.SUCCESS;
        }
        else
        {
            // If the subject field is missing, a field with a null value is created under the
            // subject's qualified id, so the failure still has a field and a line to point at.
            if (getSubject(context) == null)
            {
                IMessageField<?> subject;
                subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null,
                        new SequentialLocalizer(getSubjectBestLineNumber(context)));

                ruleResult =
                        new RuleFailure(this, subject, context,
                                "Vous avez déclaré un préavis non effectué et payé avec un motif de rupture \"114 - Rupture d’un commun accord pour entrée en PAP\" supérieur à 3 mois ou un motif différent de ce dernier alors que vous avez déclaré la valeur \"61 - Préavis non effectué non payé dans le cadre du PAP \". Ceci n'est pas admis.");
            }
            else
            {
                ruleResult =
                        new RuleFailure(this, getSubject(context), context,
                                "Vous avez déclaré un préavis non effectué et payé avec un motif de rupture \"114 - Rupture d’un commun accord pour entrée en PAP\" supérieur à 3 mois ou un motif différent de ce dernier alors que vous avez déclaré la valeur \"61 - Préavis non effectué non payé dans le cadre du PAP \". Ceci n'est pas admis.");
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
        return "S21.G00.63.001/CCH-14";
    }

    /**
     * Always throws UnsupportedOperationException, so callers cannot use this rule to list the
     * data it reads.
     */
    public List<FieldDescription> getUsedData()
    {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor()
    {
        return deepestAncestor;
    }

}
