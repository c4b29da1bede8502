/*
 * Checks that a block described as S21.G00.40 is referred to by at least one block further down
 * its parent. run goes up to the context block's parent and walks the parent's child blocks at
 * index 3 (named s21_G00_50), then each of those blocks' children at index 0. For each of these it
 * compares field index 2 with the context's field index 8. A match anywhere yields IRule.SUCCESS.
 * Otherwise run returns a blocking RuleFailure carrying MESSAGE, attached to the context's field
 * index 8, or to a value-less field created at the block's first line when that field is absent.
 * The private helpers each perform one navigation step as a null-tolerant stream.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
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

public class RuleS21_G00_40_009_CCH_13 implements IRuleWithId, StructureConstants
{
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	/**
	 * Identifier returned by getUniqueId; the neighbouring rules in this package use 208 and 209.
	 */
	public static final int ID = 207;
	/**
	 * Text attached to every failure of this rule; it says a contract was declared without an
	 * associated remuneration block (S21.G00.51) and that this is not allowed.
	 */
	public static final String MESSAGE = "Vous avez déclaré un contrat sans y associer de rémunération (S21.G00.51). Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	
	public RuleS21_G00_40_009_CCH_13 (StandardAccessor modelAccessor)
	{
		// Block and field descriptions are resolved once here by qualified id and reused on every
		// run call.
		context = modelAccessor.getBlockDescription("S21.G00.40");
		subject = modelAccessor.getFieldDescription("S21.G00.40.009");
        messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");
		// Fixed severity reported through getCriticity; a failure of this rule is blocking.
		ruleCriticity = RuleCriticity.BLOCKING;
	}
	
	@Override
	public int getUniqueId() {
		return ID;
	}

	@Override
	public BlockDescription getContext()
	{
		return context;
	}

	@Override
	public FieldDescription getSubject()
	{
		return subject;
	}
	
    /**
     * Reads the block's field at index 8 as an alphanumeric field. It returns null when the block
     * is null, when the field is missing, or when the field is of another type. run relies on that
     * null to choose how to build the failure's subject.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
    	IMessageBlock ctxt = context;
        IMessageFieldAlphanum s21_G00_40_009 = null;
        
        final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
                final Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = ctxtStream.map( b -> (IMessageField) b.getField(8))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
                s21_G00_40_009 = s21_G00_40_009Stream.findFirst().orElse(null);
                
                return s21_G00_40_009;
    }

    /**
     * Line at which the value-less subject field is placed when the real one is missing; context
     * must be non-null here because it is dereferenced directly.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }
    /**
     * Collects the child blocks of ctxt at block index 0 into a list, dropping nulls; a null ctxt
     * gives an empty list. run calls this on each block found under the context's parent.
     */
    private Iterable<IMessageBlock> s21_G00_51From( IMessageBlock ctxt) {
        Iterable<IMessageBlock> s21_G00_51 = null;
        
                final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
                final Stream<IMessageBlock> s21_G00_51Stream = ctxtStream == null ? Stream.empty() : ctxtStream.map( b -> b.getBlock(0))
                .flatMap(Collection::stream)
                .filter(Objects::nonNull);
                s21_G00_51 = s21_G00_51Stream.collect(Collectors.toList());
                
                return s21_G00_51;
    }

    /**
     * Reads field index 2 of ctxt as an alphanumeric field, or null when ctxt is null or the field
     * is missing or of another type. This is the value compared with the context's field index 8.
     */
    private IMessageFieldAlphanum s21_G00_51_010From( IMessageBlock ctxt) {
        IMessageFieldAlphanum s21_G00_51_010 = null;
        
                final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
                final Stream<IMessageFieldAlphanum> s21_G00_51_010Stream = ctxtStream.map( b -> (IMessageField) b.getField(2))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
                s21_G00_51_010 = s21_G00_51_010Stream.findFirst().orElse(null);
                
                return s21_G00_51_010;
    }

    
	@Override
	public IRuleResult run(IMessageBlock context) {
		IRuleResult ruleResult;
		final IMessageBlock ctxt = context;
        final IMessageBlock root = ctxt;
        
                // Goes up to the context's parent, then down to that parent's child blocks at
                // index 3; a context with no parent, or a parent with no such children, leaves the
                // list empty.
                final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
                final Stream<IMessageBlock> _s21_G00_30Stream = ctxtStream.map( b -> b.getParent())
                .filter(Objects::nonNull);
                final Stream<IMessageBlock> s21_G00_50Stream = _s21_G00_30Stream == null ? Stream.empty() : _s21_G00_30Stream.map( b -> b.getBlock(3))
                .flatMap(Collection::stream)
                .filter(Objects::nonNull);
                final Iterable<IMessageBlock> s21_G00_50= s21_G00_50Stream.collect(Collectors.toList());

                final Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
                final Stream<IMessageBlock> _s21_G00_30Stream1 = ctxtStream1.map( b -> b.getParent())
                .filter(Objects::nonNull);
                final Stream<IMessageBlock> _s21_G00_50Stream = _s21_G00_30Stream1 == null ? Stream.empty() : _s21_G00_30Stream1.map( b -> b.getBlock(3))
                .flatMap(Collection::stream)
                .filter(Objects::nonNull);
                final Stream<IMessageBlock> s21_G00_51Stream = _s21_G00_50Stream.map( b -> b.getBlock(0))
                .flatMap(Collection::stream)
                .filter(Objects::nonNull);
                final Iterable<IMessageBlock> s21_G00_51= s21_G00_51Stream.collect(Collectors.toList());

                final Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
                final Stream<IMessageBlock> _s21_G00_30Stream2 = ctxtStream2.map( b -> b.getParent())
                .filter(Objects::nonNull);
                final Stream<IMessageBlock> _s21_G00_50Stream1 = _s21_G00_30Stream2 == null ? Stream.empty() : _s21_G00_30Stream2.map( b -> b.getBlock(3))
                .flatMap(Collection::stream)
                .filter(Objects::nonNull);
                final Stream<IMessageBlock> _s21_G00_51Stream = _s21_G00_50Stream1.map( b -> b.getBlock(0))
                .flatMap(Collection::stream)
                .filter(Objects::nonNull);
                final Stream<IMessageFieldAlphanum> s21_G00_51_010Stream = _s21_G00_51Stream.map( b -> (IMessageField) b.getField(2))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
                final Iterable<IMessageFieldAlphanum> s21_G00_51_010= s21_G00_51_010Stream.collect(Collectors.toList());

                final Stream<IMessageBlock> ctxtStream3 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
                final Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = ctxtStream3.map( b -> (IMessageField) b.getField(8))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
                // The context's own value that every candidate is compared with; null when the
                // field is absent or not alphanumeric.
                final IMessageFieldAlphanum s21_G00_40_009 = s21_G00_40_009Stream.findFirst().orElse(null);

		IRuleResult ruleResult_ = null;
		Boolean result_ = false;
        // Nested search: for each block paie, look through the blocks s21_G00_51From returns for
        // one block remu whose field index 2 equals the context's field index 8. For example, a
        // context value "C01" passes if any paie holds a remu whose field index 2 is "C01".
        result_ = Operators.some(s21_G00_50, new Predicate<IMessageBlock>() {
			@Override
			public boolean test(final IMessageBlock paie) {
				final boolean result__;
				result__ = Operators.some(s21_G00_51From(paie), new Predicate<IMessageBlock>() {
				@Override
				public boolean test(final IMessageBlock remu) {
					final boolean result___;
					// Equality is left to Operators.eq on the two fields; either argument may be
					// null when its field is absent.
					result___ = Operators.eq((IMessageField) s21_G00_51_010From(remu), (IMessageField) s21_G00_40_009);
					return result___;
				}});
				return result__;
			}});
		
        if (result_) {
        	ruleResult_ = IRule.SUCCESS;
        }  else {
            // When the context has no field index 8, a field with no value is created under the
            // subject's qualified id and located at the block's first line, so the failure can
            // still point at a position.
            if (getSubject(context) == null) {
                // subject is optional, create a dummy one at the nearest avaliable line
                IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(
                        getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult_ = new RuleFailure(this, subject, context, MESSAGE);
            } else {
                ruleResult_ = new RuleFailure(this, getSubject(context), context, MESSAGE);
            }
        }
        ruleResult = ruleResult_;
		return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.40.009/CCH-13";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Always throws UnsupportedOperationException, so callers cannot get the list of used
		// fields from this rule.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		// Returns the description looked up under "S21.G00.30" in the constructor.
		return deepestAncestor;
	}
}
