/*
 * Validates one S20.G00.05 message block: when its alphanumeric field at position 1 holds "01" or
 * "03", the block must reach at least one child block, either through the nested path getBlock(3)
 * → getBlock(1) → getBlock(6) or directly through getBlock(10). The constructor resolves the block
 * and field descriptions from the StandardAccessor once, and run() is then called for each context
 * block. A passing check returns the shared IRule.SUCCESS. A failing one returns a blocking
 * RuleFailure carrying MESSAGE and the offending field, or a field built by the
 * MessageElementFactory at the block's first line when the real one cannot be read.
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
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * This rule tests that a block {@code S21.G00.30} or {@code S89.G00.91} is filled when {@code S20.G00.05.002} is filled and equals '01' or '03'
 */
public class RuleS20_G00_05_002_CCH_16 implements IRuleWithId,StructureConstants
{
    /**
     * Set to BLOCKING in the constructor and handed out unchanged by getCriticity.
     */
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Numeric identity returned by getUniqueId; the sibling rules in this package use 28 and 29,
     * so each rule class keeps its own value.
     */
    public static final int ID = 27;

    /**
     * User-facing text attached to every RuleFailure this rule produces, whichever way the
     * reported field was obtained.
     */
    public static final String MESSAGE = "Vous avez renseigné la rubrique « Type de la déclaration – S20.G00.05.002 » avec la valeur « 01 - déclaration normale » ou « 03 - déclaration annule et remplace intégral » alors qu'aucun bloc « Individu – S21.G00.30 » ou « Individu non salarié - S89.G00.91 » n'est renseigné. Ceci n'est pas admis.";

    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * All descriptions are looked up by their dotted identifiers here, so the accessor must
     * already know these ids before any rule instance is built.
     */
    public RuleS20_G00_05_002_CCH_16(StandardAccessor modelAccessor)
    {
        this.context = modelAccessor.getBlockDescription("S20.G00.05");
        this.subject = modelAccessor.getFieldDescription("S20.G00.05.002");
        // The factory is only needed on the failure path, to make a placeholder field when the
        // block has no readable subject field.
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId() {
        return ID;
    }

    @Override
    public BlockDescription getContext() {
        return this.context;
    }

    @Override
    public FieldDescription getSubject() {
        return this.subject;
    }

    /**
     * Gets the alphanumeric field at position 1 of the block by wrapping the block in a
     * zero-or-one element stream. It returns null when the block is null, the slot is empty, or
     * the field there is not alphanumeric.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum s20_G00_05_002 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s20_G00_05_002Stream = ctxtStream.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s20_G00_05_002 = s20_G00_05_002Stream.findFirst().orElse(null);
        return s20_G00_05_002;
    }
    /**
     * Dereferences the block directly, so it must only be called with a non-null context; run()
     * calls it only on the failure path.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {return context.getFirstLine(); }

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s20_G00_05_002Stream = ctxtStream.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s20_G00_05_002 = s20_G00_05_002Stream.findFirst().orElse(null);
        Stream<IMessageBlock> s21_G00_30Stream;
        Stream<IMessageBlock> fieldBlocks = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // getBlock returns a collection per block, and flatMap merges them, so each step can fan
        // out to many blocks. For example, 2 blocks at position 3, each holding 1 block at
        // position 1 that holds 3 blocks at position 6, give 6 blocks in the final list.
        final Stream<IMessageBlock> _s21_G00_06Stream = fieldBlocks.map(b -> b.getBlock(3)).flatMap(Collection::stream);
        final Stream<IMessageBlock> _s21_G00_06Stream_filter = _s21_G00_06Stream.filter(Objects::nonNull);
        final Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_06Stream_filter.map(b -> b.getBlock(1)).flatMap(Collection::stream);
        final Stream<IMessageBlock> _s21_G00_11Stream_filter = _s21_G00_11Stream.filter(Objects::nonNull);
        s21_G00_30Stream = _s21_G00_11Stream_filter == null ? Stream.empty() : _s21_G00_11Stream_filter.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
        // The streams are collected into lists because a stream can be consumed only once and
        // isPresent is given an Iterable here.
        Iterable<IMessageBlock> s21_G00_30 = s21_G00_30Stream.collect(Collectors.toList());
        Stream<IMessageBlock> s89_G00_91Stream;
        Stream<IMessageBlock> personBlocks = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Unlike the first path, this one looks only at the direct children stored at position 10
        // of the context block.
        s89_G00_91Stream = personBlocks == null ? Stream.empty() : personBlocks.map(b -> b.getBlock(10)).flatMap(Collection::stream).filter(Objects::nonNull);
        Iterable<IMessageBlock> s89_G00_91 = s89_G00_91Stream.collect(Collectors.toList());
        IRuleResult ruleResult = null; Boolean result = false;
        // The rule only applies when the field is present and its value is in the list. For
        // example, "01" with both lists empty yields false and a failure, "03" with one block at
        // position 10 yields true, and "02" yields true whatever the children.
        result = BuiltinFunctions.isPresent(s20_G00_05_002) && BuiltinFunctions.isPresent(s20_G00_05_002) ? (Operators.in(s20_G00_05_002,Arrays.asList("01","03")) ? BuiltinFunctions.isPresent(s21_G00_30) || BuiltinFunctions.isPresent(s89_G00_91) : true) : true;
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // When the subject field cannot be read, a field with a null value is created and
            // located at the block's first line, so the failure still points somewhere in the
            // message.
            if (getSubject(context) == null) {
                IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this,(IMessageField<?>)subject,context,MESSAGE);
            } else {
                ruleResult = new RuleFailure(this,getSubject(context),context,MESSAGE);
            }
        }
        return ruleResult;
    }

    @Override
    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S20.G00.05.002/CCH-16";
    }

    /**
     * Always throws, so callers of this rule must not ask it for its used data.
     */
    public List<FieldDescription> getUsedData()
    {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor()
    {
        return this.deepestAncestor;
    }

}
