/*
 * Checks, for a context block described as S21.G00.30, that each remuneration contract number
 * refers to a contract declared in the same context. It does this only when the field reached
 * three parent levels up equals "07". run climbs through getParent to read that field, then
 * descends with getBlock to gather remuneration blocks and contract blocks, and tests them with a
 * nested every/some pair of predicates. The s21_…From helpers each extract the first matching
 * field of one block, and the predicates call them for every remuneration and contract pair. On
 * failure, run builds a RuleFailure carrying MESSAGE. It is attached to the first remuneration
 * number of the context, or to a null-valued placeholder field located at the context's first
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

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RuleS21_G00_51_010_CCH_12 implements IRuleWithId, StructureConstants {

    /**
     * Set to BLOCKING by the constructor and returned unchanged by getCriticity.
     */
    private final RuleCriticity ruleCriticity;
    /**
     * Descriptor of the block type that run receives, looked up by its code through the model
     * accessor.
     */
    private final BlockDescription context;
    /**
     * Field descriptor whose qualified id types the placeholder field built when a failing context
     * has no remuneration number.
     */
    private final FieldDescription subject;
    /**
     * Built once from the same accessor and used only on the failure path, to create placeholder
     * fields.
     */
    private final MessageElementFactory messageElementFactory;
    /**
     * Numeric identifier returned by getUniqueId; getCode returns a separate textual code.
     */
    public static final int ID = 330;

    public static final String MESSAGE = "Au moins une rémunération porte un numéro de contrat inexistant dans les rubriques « Numéro du contrat - S21.G00.40.009 » et « Numéro du contrat déclaré précédemment - S21.G00.45.002 ». Ceci n'est pas admis.";
    /**
     * Descriptor for S20.G00.05, the level that run climbs to for the field deciding whether the
     * rule applies; exposed through getDeepestAncestor.
     */
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;


    public RuleS21_G00_51_010_CCH_12(StandardAccessor modelAccessor) {
        // Init context
        this.context = modelAccessor.getBlockDescription("S21.G00.30");
        // Init subject
        this.subject = modelAccessor.getFieldDescription("S21.G00.51.010");
        // Init MessageElement factory
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        // Keep modelAccessor
        this.modelAccessor = modelAccessor;


        this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");

        // init field criticity
        RuleCriticity ruleCriticity = null;
        // Set default error level
        ruleCriticity = RuleCriticity.BLOCKING;
        // BLOCKING is the only level assigned here, so every failure of this rule carries it.
        this.ruleCriticity = ruleCriticity;
    }

    /**
     * Retrieve unique identifier of the rule
     *
     * @return the rule's identifier
     */
    @SuppressWarnings("unused")
    public int getUniqueId() {
        return ID;
    }
    
    /**
     * Retrieve context description of the rule
     *
     * @return the rule's context description
     */
    @SuppressWarnings("unused")
    public BlockDescription getContext() {
        return context;
    }
    
    /**
     * Retrieve subject description of the rule
     *
     * @return the rule's subject description
     */
    @SuppressWarnings("unused")
    public FieldDescription getSubject() {
        return subject;
    }
    
    /**
     * Collects field index 2 of every block reached through child index 3 of the context and then
     * child index 0, skipping nulls and non-alphanumeric fields. The Iterable wraps one stream, so
     * only one iterator can be taken from it, and each call builds a fresh stream. The result is
     * never null; a null context gives an empty sequence.
     */
    @SuppressWarnings("unused")
	private Iterable<IMessageFieldAlphanum> getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        Iterable<IMessageFieldAlphanum> s21_G00_51_010 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageBlock> _s21_G00_50Stream = ctxtStream == null ? Stream.empty() : ctxtStream.map((IMessageBlock b) -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_51Stream = _s21_G00_50Stream.map((IMessageBlock b) -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_51_010Stream = _s21_G00_51Stream.map((IMessageBlock b) -> b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_51_010 = s21_G00_51_010Stream::iterator;
        return s21_G00_51_010;
    }


    /**
     * Supplies the line used to locate a placeholder subject. The context must be non-null,
     * because getFirstLine is called on it before any check.
     */
    @SuppressWarnings("unused")
	private int getSubjectBestLineNumber(IMessageBlock context) {
        IMessageBlock ctxt = context;
        int lineNumber = ctxt.getFirstLine();
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        return lineNumber;
    }
    

    /**
     * Returns field index 8 of one contract block when it is alphanumeric, or null when the block
     * is null or the field is missing or of another type.
     */
    private IMessageFieldAlphanum s21_G00_40_009From(IMessageBlock ctxt) {
        IMessageFieldAlphanum s21_G00_40_009 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = ctxtStream.map((IMessageBlock b) -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_40_009 = s21_G00_40_009Stream.findFirst().orElse(null);
        return s21_G00_40_009;
    }

    /**
     * Scans child blocks at index 1 of a contract and returns the first alphanumeric field index 1
     * it finds, so later children are never compared; null when there is none.
     */
    private IMessageFieldAlphanum s21_G00_45_002From(IMessageBlock ctxt) {
        IMessageFieldAlphanum s21_G00_45_002 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageBlock> _s21_G00_45Stream = ctxtStream.map((IMessageBlock b) -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_45_002Stream = _s21_G00_45Stream.map((IMessageBlock b) -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_45_002 = s21_G00_45_002Stream.findFirst().orElse(null);
        return s21_G00_45_002;
    }

    /**
     * Same extraction as getSubject, but for a single remuneration block: its field index 2, or
     * null.
     */
    private IMessageFieldAlphanum s21_G00_51_010From(IMessageBlock ctxt) {
        IMessageFieldAlphanum s21_G00_51_010 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_51_010Stream = ctxtStream.map((IMessageBlock b) -> b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_51_010 = s21_G00_51_010Stream.findFirst().orElse(null);
        return s21_G00_51_010;
    }



    /**
     * Checks the given context against the rule
     *
     * @param context the current message context
     * @return SUCCESS if the rule holds or does not apply, a failure otherwise
     */
    @Override
    public IRuleResult run(IMessageBlock context) {        
        IMessageBlock ctxt = context;

        IMessageBlock root = ctxt;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Climbs three parent levels and reads field 0 there. A missing parent at any level
        // empties the stream, leaving s20_G00_05_001 null so the rule does not apply.
        Stream<IMessageBlock> _s21_G00_11Stream = ctxtStream.map((IMessageBlock b) -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map((IMessageBlock b) -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map((IMessageBlock b) -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = _s20_G00_05Stream.map((IMessageBlock b) -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Remuneration blocks are child index 3 of the context, then child index 0 of each. They
        // are collected into a list so the outer predicate can walk them after the stream is
        // consumed.
        Stream<IMessageBlock> _s21_G00_50Stream = ctxtStream1 == null ? Stream.empty() : ctxtStream1.map((IMessageBlock b) -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageBlock> s21_G00_51Stream = _s21_G00_50Stream.map((IMessageBlock b) -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
        Iterable<IMessageBlock> s21_G00_51 = s21_G00_51Stream.collect(Collectors.toList());
        Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Contract blocks are child index 2 of the context. They go into a list because the inner
        // predicate walks them again for every remuneration.
        Stream<IMessageBlock> s21_G00_40Stream = ctxtStream2 == null ? Stream.empty() : ctxtStream2.map((IMessageBlock b) -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
        Iterable<IMessageBlock> s21_G00_40 = s21_G00_40Stream.collect(Collectors.toList());
        Stream<IMessageBlock> ctxtStream3 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageBlock> _s21_G00_50Stream1 = ctxtStream3 == null ? Stream.empty() : ctxtStream3.map((IMessageBlock b) -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_51Stream = _s21_G00_50Stream1.map((IMessageBlock b) -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_51_010Stream = _s21_G00_51Stream.map((IMessageBlock b) -> b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        Iterable<IMessageFieldAlphanum> s21_G00_51_010 = s21_G00_51_010Stream.collect(Collectors.toList());
        Stream<IMessageBlock> ctxtStream4 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageBlock> _s21_G00_40Stream = ctxtStream4 == null ? Stream.empty() : ctxtStream4.map((IMessageBlock b) -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = _s21_G00_40Stream.map((IMessageBlock b) -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        Iterable<IMessageFieldAlphanum> s21_G00_40_009 = s21_G00_40_009Stream.collect(Collectors.toList());
        Stream<IMessageBlock> ctxtStream5 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageBlock> _s21_G00_40Stream1 = ctxtStream5 == null ? Stream.empty() : ctxtStream5.map((IMessageBlock b) -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_45Stream = _s21_G00_40Stream1.map((IMessageBlock b) -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_45_002Stream = _s21_G00_45Stream.map((IMessageBlock b) -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        Iterable<IMessageFieldAlphanum> s21_G00_45_002 = s21_G00_45_002Stream.collect(Collectors.toList());
        IRuleResult ruleResult = null;
        Boolean result = false;
        // When the field is absent or differs from "07", result is true and the context passes.
        // Example with "07": remunerations numbered "C1" and "C3", and one contract whose 40.009
        // is "C1" and which has no 45.002. "C1" matches, "C3" finds no contract, and so every
        // returns false.
        result = BuiltinFunctions.isPresent(s20_G00_05_001) && Operators.eq((IMessageField) s20_G00_05_001, "07") ? Operators.every(s21_G00_51, new Predicate<IMessageBlock>() {

			@Override
			public boolean test(IMessageBlock remuneration) {
				// A remuneration passes when it has no number, or when at least one contract of
				// the same context satisfies the inner test.
				boolean result = !BuiltinFunctions.isPresent(s21_G00_51_010From(remuneration)) || Operators.some(s21_G00_40, new Predicate<IMessageBlock>() {

					@Override
					public boolean test(IMessageBlock contract) {
						// Passes when the remuneration's number equals the contract's
						// S21.G00.40.009, or when the contract's first S21.G00.45.002
						// is present and equal to it. Example: a remuneration "C2" and a contract
						// with 40.009 "C1" and 45.002 "C2" match through the last clause.
						boolean result = Operators.eq((IMessageField) s21_G00_51_010From(remuneration), (IMessageField) s21_G00_40_009From(contract)) || BuiltinFunctions.isPresent(s21_G00_45_002From(contract)) && Operators.eq((IMessageField) s21_G00_45_002From(contract), (IMessageField) s21_G00_51_010From(remuneration));
						return result;
					}
				});
				// Remuneration blocks are judged one by one, and a single false here makes the
				// whole context fail.
				return result;
			}
		})
         : true;
        if (result) {
            // Success needs no subject, so no field is looked up or created.
            ruleResult=IRule.SUCCESS;
        } else 
        if (getSubject(context) == null) {
            IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult=new  RuleFailure(this, subject, context, MESSAGE);
        } else {
            // getSubject(context) is called a second time because each returned Iterable yields
            // only one iterator. The field reported is the first remuneration number of the whole
            // context, which need not be the one that failed.
            IMessageField<?> subject = getSubject(context).iterator().hasNext() ? getSubject(context).iterator().next() : null;
            if (subject == null) {
                // No remuneration carries a number, so the failure is attached to a null-valued
                // field of the subject type located at the context's first line.
                subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
            	ruleResult=new  RuleFailure(this, (IMessageField<?>) subject, context, MESSAGE);
            } else {
            	ruleResult=new  RuleFailure(this, (IMessageField<?>) subject, context, MESSAGE);
            }
        }
        return ruleResult;
    }

    /**
     * Always BLOCKING, as fixed in the constructor.
     */
    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    @Override
    public String getCode() {
        // Textual rule code combining the subject field id with the check name; distinct from the
        // numeric ID.
        return "S21.G00.51.010/CCH-12";
    }


    /**
     * Always throws UnsupportedOperationException, so callers cannot use it to list the fields
     * this rule reads.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }


	/**
	 * Returns the S20.G00.05 descriptor stored by the constructor.
	 */
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
