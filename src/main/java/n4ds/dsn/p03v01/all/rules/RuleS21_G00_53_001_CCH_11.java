/*
 * Checks one S21.G00.51 block: every S21.G00.53 child block whose unit field (index 2, read as
 * S21.G00.53.003) holds a value other than "40" is accepted only when the parent's type field
 * (index 3, read as S21.G00.51.011) equals "002". run collects the child blocks through
 * getBlock(0), reads the parent's type once, and tests each child with Operators.every, reading
 * its unit through s21_G00_53_003From. A passing check returns IRule.SUCCESS. Otherwise getSubject
 * and getSubjectBestLineNumber choose the field to report, and a RuleFailure carrying MESSAGE is
 * returned. The constructor resolves all model descriptions once from the StandardAccessor into
 * final fields, and run never changes them.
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

public class RuleS21_G00_53_001_CCH_11 implements IRuleWithId, StructureConstants{
    private final RuleCriticity ruleCriticity;
    /**
     * Description of block S21.G00.51, returned by getContext; run treats its argument as a block
     * of this kind.
     */
    private final BlockDescription context;
    /**
     * Description of field S21.G00.53.001; its full qualified id names the placeholder field built
     * when a failure has no real field to point at.
     */
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    /**
     * Numeric identity returned by getUniqueId; the CCH-12 rule uses the next value, 357.
     */
    public static final int ID = 356;

    /**
     * Text attached to every RuleFailure this rule returns, whichever branch builds it.
     */
    public static final String MESSAGE = "Vous avez déclaré un bloc \"Activité - S21.G00.53\" avec une unité de mesure (S21.G00.53.003) différente de \"40 - jours calendaires de la période d’emploi pris en compte dans le calcul du plafond de Sécurité Sociale\" sous un bloc parent \"Rémunération - S21.G00.51\" qui ne véhicule pas le salaire brut servant aux calculs des droits de l'Assurance chômage. Ceci n'est pas admis. Ce bloc ne peut être déclaré que sous un bloc \"Rémunération - S21.G00.51\" dont la rubrique \"Type - S21.G00.51.011\" est renseignée avec la valeur \"002 - Salaire brut servant aux calculs des droits de l'Assurance chômage\".";
    
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

    public int getUniqueId() {
        return ID;
    }

    /**
     * All model lookups happen here, once per instance, so run does no resolution of its own; the
     * criticity is fixed to BLOCKING.
     */
    public RuleS21_G00_53_001_CCH_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.51");
        this.subject = modelAccessor.getFieldDescription("S21.G00.53.001");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.51");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    public BlockDescription getContext() {return context;}

    public FieldDescription getSubject() {return subject;}

    /**
     * Lazily lists the alphanumeric S21.G00.53.001 fields (index 0) of the non-null child blocks
     * found through getBlock(0). The returned Iterable wraps one stream, so only its first
     * iterator() call works, and a caller needing another pass must call this method again.
     */
    private Iterable<IMessageFieldAlphanum> getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        {
            Iterable<IMessageFieldAlphanum> s21_G00_53_001 = null;
            // A null block gives an empty stream, so the result is then an empty Iterable rather
            // than null.
            Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
            Stream<IMessageBlock> s21_G00_53BlockStream = ctxtStream == null ? Stream.empty() : ctxtStream
                    .map(b -> b.getBlock(0))
                    .flatMap(Collection::stream)
                    .filter(Objects::nonNull);
            Stream<IMessageFieldAlphanum> s21_G00_53_001Stream = s21_G00_53BlockStream
                    .map(b -> b.getField(0))
                    .filter(IMessageFieldAlphanum.class::isInstance)
                    .map(IMessageFieldAlphanum.class::cast)
                    .filter(Objects::nonNull);
            s21_G00_53_001 = s21_G00_53_001Stream::iterator;
            return s21_G00_53_001;
        }
    }

    /**
     * Location for a placeholder field: the first line of the context block itself.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        IMessageBlock ctxt = context;
        {
            int lineNumber = ctxt.getFirstLine();
            Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
            return lineNumber;
        }
    }

    /**
     * Gives the unit field (index 2) of a single child block, or null when the block is null, the
     * slot is empty or it holds a non-alphanumeric field.
     */
    private IMessageFieldAlphanum s21_G00_53_003From(IMessageBlock ctxt) {
        IMessageFieldAlphanum s21_G00_53_003 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_53_003Stream = ctxtStream
                .map(b -> b.getField(2))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        s21_G00_53_003 = s21_G00_53_003Stream
                .findFirst()
                .orElse(null);
        return s21_G00_53_003;
    }

    /**
     * Runs the check on one S21.G00.51 block: gathers its children, reads the parent's type once,
     * tests every child, then builds the result.
     */
    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // The children are collected into a list, which, unlike a stream, can be walked more than
        // once.
        Stream<IMessageBlock> s21_G00_53Stream = ctxtStream == null ? Stream.empty() : ctxtStream
                .map(b -> b.getBlock(0))
                .flatMap(Collection::stream)
                .filter(Objects::nonNull);
        Iterable<IMessageBlock> s21_G00_53 = s21_G00_53Stream
                .collect(Collectors.toList());
        Stream<IMessageBlock> ctxtStreamFor53003 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageBlock> s21_G00_53BlockStream = ctxtStreamFor53003 == null ? Stream.empty() : ctxtStreamFor53003
                .map(b -> b.getBlock(0))
                .flatMap(Collection::stream)
                .filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_53_003Stream = s21_G00_53BlockStream
                .map(b -> b.getField(2))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        Iterable<IMessageFieldAlphanum> s21_G00_53_003 = s21_G00_53_003Stream
                .collect(Collectors.toList());
        // The parent's type field sits at index 3. It is read once here and shared by every child
        // test through the anonymous predicate.
        Stream<IMessageBlock> ctxtStreamFor51011 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_51_011Stream = ctxtStreamFor51011
                .map(b -> b.getField(3))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_51_011 = s21_G00_51_011Stream
                .findFirst()
                .orElse(null);
        IRuleResult ruleResult = null;
        {
            Boolean result = false;
            // Each child is tested as an implication: if its unit is not "40", the parent type
            // must be "002"; a child with unit "40" passes whatever the type. Example: children
            // with units "10" and "40" under a parent of type "001" fail on the first child, while
            // the same children under type "002" pass.
            result = Operators.every(s21_G00_53, new Predicate<IMessageBlock>() {
                @Override
                public boolean test(IMessageBlock element) {
                    boolean matches = (BuiltinFunctions.isPresent(
                            element) &&
                            Operators.neq((IMessageField) s21_G00_53_003From(element), "40")) ?
                            Operators.eq((IMessageField) s21_G00_51_011, "002")
                            : true;
                    return matches;
                }
            });
            // A success needs no subject; only a failure has to point at a field.
            if (result) {
                ruleResult = IRule.SUCCESS;
            } else {
                if (getSubject(context) == null) {
                    IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                    ruleResult = new RuleFailure(this, (IMessageField) subject, context, MESSAGE);
                } else {
                    // The reported field is the first S21.G00.53.001 found across all children,
                    // which may belong to a child other than the one that failed. getSubject is
                    // called twice so that each call gets its own single-use stream.
                    IMessageField<?> subject = getSubject(context).iterator().hasNext() ? getSubject(context).iterator().next() : null;
                    // When no child has an alphanumeric S21.G00.53.001, a placeholder field with a
                    // null value is created at the parent's first line, so the failure still has a
                    // location.
                    if (subject == null) {
                        subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                        ruleResult = new RuleFailure(this, (IMessageField) subject, context, MESSAGE);
                    } else {
                        ruleResult = new RuleFailure(this, (IMessageField) subject, context, MESSAGE);
                    }
                }
            }
            return ruleResult;
        }
    }

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.53.001/CCH-11";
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
