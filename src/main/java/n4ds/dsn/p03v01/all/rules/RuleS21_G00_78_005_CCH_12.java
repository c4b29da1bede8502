/*
 * Validates one S21.G00.78 block by checking that its field at index 4 (named S21.G00.78.005)
 * matches an affiliation found in the surrounding message tree. run climbs from the block to its
 * parent and grandparent, collects the S21.G00.40 contract blocks under the grandparent and the
 * S21.G00.51 blocks under the parent, then looks for a contract that is linked to a payment and
 * has a nested S21.G00.70 block carrying the same identifier. The check applies only when the
 * block's first field equals "31"; any other value succeeds. Small private helpers each read one
 * field or child list from a single block and return null or an empty list for a null block; the
 * nested predicates call them for each candidate. On failure, a blocking RuleFailure carries
 * MESSAGE and points at the subject field, creating a placeholder field when the block has none.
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
import java.util.stream.Stream;

/**
 * All fields are set in the constructor and never reassigned, and run works only on local
 * variables, so the instance keeps no state between runs.
 */
public class RuleS21_G00_78_005_CCH_12 implements IRuleWithId, StructureConstants{

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    /**
     * Used only when a failure needs a placeholder subject field because the block lacks one.
     */
    private final MessageElementFactory messageElementFactory;
    /**
     * Fixed numeric identifier returned by getUniqueId, separate from the text code returned by
     * getCode.
     */
    public static final int ID = 495;
    /**
     * Failure text attached to each RuleFailure built in run, whether or not the subject field is
     * present.
     */
    public static final String MESSAGE = "Vous avez renseigné une cotisation Prévoyance dont l'identifiant technique d'affiliation, renseigné en rubrique S21.G00.78.005, ne correspond pas à l'affiliation Prévoyance, renseignée en rubrique S21.G00.70.012, relative au contrat de travail pour lequel un versement individu est déclaré \"parent\" de la dite cotisation Prévoyance. Ceci n'est pas admis.";
    /**
     * Looked up from the model under the code S21.G00.30 and exposed only through
     * getDeepestAncestor.
     */
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * Descriptions are resolved by code from the accessor once, at construction, rather than on
     * every run; the criticity is fixed to BLOCKING.
     */
    public RuleS21_G00_78_005_CCH_12(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.78");
        this.subject = modelAccessor.getFieldDescription("S21.G00.78.005");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() {
        return ID;
    }

    public BlockDescription getContext() {
        return this.context;
    }

    public FieldDescription getSubject() {
        return this.subject;
    }


    /**
     * Reads the block's field at index 4 and returns it only if it is alphanumeric; a null block,
     * a missing field or a field of another type all give null.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageFieldAlphanum s21_G00_78_005 = null;
    Stream<IMessageBlock> ctxtStream;
    ctxtStream = ctxt == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s21_G00_78_005Stream = ctxtStream.map(b -> b.getField(4)).filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast).filter(java.util.Objects::nonNull);;
    s21_G00_78_005 = s21_G00_78_005Stream.findFirst().orElse(null);
    return s21_G00_78_005;
    }

    /**
     * Supplies the position for a placeholder subject when the block lacks the field; expects a
     * non-null block.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    /**
     * Reads a contract block's field at index 8, the value matched against the payment blocks;
     * returns null when the field is absent or not alphanumeric.
     */
    private IMessageFieldAlphanum s21_G00_40_009From(IMessageBlock ctxt){
        IMessageFieldAlphanum s21_G00_40_009 = null;
        Stream<IMessageBlock> ctxtStream;
        ctxtStream = ctxt == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = ctxtStream.map(b -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast).filter(java.util.Objects::nonNull);
        s21_G00_40_009 = s21_G00_40_009Stream.findFirst().orElse(null);
        return s21_G00_40_009;
    }

    /**
     * Reads a payment block's field at index 2, which run compares with the contract's field at
     * index 8.
     */
    private IMessageFieldAlphanum s21_G00_51_010From(IMessageBlock ctxt){
        IMessageFieldAlphanum s21_G00_51_010 = null;
        Stream<IMessageBlock> ctxtStream;
        ctxtStream = ctxt == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_51_010Stream = ctxtStream.map(b -> b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast).filter(java.util.Objects::nonNull);
        s21_G00_51_010 = s21_G00_51_010Stream.findFirst().orElse(null);
        return s21_G00_51_010;
    }

    /**
     * Lists the non-null children in child slot 6 of a contract block, which are the affiliation
     * blocks searched in run; gives an empty list for a null block.
     */
    private Iterable<IMessageBlock> s21_G00_70From(IMessageBlock ctxt){
        Iterable<IMessageBlock> s21_G00_70 = null;
        Stream<IMessageBlock> ctxtStream;
        ctxtStream = ctxt == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(ctxt);
        Stream<IMessageBlock> s21_G00_70Stream = ctxtStream == null ? java.util.stream.Stream.empty() : ctxtStream
            .map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(java.util.Objects::nonNull);
        s21_G00_70 = s21_G00_70Stream.collect(java.util.stream.Collectors.toList());
        return s21_G00_70;
    }

    /**
     * Reads field index 7 of an affiliation block, the identifier that must equal the subject
     * field.
     */
    private IMessageFieldAlphanum s21_G00_70_012From(IMessageBlock ctxt){
        IMessageFieldAlphanum s21_G00_70_012= null;
        Stream<IMessageBlock> ctxtStream;
        ctxtStream = ctxt == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_70_012Stream = ctxtStream.map(b -> b.getField(7)).filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast).filter(java.util.Objects::nonNull);
        s21_G00_70_012 = s21_G00_70_012Stream.findFirst().orElse(null);
        return s21_G00_70_012;
    }

    /** 
     * Fonction principale de la règle
     * @param context context
     */
    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;

        // Field index 0 of the block under test; only the value "31" turns on the search below.
        Stream<IMessageBlock> ctxtStream = ctxt == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_78_001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast).filter(java.util.Objects::nonNull);;
        IMessageFieldAlphanum s21_G00_78_001 = s21_G00_78_001Stream.findFirst().orElse(null);

        // A Java stream can be consumed only once, so each lookup rebuilds its own stream from
        // ctxt. The parent is treated as the S21.G00.50 block and the grandparent as S21.G00.30.
        // The grandparent's child list at index 2 gives every contract block, and a missing parent
        // or grandparent leaves the list empty.
        ctxtStream = ctxt == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(ctxt);
        Stream<IMessageBlock> _s21_G00_50Stream = ctxtStream.map(b -> b.getParent()).filter(java.util.Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_50Stream.map(b -> b.getParent()).filter(java.util.Objects::nonNull);
        Stream<IMessageBlock> s21_G00_40Stream = _s21_G00_30Stream == null ? java.util.stream.Stream.empty() : _s21_G00_30Stream
            .map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(java.util.Objects::nonNull);
        Iterable<IMessageBlock> s21_G00_40 = s21_G00_40Stream.collect(java.util.stream.Collectors.toList());

        // Payment blocks are taken from the parent's child list at index 0, so only payments under
        // the same S21.G00.50 as the checked block are candidates.
        ctxtStream = ctxt == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(ctxt);
        _s21_G00_50Stream = ctxtStream.map(b -> b.getParent()).filter(java.util.Objects::nonNull);
        Stream<IMessageBlock> s21_G00_51Stream = _s21_G00_50Stream == null ? java.util.stream.Stream.empty() : _s21_G00_50Stream
            .map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(java.util.Objects::nonNull);
        Iterable<IMessageBlock> s21_G00_51 = s21_G00_51Stream.collect(java.util.stream.Collectors.toList());

        ctxtStream = ctxt == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(ctxt);
        _s21_G00_50Stream = ctxtStream.map(b -> b.getParent()).filter(java.util.Objects::nonNull);
        _s21_G00_30Stream = _s21_G00_50Stream.map(b -> b.getParent()).filter(java.util.Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_40Stream = _s21_G00_30Stream == null ? java.util.stream.Stream.empty() : _s21_G00_30Stream
            .map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(java.util.Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = _s21_G00_40Stream.map(b -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast).filter(java.util.Objects::nonNull);
        Iterable<IMessageFieldAlphanum> s21_G00_40_009 = s21_G00_40_009Stream.collect(java.util.stream.Collectors.toList());

        ctxtStream = ctxt == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(ctxt);
        _s21_G00_50Stream = ctxtStream.map(b -> b.getParent()).filter(java.util.Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_51Stream = _s21_G00_50Stream == null ? java.util.stream.Stream.empty() : _s21_G00_50Stream
            .map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(java.util.Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_51_010Stream = _s21_G00_51Stream.map(b -> b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast).filter(java.util.Objects::nonNull);
        Iterable<IMessageFieldAlphanum> s21_G00_51_010 = s21_G00_51_010Stream.collect(java.util.stream.Collectors.toList());

        ctxtStream = ctxt == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(ctxt);
        _s21_G00_50Stream = ctxtStream.map(b -> b.getParent()).filter(java.util.Objects::nonNull);
        _s21_G00_30Stream = _s21_G00_50Stream.map(b -> b.getParent()).filter(java.util.Objects::nonNull);
        _s21_G00_40Stream = _s21_G00_30Stream == null ? java.util.stream.Stream.empty() : _s21_G00_30Stream
            .map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(java.util.Objects::nonNull);
        Stream<IMessageBlock> s21_G00_70Stream = _s21_G00_40Stream
            .map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(java.util.Objects::nonNull);
        Iterable<IMessageBlock> s21_G00_70 = s21_G00_70Stream.collect(java.util.stream.Collectors.toList());

        ctxtStream = ctxt == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(ctxt);
        _s21_G00_50Stream = ctxtStream.map(b -> b.getParent()).filter(java.util.Objects::nonNull);
        _s21_G00_30Stream = _s21_G00_50Stream.map(b -> b.getParent()).filter(java.util.Objects::nonNull);
        _s21_G00_40Stream = _s21_G00_30Stream == null ? java.util.stream.Stream.empty() : _s21_G00_30Stream
            .map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(java.util.Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_70Stream = _s21_G00_40Stream
            .map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(java.util.Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_70_012Stream = _s21_G00_70Stream.map(b -> b.getField(7)).filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast).filter(java.util.Objects::nonNull);
        Iterable<IMessageFieldAlphanum> s21_G00_70_012 = s21_G00_70_012Stream.collect(java.util.stream.Collectors.toList());

        ctxtStream = ctxt == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(ctxt);
        // The subject field, fetched the same way as in getSubject; it is null when absent and is
        // compared by Operators.eq against each affiliation's field 7.
        Stream<IMessageFieldAlphanum> s21_G00_78_005Stream = ctxtStream.map(b -> b.getField(4)).filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast).filter(java.util.Objects::nonNull);
        IMessageFieldAlphanum s21_G00_78_005 = s21_G00_78_005Stream.findFirst().orElse(null);
 
        IRuleResult ruleResult = null;
     Boolean result = false;
     // Runs three nested searches. A contract passes if some payment's field 2 equals the
     // contract's field 8 and some affiliation under that contract has field 7 equal to the
     // subject. Example: contract field 8 "C1", payment field 2 "C1", affiliation field 7 "P9" and
     // subject "P9" give success. With subject "P8" and no affiliation holding "P8", the rule
     // fails. When field 0 is not "31", the search is skipped and the result is true.
     result = Operators.eq(s21_G00_78_001, "31") ? Operators.some(s21_G00_40, new java.util.function.Predicate<IMessageBlock>(){
            @Override
            public boolean test(IMessageBlock contractBlock){
                boolean result = Operators.some(s21_G00_51, new java.util.function.Predicate<IMessageBlock>(){
            @Override
            public boolean test(IMessageBlock paymentBlock){
                // Because && short-circuits, the affiliations of a contract are scanned only after
                // that contract has matched the current payment.
                boolean result = Operators.eq(s21_G00_40_009From(contractBlock), s21_G00_51_010From(paymentBlock)) 
                && Operators.some(s21_G00_70From(contractBlock), new java.util.function.Predicate<IMessageBlock>(){
            @Override
            public boolean test(IMessageBlock providentBlock){
                boolean result = Operators.eq(s21_G00_70_012From(providentBlock), s21_G00_78_005);
                return result;
            }});
                return result;
            }});
                return result;
            }} ): true;


        // On success the rule returns the shared IRule.SUCCESS value; only failures build a new
        // result object.
        if(result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // When the subject field is missing, a field with a null value is created under the
            // subject description's full id and placed at the block's first line, so the failure
            // still has a position to report.
            if(this.getSubject(context) == null) {
                IMessageField<?> subject = messageElementFactory.<String>createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else {
                // getSubject(context) is evaluated again here; it rebuilds its stream from the
                // same block and returns the same field checked above.
                ruleResult = new RuleFailure(this, this.getSubject(context), context, MESSAGE);
            }
        }
    
        return ruleResult;
    }

    /**
     * Always BLOCKING, as set in the constructor.
     */
    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    @Override
    public String getCode() {
        // Combines the subject field code with the check code; it is distinct from the numeric ID.
        return "S21.G00.78.005/CCH-12";
    }

    /**
     * shouldn't be used
     */
    public List<FieldDescription> getUsedData() {
        // shouldn't be used
        throw new UnsupportedOperationException("shouldn't be used");
    }

    /**
     * @return the deepestAncestor
     */
    public MessageElementDescription getDeepestAncestor() {
        // The description resolved under S21.G00.30 at construction, returned unchanged.
        return deepestAncestor;
    }
}
