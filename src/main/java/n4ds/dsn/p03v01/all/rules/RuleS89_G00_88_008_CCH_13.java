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

public class RuleS89_G00_88_008_CCH_13 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;
    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    public static final int ID = 608;

    /**
     * French text given to every RuleFailure from this rule; it is never formatted with field
     * values.
     */
    public static final String MESSAGE = "Vous avez renseigné un Numéro d'Inscription au Répertoire différent de celui déclaré dans la rubrique \"Numéro d'inscription au répertoire - S21.G00.30.001\". Cette rubrique, si elle est renseignée, doit être valorisée à l'identique de la rubrique \"Numéro d'inscription au répertoire - S21.G00.30.001\" de l'individu concerné.";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    public RuleS89_G00_88_008_CCH_13(StandardAccessor modelAccessor) {
        context = modelAccessor.getBlockDescription("S89.G00.88");
        subject = modelAccessor.getFieldDescription("S89.G00.88.008");
        messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // Unlike this rule's siblings, this looks up S20.G00.05, the name that run gives to the
        // parent level it climbs to.
        deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
        ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() {
        return ID;
    }

    public BlockDescription getContext() {
        return context;
    }

    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * Same lookup as in run: field index 7, kept only as IMessageFieldAlphanum, null otherwise.
     * run calls it again on failure to choose between the real field and a placeholder.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum s89_G00_88_008 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s89_G00_88_008Stream = ctxtStream
                .map(b -> b.getField(7)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        s89_G00_88_008 = s89_G00_88_008Stream.findFirst()
                .orElse(null);
        return s89_G00_88_008;
    }

    /**
     * Requires a non-null block because it calls getFirstLine directly.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s89_G00_88_008Stream = ctxtStream
                .map(b -> b.getField(7)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s89_G00_88_008 = s89_G00_88_008Stream.findFirst()
                .orElse(null);
        // A new stream over the same block is needed because the first one was consumed by
        // findFirst, and a Java stream can be traversed only once.
        Stream<IMessageBlock> blockStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // A block with no parent is filtered out here, so every later stage is empty and no
        // candidates are collected.
        Stream<IMessageBlock> _s20_G00_05Stream = blockStream
                .map(b -> b.getParent())
                .filter(Objects::nonNull);
        // Each getBlock result is a collection that is flattened, so every child at each level
        // contributes. For example, a parent with two index-3 children, each holding one index-1
        // child with one index-6 child, yields two candidate fields.
        Stream<IMessageBlock> _s21_G00_06Stream = _s20_G00_05Stream.map(b -> b.getBlock(3)).flatMap(Collection::stream)
                .filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_06Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream)
                .filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_11Stream == null ? Stream.empty()
                : _s21_G00_11Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream)
                .filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_30_001Stream = _s21_G00_30Stream
                .map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        // Collected into a list because Operators.some needs an Iterable to test against every
        // candidate.
        Iterable<IMessageFieldAlphanum> s21_G00_30_001 = s21_G00_30_001Stream.collect(Collectors.toList());
        IRuleResult ruleResult = null;
        Boolean result = false;
        // With a present subject, the rule passes only if some candidate equals it. With an absent
        // subject it passes outright, and the collected list is not consulted.
        result = BuiltinFunctions.isPresent(s89_G00_88_008)
                ?   Operators.some(s21_G00_30_001, new Predicate<IMessageFieldAlphanum>() {

                    @Override
                    public boolean test(IMessageFieldAlphanum candidate) {
                        // Both sides are cast to raw IMessageField so that Operators.eq compares
                        // them as generic fields.
                        boolean result = Operators.eq((IMessageField) candidate, (IMessageField) s89_G00_88_008);
                        return result;
                    }

                }
                )
                :  true
                ;
        if (result) {
                ruleResult = IRule.SUCCESS;
        } else {
            // Failed
            if (getSubject(context) == null) {
                // NIR not present thus cannot use it as message subject
                IMessageField<?> subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
                            null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                // The placeholder has a null value and is located at the block's first line, so
                // the message still points at a line.
                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else {
                ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
            }
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S89.G00.88.008/CCH-13";
    }

    /**
     * Always throws UnsupportedOperationException; this rule provides no list of used data.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
