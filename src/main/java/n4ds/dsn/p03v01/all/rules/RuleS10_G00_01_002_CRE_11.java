/*
 * Checks, for an S10.G00.01 block, that the emitter SIREN and NIC are found in an external CSV
 * reference whenever a sibling S20.G00.05 block has "09" in its first field. run climbs to the
 * parent block, gathers the parent's child blocks at index 3 and reads the SIREN and NIC from the
 * current block. It then applies a predicate to the children through Operators.some. The predicate
 * reads a child's first field with s20_G00_05_001From and, only when that field equals "09", looks
 * up the concatenated SIREN and NIC with BuiltinFunctions.isInExternalRef. A false outcome becomes
 * a blocking RuleFailure on the NIC field, or on a placeholder when that field is absent.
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

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RuleS10_G00_01_002_CRE_11 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;

    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    /**
     * Value returned by getUniqueId; it differs from the ids of the other rules shown here.
     */
    public static final int ID = 4;

    /**
     * Failure text used for every failure of this rule.
     */
    public static final String MESSAGE = "La valeur renseignée n'est pas présente dans la table « OES ». Ceci n'est pas admis.";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    public RuleS10_G00_01_002_CRE_11(final StandardAccessor modelAccessor) {
        context = modelAccessor.getBlockDescription("S10.G00.01");
        subject = modelAccessor.getFieldDescription("S10.G00.01.002");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // Unlike the two other rules on this block, the deepest ancestor is looked up with
        // S10.G00.00, the level that run reaches through getParent.
        deepestAncestor = modelAccessor.getFieldDescription("S10.G00.00");
        ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId() {
        return RuleS10_G00_01_002_CRE_11.ID;
    }

    @Override
    public BlockDescription getContext() {
        return context;
    }

    @Override
    public FieldDescription getSubject() {
        return subject;
    }

    @SuppressWarnings("deprecation")
    private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum s10_G00_01_002 = null;
        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s10_G00_01_002Stream = ctxtStream.map(b -> b.getField(1))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        s10_G00_01_002 = s10_G00_01_002Stream.findFirst().orElse(null);
        return s10_G00_01_002;
    }

    private int getSubjectBestLineNumber(final IMessageBlock context) {
        return context.getFirstLine();
    }

    @SuppressWarnings("deprecation")
    private IMessageFieldAlphanum s20_G00_05_001From(final IMessageBlock ctxt) {
        IMessageFieldAlphanum s20_G00_05_001 = null;
        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = ctxtStream.map(b -> b.getField(0))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse(null);
        return s20_G00_05_001;
    }

    @SuppressWarnings("deprecation")
    @Override
    public IRuleResult run(final IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        // Walks up one level. A null block, or a block without a parent, contributes nothing,
        // which leaves the candidate list empty.
        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageBlock> _s10_G00_00Stream = ctxtStream.map(b -> b.getParent()).filter(Objects::nonNull);
        // getBlock(3) returns a collection of child blocks, which is flattened here; null entries
        // are dropped, leaving the candidates for the predicate.
        Stream<IMessageBlock> s20_G00_05Stream = (_s10_G00_00Stream == null) ? Stream.empty()
                : _s10_G00_00Stream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
        // Collected into a list because Operators.some takes an Iterable, and a stream cannot be
        // walked again after its terminal operation.
        Iterable<IMessageBlock> s20_G00_05 = s20_G00_05Stream.collect(Collectors.toList());

        // Rebuilds the same parent-to-children path with fresh streams, since each stream above is
        // spent once collected; this pass keeps each candidate's first field.
        Stream<IMessageBlock> ctxtStream1 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageBlock> _s10_G00_00Stream1 = ctxtStream1.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> _s20_G00_05Stream = (_s10_G00_00Stream1 == null) ? Stream.empty()
                : _s10_G00_00Stream1.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = _s20_G00_05Stream.map(b -> b.getField(0))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        Iterable<IMessageFieldAlphanum> s20_G00_05_001 = s20_G00_05_001Stream.collect(Collectors.toList());

        Stream<IMessageBlock> ctxtStream2 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        // The SIREN and the NIC come from the current block at indexes 0 and 1, each through its
        // own single-use stream.
        Stream<IMessageFieldAlphanum> s10_G00_01_001Stream = ctxtStream2.map(b -> b.getField(0))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s10_G00_01_001 = s10_G00_01_001Stream.findFirst().orElse(null);

        Stream<IMessageBlock> ctxtStream3 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s10_G00_01_002Stream = ctxtStream3.map(b -> b.getField(1))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s10_G00_01_002 = s10_G00_01_002Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        // A candidate whose first field is not "09" passes without any lookup. A "09" candidate
        // passes only when the value that BuiltinFunctions.concat builds from the SIREN and NIC is
        // found in the reference.
        result = Operators.some(s20_G00_05, new Predicate<IMessageBlock>() {
            public boolean test(IMessageBlock candidate) {
                boolean result = (Operators.eq((IMessageField) s20_G00_05_001From(candidate), "09"))
                        ? BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP27-OES-P27V01#1",
                                BuiltinFunctions.concat(s10_G00_01_001 == null ? null : s10_G00_01_001,
                                        s10_G00_01_002 == null ? null : s10_G00_01_002))
                        : true;
                return result;
            }
        });
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // The failure points at the NIC field when it is present. Otherwise it points at a
            // null-valued field built from the subject description and placed on the block's first
            // line, which needs a non-null block.
            if (getSubject(context) == null) {
                @SuppressWarnings("rawtypes")
                IMessageField subject = //
                        messageElementFactory.createMessageField(//
                                getSubject().getFullQualifiedId(), //
                                null, //
                                new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else {
                ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
            }
        }
        return ruleResult;
    }

    @Override
    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        // Pairs the NIC field id with the control name used in the class name.
        return "S10.G00.01.002/CRE-11";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }

}
