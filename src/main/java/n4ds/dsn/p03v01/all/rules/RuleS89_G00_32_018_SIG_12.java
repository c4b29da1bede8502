/*
 * Checks, as a non-blocking rule, that the birth date S89.G00.32.018 is present exactly when a
 * condition over the same S89.G00.32 block and its S89.G00.43 children holds. run reads fields
 * 002, 003 and 013 by zero-based index and collects the child blocks returned by getBlock(2). It
 * then tests each child's first field through s89_G00_43_001From inside an Operators.some
 * predicate. When presence and condition agree, the result is IRule.SUCCESS. Otherwise a
 * RuleFailure with MESSAGE points at the birth date field, or at a value-less field created at the
 * block's first line.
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

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RuleS89_G00_32_018_SIG_12 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;


    private final BlockDescription context;

    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    /**
     * Numeric identity returned by getUniqueId; the textual code comes from getCode.
     */
    public static final int ID = 574;

    public static final String MESSAGE = "Vous n'avez pas déclaré la date de naissance pour un bénéficiaire de droits d’auteur ou de droits d’inventeur alors que ce dernier est une personne physique domiciliée dans un autre État membre de l’Union Européenne hors de France ou, inversement, vous avez déclaré une date de naissance alors qu’elle n’est attendue que dans la situation précédente. Ceci n'est pas admis.";

    private final MessageElementDescription deepestAncestor;

    @SuppressWarnings("unused")
    private final StandardAccessor modelAccessor;

    public RuleS89_G00_32_018_SIG_12(StandardAccessor modelAccessor) {

        this.context = modelAccessor.getBlockDescription("S89.G00.32");
        this.subject = modelAccessor.getFieldDescription("S89.G00.32.018");

        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.32");

        // Failures of this rule are reported with non-blocking criticity.
        this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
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
     * Returns the birth date field instance, or null when the block is null or the field is
     * missing or not alphanumeric; the no-argument getSubject returns only the descriptor.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;

        IMessageFieldAlphanum s89_G00_32_018 = null;


        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty(): Stream.of(ctxt);

        Stream<IMessageFieldAlphanum> s89_G00_32_018Stream = ctxtStream.map(b -> b.getField(17)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

        s89_G00_32_018  = s89_G00_32_018Stream.findFirst().orElse(null);


        return s89_G00_32_018;
    }
    private int getSubjectBestLineNumber(IMessageBlock context) {
        // Line number of the context block's first line
        return context.getFirstLine();
    }

    /**
     * Reads field 001 (zero-based index 0) of one S89.G00.43 child block, or null if the block is
     * null or the field is missing or not alphanumeric. The predicate in run calls it twice per
     * child.
     */
    private IMessageFieldAlphanum s89_G00_43_001From(IMessageBlock ctxt) {
        IMessageFieldAlphanum s89_G00_43_001 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty(): Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s89_G00_43_001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s89_G00_43_001 = s89_G00_43_001Stream.findFirst().orElse(null);
        return s89_G00_43_001;
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        final IMessageBlock ctxt = context;

        // DECLARATIONS START
        IMessageBlock root = ctxt;

        // Each lookup opens its own stream from ctxt because a Java stream can be consumed only
        // once; reusing one would throw IllegalStateException.
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty(): Stream.of(ctxt);

        Stream<IMessageFieldAlphanum> s89_G00_32_018Stream = ctxtStream.map(b -> b.getField(17)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

        IMessageFieldAlphanum s89_G00_32_018  = s89_G00_32_018Stream.findFirst().orElse(null);

        Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty(): Stream.of(ctxt);

        // Index 1 is field 002, index 2 is field 003 and index 12 is field 013, following the
        // zero-based position rule.
        Stream<IMessageFieldAlphanum> s89_G00_32_002Stream = ctxtStream1.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

        IMessageFieldAlphanum s89_G00_32_002  = s89_G00_32_002Stream.findFirst().orElse(null);

        Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty(): Stream.of(ctxt);

        Stream<IMessageFieldAlphanum> s89_G00_32_003Stream = ctxtStream2.map(b -> b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

        IMessageFieldAlphanum s89_G00_32_003  = s89_G00_32_003Stream.findFirst().orElse(null);

        Stream<IMessageBlock> ctxtStream3 = ctxt == null ? Stream.empty(): Stream.of(ctxt);

        Stream<IMessageFieldAlphanum> s89_G00_32_013Stream = ctxtStream3.map(b -> b.getField(12)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

        IMessageFieldAlphanum s89_G00_32_013  = s89_G00_32_013Stream.findFirst().orElse(null);

        Stream<IMessageBlock> ctxtStream4 = ctxt == null ? Stream.empty(): Stream.of(ctxt);

        // For the context, getBlock(2) returns a collection of child blocks. flatMap merges it
        // into one stream and nulls are dropped, so a null ctxt gives an empty list.
        Stream<IMessageBlock> s89_G00_43Stream = ctxtStream4 == null ? Stream.empty(): ctxtStream4.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);

        Iterable<IMessageBlock> s89_G00_43  = s89_G00_43Stream.collect(Collectors.toList());

        Stream<IMessageBlock> ctxtStream5 = ctxt == null ? Stream.empty(): Stream.of(ctxt);

        Stream<IMessageBlock> s89_G00_43ChildStream = ctxtStream5 == null ? Stream.empty(): ctxtStream5.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);

        Stream<IMessageFieldAlphanum> s89_G00_43_001Stream = s89_G00_43ChildStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

        Iterable<IMessageFieldAlphanum>  s89_G00_43_001  = s89_G00_43_001Stream.collect(Collectors.toList());

        IRuleResult ruleResult = null;

        Boolean result = false;
        // Passes when the presence of the birth date equals this condition: 002, 003 and 013 are
        // all present, 013 is one of the listed codes, and some S89.G00.43 child has field 001
        // equal to "06" or "07". For example, with 013 set to "DE", 002 and 003 present and a
        // child holding "07", the condition is true, so the date must be present. With 013 set to
        // "FR", which is not listed, the date must be absent. Java's && stops at the first false
        // operand, so Operators.some runs only when the earlier checks all hold.
        result = BuiltinFunctions.isPresent(s89_G00_32_018) == (BuiltinFunctions.isPresent(s89_G00_32_002) && BuiltinFunctions.isPresent(s89_G00_32_003) && BuiltinFunctions.isPresent(s89_G00_32_013) && Operators.in(s89_G00_32_013, Arrays.asList(new String[]{"AT", "BE", "BG", "CY", "CZ", "DE", "DK", "EE", "ES", "FI", "GR", "HR", "HU", "IE", "IT", "LT", "LU", "LV", "MT", "NL", "PL", "PT", "RO", "SE", "SI", "SK"})) && Operators.some(s89_G00_43 , new Predicate<IMessageBlock>() {
            @Override
            public boolean test(IMessageBlock block) {
                // A child whose field 001 is missing or not alphanumeric fails isPresent, so it
                // cannot satisfy the predicate.
                boolean result = BuiltinFunctions.isPresent(s89_G00_43_001From(block)) && Operators.in(s89_G00_43_001From(block), Arrays.asList(new String[]{"06", "07"}));
                return result;
            }
        }));
        if(result) {
            ruleResult = IRule.SUCCESS;
        } else {

            // The failure needs a field to point at. If the block has no birth date, a null-valued
            // field of the subject's descriptor is built at the context's first line, which
            // requires a non-null context.
            if(getSubject(context) == null) {
                IMessageField<?> subject  = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)))    ;
                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else
                ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);

        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S89.G00.32.018/SIG-12";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        // The engine must not use this on this rule; any call throws.
        throw new UnsupportedOperationException("shouldn't be used");
    }


    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
