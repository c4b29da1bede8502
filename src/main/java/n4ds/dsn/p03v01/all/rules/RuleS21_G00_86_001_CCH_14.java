/*
 * Checks one S21.G00.30 block of a declaration message as a blocking rule. run collects the
 * block's S21.G00.40 children (child list 2) and S21.G00.86 children (child list 4), and reads
 * field 0 of the block three parent levels up. It then tests each S21.G00.40 block against the
 * S21.G00.86 blocks through the private field readers. The constructor resolves the context,
 * subject and ancestor descriptions once from the StandardAccessor, and after that they are only
 * read. On failure, getSubject and getSubjectBestLineNumber choose the field the error is attached
 * to, and MESSAGE gives its text.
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

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 
 * Rule : Rule RLS21.G00.86.001/CCH-14. <br>
 * <p>
 * 
 */
public class RuleS21_G00_86_001_CCH_14 implements IRuleWithId, StructureConstants {
    
    /** Rule's criticity. */
    private final RuleCriticity ruleCriticity;
    /** Rule's context. */
    private final BlockDescription context;
    /** Rule's subject. */
    private final FieldDescription subject;
    /** Message element factory. */
    private final MessageElementFactory messageElementFactory;
    /** Rule's unique id. 553 */ 
    public static final int ID = 553 ;
    /** R&egrave;gle Rl21.G00.86.001/CCH-14 */
    public static final String MESSAGE = "Vous n'avez pas renseigné d'ancienneté de type "+ "\"" + "07 - ancienneté dans l'entreprise" + "\"" + " alors que la rubrique "+ "\"" + "Nature du contrat- S21.G00.40.007" + "\"" + " est valorisée avec la valeur "+ "\"" + "01 - Contrat de travail à durée indéterminée de droit privé" + "\"" + " , "+ "\"" + "02 - Contrat de travail à durée déterminée de droit privé" + "\"" + ", "+ "\"" + "03 - Contrat  de mission (contrat de travail temporaire) " + "\"" + ", "+ "\"" + "07 - Contrat à durée indéterminée intermittent" + "\"" + ", "+ "\"" + "08 - Contrat à durée indéterminée intérimaire" + "\"" + ", "+ "\"" + "82 - Contrat de travail à durée indéterminée de Chantier ou d'opération" + "\"" + ", "+ "\"" + "91 - Contrat d'engagement maritime à durée indéterminée" + "\"" + " ou "+ "\"" + "92 - Contrat d'engagement maritime à durée déterminée" + "\"" + ". Ceci n'est pas admis." ;
    
    
    /** The deepest ancestor */
    private final MessageElementDescription deepestAncestor;
    
    /** The model accessor */
    private final StandardAccessor modelAccessor;
    
    /**
     * Constructor.
     * @param modelAccessor The model accessor.
     */
    public RuleS21_G00_86_001_CCH_14(StandardAccessor modelAccessor) {
        // Descriptions are fetched by their dotted identifiers and handed back unchanged by
        // getContext, getSubject and getDeepestAncestor, so changing an identifier here changes
        // what those accessors report.
        this.context = modelAccessor.getBlockDescription("S21.G00.30");
        this.subject = modelAccessor.getFieldDescription("S21.G00.86.001");
        // The factory is used only in run, to build a placeholder subject field when the context
        // holds no alphanumeric S21.G00.86.001 field.
        messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
    	
    	// The criticity is BLOCKING for every instance, whatever accessor is passed, and
    	// getCriticity returns it.
    	ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId() {
        return ID ;
    }
    
    /**
     * IRule context accessor.
     *
     * @return the context
     * @see fr.brisalor.saturne.validator.engine.IRule#getContext()
     */
    @Override
    public BlockDescription getContext() {
        return context;
    }

    /**
     * IRule subject accessor.
     *
     * @return the subject
     * @see fr.brisalor.saturne.validator.engine.IRule#getSubject()
     */
    @Override
    public FieldDescription getSubject() {
        // This no-argument form returns the static description; the private overload below returns
        // the actual fields found in a message block.
        return subject;
    }
     
    /**
     * Subject related operator.
     * @param context
     *            The current context.
     * @return Iterable&lt;IMessageFieldAlphanum&gt;
     */ 
    private Iterable<IMessageFieldAlphanum> getSubject(IMessageBlock context) {
        // The context comes from run's caller; a null context yields an empty sequence rather than
        // an exception.
        final IMessageBlock ctxt = context;
        final Iterable<IMessageFieldAlphanum> s21_G00_86_001;{
            final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
            // Child list 4 is the same list run treats as the S21.G00.86 blocks; null children are
            // dropped, and only alphanumeric fields at position 0 are kept.
            final Stream<IMessageBlock> _s21_G00_86Stream = ctxtStream == null ? Stream.empty() : ctxtStream.map(b -> b.getBlock(4)).flatMap(Collection::stream).filter(Objects::nonNull);
            final Stream<IMessageFieldAlphanum> s21_G00_86_001Stream = _s21_G00_86Stream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
            // The Iterable wraps the stream's iterator method, so it can be iterated only once; a
            // second iterator call on the same result would find the stream already consumed.
            s21_G00_86_001 = s21_G00_86_001Stream::iterator;
        }
        return s21_G00_86_001 ;
    }
    
    /**
     * Subject related operator.
     * 
     * @param context
     *            The current context.
     * @return the best line for subject error
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
    	final IMessageBlock ctxt = context;
        final int lineNumber;{
            // The context's first line is used because a placeholder subject has no line of its
            // own; context must not be null here, since it is read before any check.
            lineNumber = ctxt.getFirstLine();
            final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        }
        return lineNumber;
    }
    
    /**
     * S21.G00.40.007.
     * @param ctxt The context.
     * @return IMessageFieldAlphanum
     */
    private IMessageFieldAlphanum s21_G00_40_007From(final IMessageBlock ctxt) {
        final IMessageFieldAlphanum s21_G00_40_007;{
            // Returns the alphanumeric field at position 6 of the block, or null when the block is
            // null, the field is absent or it is not alphanumeric; run uses it as the contract
            // nature tested against the eight codes.
            final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
            final Stream<IMessageFieldAlphanum> s21_G00_40_007Stream = ctxtStream.map(b -> b.getField(6)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
            s21_G00_40_007 = s21_G00_40_007Stream.findFirst().orElse(null);
        }
        return s21_G00_40_007;
    }
    
    /**
     * S21.G00.40.009.
     *   
     * @param ctxt The context.
     * @return IMessageFieldAlphanum
     */
    private IMessageFieldAlphanum s21_G00_40_009From(final IMessageBlock ctxt) {
        final IMessageFieldAlphanum s21_G00_40_009;{
            // Same lookup at position 8; run compares this value with position 3 of each
            // S21.G00.86 block to link a seniority block to its contract.
            final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
            final Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = ctxtStream.map(b -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
            s21_G00_40_009 = s21_G00_40_009Stream.findFirst().orElse(null);
        }
        return s21_G00_40_009;
    }
    
    /**
     * S21.G00.86.001.
     * @param ctxt The context.
     * @return IMessageFieldAlphanum
     */
    private IMessageFieldAlphanum s21_G00_86_001From(final IMessageBlock ctxt) {
        final IMessageFieldAlphanum s21_G00_86_001;{
            // Position 0 of an S21.G00.86 block; run requires it to equal "07" for the block to
            // count.
            final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
            final Stream<IMessageFieldAlphanum> s21_G00_86_001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
            s21_G00_86_001 = s21_G00_86_001Stream.findFirst().orElse(null);
        }
        return s21_G00_86_001;
    }
    
    /**
     * S21.G00.86.005.
     * @param ctxt The context.
     * @return IMessageFieldAlphanum
     */
    private IMessageFieldAlphanum s21_G00_86_005From(final IMessageBlock ctxt) {
        final IMessageFieldAlphanum s21_G00_86_005;{
            // Position 3 of an S21.G00.86 block; a block counts only when this equals the
            // contract's position-8 field.
            final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
            final Stream<IMessageFieldAlphanum> s21_G00_86_005Stream = ctxtStream.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
            s21_G00_86_005 = s21_G00_86_005Stream.findFirst().orElse(null);
        }
        return s21_G00_86_005;
    }
    
    
    /**
     * Rule's run method.
     * 
     * Succeeds when, for every S21.G00.40 block whose S21.G00.40.007 is one of
     * "01", "02", "03", "07", "08", "82", "91", "92" while S20.G00.05.001 equals "01",
     * some S21.G00.86 block has .001 equal to "07" and .005 equal to the block's S21.G00.40.009.
     * 
     * @see fr.brisalor.saturne.validator.engine.IRule#run(IMessageBlock)
     */
    @Override
    public IRuleResult run(IMessageBlock context) {
        final IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        
        // Child list 2 is collected into a list of S21.G00.40 blocks; Operators.every calls the
        // predicate once per block in it.
        final Iterable<IMessageBlock> s21_G00_40;{
        	final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
            final Stream<IMessageBlock> _s21_G00_40Stream = ctxtStream == null ? Stream.empty() : ctxtStream.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
            s21_G00_40 = _s21_G00_40Stream.collect(Collectors.toList());
        }
        
        // Climbs three parent levels, stopping as soon as a parent is null, and takes field 0 of
        // the block reached; a missing ancestor or a non-alphanumeric field leaves this null. The
        // value is the same for every contract, so it is read once, outside the predicate.
        final IMessageFieldAlphanum s20_G00_05_001;{
            final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
            final Stream<IMessageBlock> _s21_G00_11Stream = ctxtStream.map(b -> b.getParent()).filter(Objects::nonNull);
            final Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull);
            final Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent()).filter(Objects::nonNull);
            final Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = _s20_G00_05Stream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
            s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse(null);
        }
        
        final Iterable<IMessageFieldAlphanum> s21_G00_40_007;{
            final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
            final Stream<IMessageBlock> _s21_G00_40Stream = ctxtStream == null ? Stream.empty() : ctxtStream.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
            final Stream<IMessageFieldAlphanum> s21_G00_40_007Stream = _s21_G00_40Stream.map(b -> b.getField(6)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
            s21_G00_40_007 = s21_G00_40_007Stream.collect(Collectors.toList());
        }
        
        // Collected into a list rather than left as a stream, because the inner Operators.some
        // scans it again for each contract that meets the condition; a stream would be spent after
        // the first scan.
        final Iterable<IMessageBlock> s21_G00_86;{
            final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
            final Stream<IMessageBlock> s21_G00_86Stream = ctxtStream == null ? Stream.empty() : ctxtStream.map(b -> b.getBlock(4)).flatMap(Collection::stream).filter(Objects::nonNull);
            s21_G00_86 = s21_G00_86Stream.collect(Collectors.toList());
        }
        
        final Iterable<IMessageFieldAlphanum> s21_G00_86_005;{
            final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
            final Stream<IMessageBlock> _s21_G00_86Stream = ctxtStream == null ? Stream.empty() : ctxtStream.map(b -> b.getBlock(4)).flatMap(Collection::stream).filter(Objects::nonNull);
            final Stream<IMessageFieldAlphanum> s21_G00_86_005Stream = _s21_G00_86Stream.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
            s21_G00_86_005 = s21_G00_86_005Stream.collect(Collectors.toList());
        }
        
        final Iterable<IMessageFieldAlphanum> s21_G00_40_009;{
            final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
            final Stream<IMessageBlock> _s21_G00_40Stream = ctxtStream == null ? Stream.empty() : ctxtStream.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
            final Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = _s21_G00_40Stream.map(b -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
            s21_G00_40_009 = s21_G00_40_009Stream.collect(Collectors.toList());
        }
        
        final Iterable<IMessageFieldAlphanum> s21_G00_86_001;{
            final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
            final Stream<IMessageBlock> _s21_G00_86Stream = ctxtStream == null ? Stream.empty() : ctxtStream.map(b -> b.getBlock(4)).flatMap(Collection::stream).filter(Objects::nonNull);
            final Stream<IMessageFieldAlphanum> s21_G00_86_001Stream = _s21_G00_86Stream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
            s21_G00_86_001 = s21_G00_86_001Stream.collect(Collectors.toList());
        }
        
        
        IRuleResult ruleResult = null;
        Boolean result = false;
        // Example: root field "01", one contract with nature "02" and position-8 field "C1", and
        // S21.G00.86 blocks (001 "07", 005 "C2") and (001 "01", 005 "C1"). The condition holds,
        // but no block matches both tests, so the rule fails. Adding a block (001 "07", 005 "C1")
        // makes it succeed.
        result = Operators.every(s21_G00_40, new Predicate<IMessageBlock>() {
            @Override
            public boolean test(IMessageBlock contractBlock) {
                boolean result ;
                // A contract needs a seniority block only when the ancestor field is "01" and its
                // own nature is one of the eight listed codes, the same eight quoted in MESSAGE.
                result = Operators.eq((IMessageField)s20_G00_05_001, "01") && Operators.in((IMessageField)s21_G00_40_007From(contractBlock), Arrays.asList(new String[] { "01", "02", "03", "07", "08", "82", "91", "92"}));
                // Contracts outside the condition yield true, so they can never make the rule
                // fail.
                result = result ? Operators.some(s21_G00_86, new Predicate<IMessageBlock>() {
                    @Override
                    public boolean test(IMessageBlock seniorityBlock) {
                        boolean result ;
                        // Both tests must hold on the same S21.G00.86 block; one block with the
                        // matching position-3 value and another with "07" do not together satisfy
                        // the contract.
                        result = Operators.eq((IMessageField)s21_G00_86_005From(seniorityBlock), (IMessageField)s21_G00_40_009From(contractBlock)) && Operators.eq((IMessageField)s21_G00_86_001From(seniorityBlock), "07");
                        return result;
                    }
                }) : true;
                return result;
            }
        });
        // The predicate reports no failing contract, so on failure the error is attached to the
        // first S21.G00.86.001 field under the context, which need not belong to the contract that
        // failed.
        if(result) {
            ruleResult = IRule.SUCCESS ;
        } else {
        	if (getSubject(context) == null) {
        		IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
        		ruleResult = new RuleFailure(this, subject, context, MESSAGE);
        	} else {
        		// getSubject is called once for hasNext and again for next, because each returned
        		// Iterable can be iterated only once; each call builds a fresh stream over the
        		// same children.
        		IMessageField<?> subject = getSubject(context).iterator().hasNext() ? getSubject(context).iterator().next() : null;
        		if (subject == null) {
        			// No S21.G00.86 block carries an alphanumeric field 0, so a field with the
        			// subject's qualified id and a null value is created and placed at the
        			// context's first line.
        			subject = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
        			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
        		} else {
        			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
        		}
        	}
        }
        return ruleResult ;
    }

    @Override
    public RuleCriticity getCriticity() { return ruleCriticity ; }

    /**
     * A fixed code string; together with ID it identifies this rule, and it is the same for every
     * instance.
     */
    @Override
    public String getCode() { return "S21.G00.86.001/CCH-14"; }
    
    @Override
    public List<FieldDescription> getUsedData() {
        // Every call throws UnsupportedOperationException, so callers must not ask this rule for
        // its used data.
        throw new UnsupportedOperationException("shouldn't be used") ;
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        // The description is looked up under S20.G00.05 in the constructor; at runtime, run
        // reaches its ancestor block by three getParent steps from the context.
        return deepestAncestor;
    }

}
