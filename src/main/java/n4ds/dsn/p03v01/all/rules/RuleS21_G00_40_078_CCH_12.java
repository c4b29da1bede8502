/*
 * Checks one S21.G00.40 block and fails it, as a blocking error, when the alphanumeric field at
 * index 73 is present but no child block from getBlock(4) has "602" in field 0 together with a
 * date in field 1. The engine calls run with the block. run pulls values out through
 * single-element streams, evaluates that condition, and on failure returns a RuleFailure carrying
 * MESSAGE and the field that getSubject(IMessageBlock) reads again. The context, subject and
 * ancestor descriptions are resolved once in the constructor and afterwards only returned.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RuleS21_G00_40_078_CCH_12 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    /**
     * Numeric identifier handed to the engine through getUniqueId.
     */
    public final static int ID = 285;

    /**
     * Text attached to every failure run returns, whether the reported field is the block's own or
     * one created with a null value.
     */
    public final static String MESSAGE = "Vous avez déclaré une forme d'aménagement du temps de travail dans le cadre de l'activité partielle sans renseigner au moins un bloc \"Autre suspension de l'exécution du contrat - S21.G00.65\" avec le motif \"602 - Chômage sans rupture de contrat\" et une date de début de suspension. Ceci n'est pas admis.";

    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * Descriptions are looked up by their textual ids once here, so run only reuses them; the
     * criticity is fixed at BLOCKING for every result.
     */
    public RuleS21_G00_40_078_CCH_12(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.40");
        this.subject = modelAccessor.getFieldDescription("S21.G00.40.078");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId() {
        return ID;
    }

    @Override
    public BlockDescription getContext() {
        return context;
    }

    @Override
    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * Returns the subject field (S21.G00.40.078) of the given block,
     * or null when it is absent. It is the field reported on failure.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {

        IMessageBlock ctxt = context;
        IMessageFieldAlphanum s21_G00_40_078 = null;
        // A null block yields an empty stream, so the method returns null instead of throwing.
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Index 73 is the same field run tests; a field that is missing or not alphanumeric is
        // filtered out and null comes back.
        Stream<IMessageFieldAlphanum> s21_G00_40_078Stream = ctxtStream
            .map(b -> (IMessageField<?>) b.getField(73))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        s21_G00_40_078 = s21_G00_40_078Stream.findFirst().orElse(null);

        return s21_G00_40_078;
    }
    /**
     * The block's first line locates a failure whose subject field is absent; context must not be
     * null here.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    /**
     * Called from the predicate in run for each child block; returns field 0 only when it is
     * alphanumeric, otherwise null.
     */
    private IMessageFieldAlphanum s21_G00_65_001From(IMessageBlock ctxt){
        IMessageFieldAlphanum s21_G00_65_001 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_65_001Stream = ctxtStream
            .map(b -> (IMessageField<?>) b.getField(0))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);

        s21_G00_65_001 = s21_G00_65_001Stream
            .findFirst()
            .orElse(null);
        return s21_G00_65_001;
    }

    /**
     * Same lookup for field 1, kept only when it is a date field, so a value of another type
     * counts as absent in the predicate.
     */
    private IMessageFieldDate s21_G00_65_002From(IMessageBlock ctxt){
        IMessageFieldDate s21_G00_65_002 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldDate> s21_G00_65_002Stream = ctxtStream
            .map(b -> (IMessageField<?>) b.getField(1))
            .filter(IMessageFieldDate.class::isInstance)
            .map(IMessageFieldDate.class::cast)
            .filter(Objects::nonNull);

        s21_G00_65_002 = s21_G00_65_002Stream
                .findFirst()
                .orElse(null);
        return s21_G00_65_002;
    }

    @Override
    public IRuleResult run(IMessageBlock context) {

        IRuleResult ruleResult = null;

        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        // A null context gives empty streams throughout, so the field is null and the child list
        // is empty.
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_40_078Stream = ctxtStream
            .map(b -> (IMessageField<?>) b.getField(73))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_40_078 = s21_G00_40_078Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of((IMessageBlock) ctxt);
        // Flattens the collection from getBlock(4) into child blocks and drops null entries; this
        // list is what Operators.some walks.
        Stream<IMessageBlock> s21_G00_65Stream = ctxtStream1 == null ? Stream.empty() : ctxtStream1
                .map(b -> (Collection<IMessageBlock>) b.getBlock(4))
                .flatMap(Collection::stream)
                .filter(Objects::nonNull);
        Iterable<IMessageBlock> s21_G00_65 = s21_G00_65Stream.collect(Collectors.toList());
        Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of((IMessageBlock) ctxt);
        Stream<IMessageBlock> s21_G00_65Stream2 = ctxtStream2 == null ? Stream.empty() : ctxtStream2
                .map(b -> (Collection<IMessageBlock>) b.getBlock(4))
                .flatMap(Collection::stream)
                .filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_65_001Stream = s21_G00_65Stream2
            .map(b -> (IMessageField<?>) b.getField(0))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        Iterable<IMessageFieldAlphanum> s21_G00_65_001 = s21_G00_65_001Stream.collect(Collectors.toList());
        Stream<IMessageBlock> ctxtStream3 = ctxt == null ? Stream.empty() : Stream.of((IMessageBlock) ctxt);
        Stream<IMessageBlock> s21_G00_65Stream3 = ctxtStream3 == null ? Stream.empty() : ctxtStream3
                .map(b -> (Collection<IMessageBlock>) b.getBlock(4))
                .flatMap(Collection::stream)
                .filter(Objects::nonNull);
        Stream<IMessageFieldDate> s21_G00_65_002Stream = s21_G00_65Stream3
            .map(b -> (IMessageField<?>) b.getField(1))
            .filter(IMessageFieldDate.class::isInstance)
            .map(IMessageFieldDate.class::cast)
            .filter(Objects::nonNull);
        Iterable<IMessageFieldDate> s21_G00_65_002 = s21_G00_65_002Stream.collect(Collectors.toList());


        
        Boolean result = false;
            // Worked cases: field 73 absent gives true without looking at children. Field 73
            // present with one child holding "602" and a date gives true. Field 73 present with
            // children that lack "602" or lack the date gives false.
            result = BuiltinFunctions.isPresent(s21_G00_40_078) ?
             // RULE
            Operators.some(s21_G00_65, new Predicate<IMessageBlock>(){
                public boolean test(IMessageBlock block) {
                    // All three tests apply to the same child block, so "602" in one child and a
                    // date in another does not satisfy the rule.
                    boolean result = BuiltinFunctions.isPresent(s21_G00_65_001From(block)) 
                        && Operators.eq(s21_G00_65_001From(block), "602") 
                        && BuiltinFunctions.isPresent(s21_G00_65_002From(block));
                    return result;
                }
            }) 
            : true;
            

        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // Without a subject field in the block, a field is created from the subject's
            // qualified id with a null value and a SequentialLocalizer at the block's first line,
            // so the failure still has a position; otherwise the block's own field is reported.
            if (getSubject(context) == null) {
                final IMessageField<?> subject = this.messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), // The subject field ID
                        null, // The value of the field subject to error (we set null for since field is
                                // absent)
                        new SequentialLocalizer(getSubjectBestLineNumber(context))); // The best line number to display
                                                                                     // for error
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
        return "S21.G00.40.078/CCH-12";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }


}
