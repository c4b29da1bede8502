/*
 * Validates one S21.G00.30 block with a blocking rule that applies only when field 0 of the block
 * three getParent hops above equals "02". It then crosses each block in child list 2 with each
 * block in child list 3 and with that list-3 block's own index-0 child lines. Whenever field 8 of
 * a list-2 block equals field 2 of such a line, the same list-3 block must also hold lines
 * carrying that value with "001" and with "002" in field 3. The small From helpers each read one
 * field or child list of a single block and are called afresh inside the nested Operators.every
 * and Operators.some predicates. On failure the report is tied to the first index-3 field found
 * among all those lines, or to a placeholder built at the context's first line.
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

public class RuleS21_G00_51_011_CCH_14 implements IRuleWithId,StructureConstants{
    private final RuleCriticity ruleCriticity;
    
    private final BlockDescription context;
    
    private final FieldDescription subject;
    
    private final MessageElementFactory messageElementFactory;
    
    public static final int ID = 315;
    
    /**
     * Fixed text attached to each RuleFailure built in run; it does not name which list-2 block or
     * line broke the rule.
     */
    public static final String MESSAGE = "Vous n\'avez pas déclaré, dans un signalement \'Fin de contrat\', les rémunérations de type \"001 - Rémunération brute non plafonnée\" et \"002 - Salaire brut soumis à contributions d\'Assurance chômage\". Ceci n\'est pas admis.";
    
    /**
     * Looked up under "S20.G00.05", the identifier run's variables give to the block three parents
     * up whose field 0 gates the check; returned unchanged by getDeepestAncestor.
     */
    private final MessageElementDescription deepestAncestor;
    
    private final StandardAccessor modelAccessor;
    
    /**
     * Resolves all descriptions by identifier once, so run does no lookups; the criticity is fixed
     * to BLOCKING.
     */
    public RuleS21_G00_51_011_CCH_14(final StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.30");
        this.subject = modelAccessor.getFieldDescription("S21.G00.51.011");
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
     * Yields field 3 of every index-0 child line of every list-3 block, in list order. The
     * returned Iterable wraps one lazily built stream, and Stream.iterator is a terminal
     * operation, so iterator() may be called only once per returned object; a second call throws
     * IllegalStateException.
     */
    private Iterable<IMessageFieldAlphanum> getSubject(final IMessageBlock context) {
        final IMessageBlock ctxt = context;
        Iterable<IMessageFieldAlphanum> s21_G00_51_011= null;
          
        Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageBlock> _s21_G00_50Stream = ctxtStream == null ? Stream.empty() : ctxtStream.map((b) -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_51Stream = _s21_G00_50Stream.map((b) -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_51_011Stream = _s21_G00_51Stream.map((b) -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_51_011 = s21_G00_51_011Stream::iterator; 
        return s21_G00_51_011;
    }
    
    /**
     * Returns the context's first line for placing a placeholder subject; getFirstLine is called
     * directly, so the context must be non-null.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {
        final IMessageBlock ctxt = context;
        int lineNumber;
        lineNumber = ctxt.getFirstLine();
        Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        return lineNumber;
    }
    
    /**
     * Reads field 8 of one list-2 block, or null when the block is null or the field is missing or
     * not alphanumeric; nothing is cached, so each call inside the predicates reads it anew.
     */
    private IMessageFieldAlphanum s21_G00_40_009From(final IMessageBlock ctxt) {
        IMessageFieldAlphanum s21_G00_40_009= null;
          
        Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = ctxtStream.map((b) -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_40_009 = s21_G00_40_009Stream.findFirst().orElse(null); 
        return s21_G00_40_009;
    }
    
    /**
     * Collects into a list rather than wrapping the stream, so the result can be iterated more
     * than once; every call builds a fresh list for the given block.
     */
    private Iterable<IMessageBlock> s21_G00_51From(final IMessageBlock ctxt) {
        Iterable<IMessageBlock> s21_G00_51= null;
          
        Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageBlock> s21_G00_51Stream = ctxtStream == null ? Stream.empty() : ctxtStream.map((b) -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
        s21_G00_51 = s21_G00_51Stream.collect(Collectors.toList()); 
        return s21_G00_51;
    }
    
    /**
     * Field 2 of one child line, or null when absent or not alphanumeric; compared with a list-2
     * block's field 8.
     */
    private IMessageFieldAlphanum s21_G00_51_010From(final IMessageBlock ctxt) {
        IMessageFieldAlphanum s21_G00_51_010= null;
          
        Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_51_010Stream = ctxtStream.map((b) -> b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_51_010 = s21_G00_51_010Stream.findFirst().orElse(null); 
        return s21_G00_51_010;
    }
    
    /**
     * Field 3 of one child line, or null when absent or not alphanumeric; compared with the codes
     * "001" and "002".
     */
    private IMessageFieldAlphanum s21_G00_51_011From(final IMessageBlock ctxt) {
        IMessageFieldAlphanum s21_G00_51_011= null;
          
        Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_51_011Stream = ctxtStream.map((b) -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_51_011 = s21_G00_51_011Stream.findFirst().orElse(null); 
        return s21_G00_51_011;
    }
    
    @Override
    public IRuleResult run(final IMessageBlock context) {
        final IMessageBlock ctxt = context;
        final IMessageBlock root = ctxt;
        
        Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        // Three parent hops up from the context block; a null parent at any hop empties the
        // stream, so the gate field s20_G00_05_001 becomes null instead of an exception being
        // thrown.
        Stream<IMessageBlock> _s21_G00_11Stream = ctxtStream.map((b) -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map((b) -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map((b) -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = _s20_G00_05Stream.map((b) -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse(null); 
        Stream<IMessageBlock> ctxtStream1 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        // Collected into a list because the outer every walks it once, while s21_G00_50 below is
        // walked once again for each list-2 block.
        Stream<IMessageBlock> s21_G00_40Stream = ctxtStream1 == null ? Stream.empty() : ctxtStream1.map((b) -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
        Iterable<IMessageBlock> s21_G00_40 = s21_G00_40Stream.collect(Collectors.toList());
        Stream<IMessageBlock> ctxtStream2 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageBlock> s21_G00_50Stream = ctxtStream2 == null ? Stream.empty() : ctxtStream2.map((b) -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
        Iterable<IMessageBlock> s21_G00_50 = s21_G00_50Stream.collect(Collectors.toList());
        Stream<IMessageBlock> ctxtStream3 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageBlock> _s21_G00_50Stream = ctxtStream3 == null ? Stream.empty() : ctxtStream3.map((b) -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageBlock> s21_G00_51Stream = _s21_G00_50Stream.map((b) -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
        Iterable<IMessageBlock> s21_G00_51 = s21_G00_51Stream.collect(Collectors.toList());
        Stream<IMessageBlock> ctxtStream4 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageBlock> _s21_G00_40Stream = ctxtStream4 == null ? Stream.empty() : ctxtStream4.map((b) -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = _s21_G00_40Stream.map((b) -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        Iterable<IMessageFieldAlphanum> s21_G00_40_009 = s21_G00_40_009Stream.collect(Collectors.toList());
        Stream<IMessageBlock> ctxtStream5 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageBlock> _s21_G00_50Stream1 = ctxtStream5 == null ? Stream.empty() : ctxtStream5.map((b) -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_51Stream = _s21_G00_50Stream1.map((b) -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_51_010Stream = _s21_G00_51Stream.map((b) -> b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        Iterable<IMessageFieldAlphanum> s21_G00_51_010 = s21_G00_51_010Stream.collect(Collectors.toList());
        Stream<IMessageBlock> ctxtStream6 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageBlock> _s21_G00_50Stream2 = ctxtStream6 == null ? Stream.empty() : ctxtStream6.map((b) -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_51Stream1 = _s21_G00_50Stream2.map((b) -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_51_011Stream = _s21_G00_51Stream1.map((b) -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        Iterable<IMessageFieldAlphanum> s21_G00_51_011 = s21_G00_51_011Stream.collect(Collectors.toList());
        IRuleResult ruleResult = null;
        // Worked example: the gate field is "02", one list-2 block c has field 8 "X", and one
        // list-3 block x holds lines (field 2 "X", field 3 "001") and (field 2 "X", field 3
        // "003"). The first line matches c, so the "001" search succeeds but the "002" search
        // finds nothing, result is false and a failure is returned. Adding (field 2 "X", field 3
        // "002") under the same x makes it pass; adding it under another list-3 block does not.
        Boolean result= false;
        // For a "02" declaration, each contract referenced by a remuneration must have both a "001" and a "002" remuneration
        result = (Operators.eq(s20_G00_05_001,"02")?Operators.every(s21_G00_40,(new Predicate<IMessageBlock>(){
            
            @Override
            public boolean test(final IMessageBlock c) {
                // For a given list-2 block c, every list-3 block collected once above must pass;
                // the same s21_G00_50 list is reused for each c.
                boolean result = Operators.every(s21_G00_50,(new Predicate<IMessageBlock>(){
                    
                    @Override
                    public boolean test(final IMessageBlock x) {
                        // Walks x's own child lines through s21_G00_51From rather than the
                        // flattened lines of all list-3 blocks, so matching lines are sought only
                        // within x.
                        boolean result = Operators.every(s21_G00_51From(x),(new Predicate<IMessageBlock>(){
                            
                            @Override
                            public boolean test(final IMessageBlock r1) {
                                // A pair where c's 009 or r1's 010 is absent, or where they
                                // differ, imposes nothing. When r1's 010 equals c's 009, this
                                // returns true only if x also holds a "002" line and a "001" line
                                // whose 010 matches that 009.
                                boolean result = (BuiltinFunctions.isPresent(s21_G00_40_009From(c))&&BuiltinFunctions.isPresent(s21_G00_51_010From(r1))&&Operators.eq(s21_G00_40_009From(c),s21_G00_51_010From(r1))?Operators.some(s21_G00_51From(x),(new Predicate<IMessageBlock>(){
                                    
                                    @Override
                                    public boolean test(final IMessageBlock r2) {
                                        // An r2 line counts when its field 2 equals c's field 8
                                        // and its field 3 is "002"; the presence of both values
                                        // was already required by the enclosing condition.
                                        boolean result = Operators.eq(s21_G00_40_009From(c),s21_G00_51_010From(r2))&&Operators.eq(s21_G00_51_011From(r2),"002");
                                        return result;
                                    }
                                }))&&Operators.some(s21_G00_51From(x),(new Predicate<IMessageBlock>(){
                                    
                                    @Override
                                    public boolean test(final IMessageBlock r3) {
                                        // Same test as for r2 but with code "001"; both some
                                        // searches scan x's lines independently, so one line
                                        // cannot satisfy both.
                                        boolean result = Operators.eq(s21_G00_40_009From(c),s21_G00_51_010From(r3))&&Operators.eq(s21_G00_51_011From(r3),"001");
                                        return result;
                                    }
                                })):true);
                                return result;
                            }
                        }));
                        return result;
                    }
                }));
                return result;
            }
        })):true);
        // Any false at any nesting level makes the whole expression false and leads to a failure.
        if (result) {
            ruleResult = IRule.SUCCESS;
        }else{

        // Placeholder path: a field with a null value for the subject's qualified id, placed at
        // the context's first line.
        if(getSubject(context) == null){
        IMessageField<?> subject = (IMessageField) this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(),null,new SequentialLocalizer(getSubjectBestLineNumber(context)));
        ruleResult = new RuleFailure(this,subject,context,MESSAGE);
        } else {
        // getSubject is called twice because each returned Iterable supports a single iterator:
        // one call checks hasNext, the other fetches next. The subject chosen is the first index-3
        // field in list order, not necessarily the line that broke the rule.
        final IMessageField<?> subject = getSubject(context).iterator().hasNext() ? (IMessageField<?>) getSubject(context).iterator().next():null;
        if(subject == null){
        // When no child line has an alphanumeric field 3, the failure falls back to a null-valued
        // placeholder at the context's first line.
        IMessageField<?> subject1 = (IMessageField) this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(),null,new SequentialLocalizer(getSubjectBestLineNumber(context)));
        ruleResult = new RuleFailure(this,subject1,context,MESSAGE);
        } else {
        ruleResult = new RuleFailure(this,subject,context,MESSAGE);
        }}
        }
        return ruleResult;
    }
    
    @Override
    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }
    
    @Override
    public String getCode() {
        return "S21.G00.51.011/CCH-14";
    }
    
    @Override
    public List<FieldDescription> getUsedData() {
        // Always throws, so the engine must not ask this rule for its used data.
        throw new UnsupportedOperationException("shouldn't be used");
    }
    
    @Override
    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }
}
