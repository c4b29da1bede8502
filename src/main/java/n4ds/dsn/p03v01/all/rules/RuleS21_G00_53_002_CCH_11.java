/*
 * Checks one S21.G00.53 block: its numeric field at index 1 must not exceed 3250 for each
 * S21.G00.40 block whose field 8 equals field 2 of the S21.G00.51 parent and whose field 10 is
 * "10" or "21", provided the context block's own field 2 is absent. The run method climbs three
 * parents from the context block to reach the block holding the S21.G00.40 children. It gathers
 * the compared values and tests every child with one predicate. On a pass it returns
 * IRule.SUCCESS; otherwise it returns a RuleFailure on the subject field, or on a placeholder
 * field when the subject is missing.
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
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Instances hold only descriptions resolved in the constructor, and run changes no field, so one
 * instance can be applied to any number of S21.G00.53 blocks.
 */
public class RuleS21_G00_53_002_CCH_11 implements IRuleWithId, StructureConstants {
    
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Numeric identifier returned by getUniqueId, kept apart from the textual code returned by
     * getCode.
     */
    public static final int ID = 358;
    /**
     * French failure text that names the 3250.00 limit; run passes this same text to each
     * RuleFailure it builds.
     */
    public static final String MESSAGE = "Vous avez renseigné une mesure d'activité supérieure à \'3250.00\' alors que la quotité inscrite au contrat est exprimée en heures ou en forfait heure. Ceci n\'est pas admis.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;
    
    public RuleS21_G00_53_002_CCH_11(final StandardAccessor modelAccessor) {
        // The context and subject descriptions are looked up once here, so each run call only
        // walks message blocks.
        this.context = modelAccessor.getBlockDescription("S21.G00.53");
        this.subject = modelAccessor.getFieldDescription("S21.G00.53.002");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // Resolved under the id S21.G00.30, the level run reaches after three getParent steps from
        // the context block.
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");
        // Fixed as blocking for every instance; getCriticity only returns it.
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }
    
    public int getUniqueId() {
        return RuleS21_G00_53_002_CCH_11.ID;
    }
    
    public BlockDescription getContext() {
        return this.context;
    }
    
    public FieldDescription getSubject() {
        return this.subject;
    }
    
    /**
     * Wrapping the block in a stream of zero or one element makes a null block, or a field at
     * index 1 that is missing or not numeric, come back as null instead of throwing; run uses that
     * null to choose the placeholder branch.
     */
    private IMessageFieldNum getSubject(final IMessageBlock context) {
        IMessageFieldNum s21_G00_53_002 = null;
        IMessageBlock ctxt;
        ctxt = context;
        final Stream<IMessageBlock> blockStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        final Stream<IMessageFieldNum> s21_G00_53_002Stream = blockStream.map(b -> b.getField(1))
                                                                         .filter(IMessageFieldNum.class::isInstance)
                                                                         .map(IMessageFieldNum.class::cast)
                                                                         .filter(Objects::nonNull);
        s21_G00_53_002 = s21_G00_53_002Stream.findFirst().orElse(null);
        return s21_G00_53_002;
    }
    
    /**
     * Assumes a non-null block; run calls it only to place a placeholder subject on the block's
     * first line.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {
        return context.getFirstLine();
    }
    
    /**
     * Called inside the predicate once per S21.G00.40 block; returns null when field 8 is missing
     * or not alphanumeric, which then takes part in the equality test.
     */
    private IMessageFieldAlphanum s21_G00_40_009From(final IMessageBlock ctxt) {
        IMessageFieldAlphanum s21_G00_40_009 = null;
        final Stream<IMessageBlock> blockStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        final Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = blockStream.map(b -> b.getField(8))
                                                                              .filter(IMessageFieldAlphanum.class::isInstance)
                                                                              .map(IMessageFieldAlphanum.class::cast)
                                                                              .filter(Objects::nonNull);
        s21_G00_40_009 = s21_G00_40_009Stream.findFirst().orElse(null);
        return s21_G00_40_009;
    }
    
    /**
     * Same lookup for field 10, whose value the predicate checks against "10" and "21".
     */
    private IMessageFieldAlphanum s21_G00_40_011From(final IMessageBlock ctxt) {
        IMessageFieldAlphanum s21_G00_40_011 = null;
        final Stream<IMessageBlock> blockStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        final Stream<IMessageFieldAlphanum> s21_G00_40_011Stream = blockStream.map(b -> b.getField(10))
                                                                              .filter(IMessageFieldAlphanum.class::isInstance)
                                                                              .map(IMessageFieldAlphanum.class::cast)
                                                                              .filter(Objects::nonNull);
        s21_G00_40_011 = s21_G00_40_011Stream.findFirst().orElse(null);
        return s21_G00_40_011;
    }
    
    @Override
    public IRuleResult run(final IMessageBlock context) {
        IRuleResult ruleResult = null;
        IMessageBlock ctxt;
        ctxt = context;
        final IMessageBlock root = ctxt;
        // A null context gives an empty stream here, so every later lookup yields null or an empty
        // list rather than an exception.
        final Stream<IMessageBlock> blockStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        // Three getParent steps climb from S21.G00.53 through S21.G00.51 and S21.G00.50 to
        // S21.G00.30; the non-null filters make a block with a missing ancestor at any level
        // produce no S21.G00.40 blocks.
        final Stream<IMessageBlock> _s21_G00_51Stream = blockStream.map(b -> b.getParent()).filter(Objects::nonNull);
        final Stream<IMessageBlock> _s21_G00_50Stream = _s21_G00_51Stream.map(b -> b.getParent()).filter(Objects::nonNull);
        final Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_50Stream.map(b -> b.getParent()).filter(Objects::nonNull);
        // getBlock(2) returns a collection per ancestor, which flatMap flattens into a single
        // stream of child blocks.
        final Stream<IMessageBlock> s21_G00_40Stream = (_s21_G00_30Stream == null) ? Stream.empty() : _s21_G00_30Stream.map(b -> b.getBlock(2))
                                                                                                                     .flatMap(Collection::stream)
                                                                                                                     .filter(Objects::nonNull);
        final Iterable<IMessageBlock> s21_G00_40 = s21_G00_40Stream.collect(Collectors.toList());
        // A Java stream can be consumed only once, so each value below is reached through a
        // freshly built stream from the context block.
        final Stream<IMessageBlock> blockStream2 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        final Stream<IMessageBlock> _s21_G00_51Stream2 = blockStream2.map(b -> b.getParent()).filter(Objects::nonNull);
        // Only one parent step here: field 2 of S21.G00.51 is the value each S21.G00.40 block's
        // field 8 is compared with.
        final Stream<IMessageFieldAlphanum> s21_G00_51_010Stream = _s21_G00_51Stream2.map(b -> b.getField(2))
                                                                                     .filter(IMessageFieldAlphanum.class::isInstance)
                                                                                     .map(IMessageFieldAlphanum.class::cast)
                                                                                     .filter(Objects::nonNull);
        final IMessageFieldAlphanum s21_G00_51_010 = s21_G00_51_010Stream.findFirst().orElse(null);
        final Stream<IMessageBlock> blockStream3 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        final Stream<IMessageBlock> _s21_G00_51Stream3 = blockStream3.map(b -> b.getParent()).filter(Objects::nonNull);
        final Stream<IMessageBlock> _s21_G00_50Stream2 = _s21_G00_51Stream3.map(b -> b.getParent()).filter(Objects::nonNull);
        final Stream<IMessageBlock> _s21_G00_30Stream2 = _s21_G00_50Stream2.map(b -> b.getParent()).filter(Objects::nonNull);
        final Stream<IMessageBlock> _s21_G00_40Stream = (_s21_G00_30Stream2 == null) ? Stream.empty()
                                                                                      : _s21_G00_30Stream2.map(b -> b.getBlock(2))
                                                                                                          .flatMap(Collection::stream)
                                                                                                          .filter(Objects::nonNull);
        final Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = _s21_G00_40Stream.map(b -> b.getField(8))
                                                                                    .filter(IMessageFieldAlphanum.class::isInstance)
                                                                                    .map(IMessageFieldAlphanum.class::cast)
                                                                                    .filter(Objects::nonNull);
        final Iterable<IMessageFieldAlphanum> s21_G00_40_009 = s21_G00_40_009Stream.collect(Collectors.toList());
        final Stream<IMessageBlock> contextStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        // Field 2 of the context block itself; the limit is checked only when this field is
        // absent.
        final Stream<IMessageFieldAlphanum> s21_G00_53_003Stream = contextStream.map(b -> b.getField(2))
                                                                               .filter(IMessageFieldAlphanum.class::isInstance)
                                                                               .map(IMessageFieldAlphanum.class::cast)
                                                                               .filter(Objects::nonNull);
        final IMessageFieldAlphanum s21_G00_53_003 = s21_G00_53_003Stream.findFirst().orElse(null);
        final Stream<IMessageBlock> blockStream4 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        final Stream<IMessageBlock> _s21_G00_51Stream4 = blockStream4.map(b -> b.getParent()).filter(Objects::nonNull);
        final Stream<IMessageBlock> _s21_G00_50Stream3 = _s21_G00_51Stream4.map(b -> b.getParent()).filter(Objects::nonNull);
        final Stream<IMessageBlock> _s21_G00_30Stream3 = _s21_G00_50Stream3.map(b -> b.getParent()).filter(Objects::nonNull);
        final Stream<IMessageBlock> _s21_G00_40Stream2 = (_s21_G00_30Stream3 == null) ? Stream.empty()
                                                                                       : _s21_G00_30Stream3.map(b -> b.getBlock(2))
                                                                                                           .flatMap(Collection::stream)
                                                                                                           .filter(Objects::nonNull);
        final Stream<IMessageFieldAlphanum> s21_G00_40_011Stream = _s21_G00_40Stream2.map(b -> b.getField(10))
                                                                                     .filter(IMessageFieldAlphanum.class::isInstance)
                                                                                     .map(IMessageFieldAlphanum.class::cast)
                                                                                     .filter(Objects::nonNull);
        final Iterable<IMessageFieldAlphanum> s21_G00_40_011 = s21_G00_40_011Stream.collect(Collectors.toList());
        final Stream<IMessageBlock> blockStream5 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        // The subject value that is compared with 3250 for each matching S21.G00.40 block.
        final Stream<IMessageFieldNum> s21_G00_53_002Stream = blockStream5.map(b -> b.getField(1))
                                                                          .filter(IMessageFieldNum.class::isInstance)
                                                                          .map(IMessageFieldNum.class::cast)
                                                                          .filter(Objects::nonNull);
        final IMessageFieldNum s21_G00_53_002 = s21_G00_53_002Stream.findFirst().orElse(null);
        Boolean result = false;
        // The result is true only if the predicate holds for each collected S21.G00.40 block, so a
        // single matching block over the limit fails the whole rule.
        result = (Boolean)Operators.every((Iterable<IMessageBlock>)s21_G00_40, new Predicate<IMessageBlock>() {
            @Override
            public boolean test(final IMessageBlock block) {
                // The 3250 limit only applies when the contract matches and its quotity is in hours
                final boolean result = (Operators.eq(s21_G00_51_010, RuleS21_G00_53_002_CCH_11.this.s21_G00_40_009From(block)) && BuiltinFunctions.isAbsent(s21_G00_53_003) && Operators.in(RuleS21_G00_53_002_CCH_11.this.s21_G00_40_011From(block), Arrays.asList("10", "21"))) ? Operators.le(s21_G00_53_002, BigDecimal.valueOf(3250L)) : true;
                return result;
            }
        });
        // Success carries no field, so the subject is looked up only on failure.
        if (result) {
            ruleResult = IRule.SUCCESS;
        }
        else if (this.getSubject(context) == null) {
            // The placeholder is built from the subject's fully qualified id with a null value and
            // is localized at the context block's first line, so the failure can still be
            // positioned in the message.
            final IMessageField<?> subject = (IMessageField<?>)this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure((IRule)this, (IMessageField)subject, context, "Vous avez renseigné une mesure d'activité supérieure à \'3250.00\' alors que la quotité inscrite au contrat est exprimée en heures ou en forfait heure. Ceci n\'est pas admis.");
        }
        else {
            // The failure points at the actual subject field, so it is reported where the amount
            // was written.
            ruleResult = new RuleFailure((IRule)this, (IMessageField)this.getSubject(context), context, "Vous avez renseigné une mesure d'activité supérieure à \'3250.00\' alors que la quotité inscrite au contrat est exprimée en heures ou en forfait heure. Ceci n\'est pas admis.");
        }
        return ruleResult;
    }
    
    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }
    
    @Override
    public String getCode() {
        // Textual rule code pairing the subject field id with the check label; it is separate from
        // ID.
        return "S21.G00.53.002/CCH-11";
    }
    
    public List<FieldDescription> getUsedData() {
        // Always throws, so any caller asking this rule for its used data fails with
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("shouldn't be used");
    }
    
    /**
     * Returns the S21.G00.30 description resolved in the constructor, the highest level run climbs
     * to.
     */
    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }
}
