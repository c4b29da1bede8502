/*
 * Checks a block described as S21.G00.40 against other values in the message. The block's field at
 * index 17 may differ from the concatenation of field 0 of its third ancestor and field 0 of its
 * second ancestor. When it does, it must equal field 0 of at least one child block taken through
 * getBlock(4) on its fourth ancestor. run walks these parent chains with zero-or-one element
 * streams, so a null context or a missing parent gives a null or empty value instead of an
 * exception. The result is either IRule.SUCCESS or a blocking RuleFailure carrying MESSAGE,
 * attached to the field at index 17 or to a placeholder for it.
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

/**
 * Identified both by ID and by the code from getCode. Its context block and subject field are
 * resolved once in the constructor, and all fields are final, so no state is kept between runs.
 */
public class RuleS21_G00_40_019_CCH_11 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;



    /**
     * Description of the block kind that run receives, returned by getContext.
     */
    private final BlockDescription context;



    /**
     * Description of the checked field. Its fully qualified id also names the placeholder built
     * when the field is missing from the message.
     */
    private final FieldDescription subject;





    /**
     * Builds the null-valued placeholder field used when a failure must point at an absent
     * subject.
     */
    private final MessageElementFactory messageElementFactory;


    public static final int ID = 222;

    public static final String MESSAGE="Vous avez déclaré un identifiant de lieu de travail autre que l'établissement employeur. Votre déclaration ne comporte aucun bloc 85 - Lieu de travail ou établissement utilisateur portant cet identifiant dans la rubrique S21.G00.85.001. Ceci n'est pas admis.";


    /**
     * Description of the outermost element run reads, four parent steps above the context.
     */
    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    public RuleS21_G00_40_019_CCH_11(StandardAccessor modelAccessor){

        this.context = modelAccessor.getBlockDescription("S21.G00.40");

        this.subject = modelAccessor.getFieldDescription("S21.G00.40.019");



        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() {
        return ID;
    }

    @Override
    public BlockDescription getContext() {
        return this.context;
    }

    @Override
    public FieldDescription getSubject() {
        return subject;
    }



    /**
     * Re-reads the field at index 17 with the same stream chain as run. It yields null when the
     * context is null, the field is missing or the field is not alphanumeric, and run uses that
     * null to choose between the real field and a placeholder.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context){

        IMessageBlock block = context;
        IMessageFieldAlphanum subjectField =  null;
        {
            Stream<IMessageBlock> blockStream = (block == null ? Stream.empty() : Stream.of(block));
            Stream<IMessageFieldAlphanum> subjectFieldStream = 
                blockStream.map(b -> b.getField(17))
                    .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
            subjectField = subjectFieldStream.findFirst().orElse(null);
        }
        return subjectField;
    }

    /**
     * Location for a placeholder subject: the context block's first line, since an absent field
     * has no line of its own. The context must be non-null here.
     */
    private int getSubjectBestLineNumber(IMessageBlock context){

        return context.getFirstLine();

    }

    @Override
    public IRuleResult run(IMessageBlock context) {

        IMessageFieldAlphanum subjectField;
        IMessageFieldAlphanum s21G00_06_001;
        IMessageFieldAlphanum s21G00_11_001;
        Iterable<IMessageFieldAlphanum> s21G00_85_001;
        /* Root block */
        {
            IMessageBlock block = context;
            IMessageBlock rootBlock = block;
            
            {
                // Wrapping the block in a zero-or-one element stream makes every later step skip
                // quietly when the context is null.
                Stream<IMessageBlock> blockStream = (block == null ? Stream.empty() : Stream.of(block));
                Stream<IMessageFieldAlphanum> subjectFieldStream = 
                    blockStream.map(b -> b.getField(17))
                        .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
                subjectField = subjectFieldStream.findFirst().orElse(null);
            }
            {
                Stream<IMessageBlock> blockStream = (block == null ? Stream.empty() : Stream.of(block));
                // Three getParent steps reach the block whose field 0 is the first part of the
                // compared value. Any null parent empties the stream and leaves s21G00_06_001
                // null.
                Stream<IMessageBlock> s21G00_30Stream = 
                blockStream.map(b -> b.getParent()).filter(Objects::nonNull);
                Stream<IMessageBlock> s21G00_11Stream = s21G00_30Stream.map(b -> b.getParent()).filter(Objects::nonNull);
                Stream<IMessageBlock> s21G00_06Stream = s21G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull);
                Stream<IMessageFieldAlphanum> s21G00_06_001Stream = 
                        s21G00_06Stream.map(b -> b.getField(0))
                            .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
                s21G00_06_001 = s21G00_06_001Stream.findFirst().orElse(null);
            }
            {
                Stream<IMessageBlock> blockStream = (block == null ? Stream.empty() : Stream.of(block));
                // Two getParent steps reach the block whose field 0 is the second part of the
                // compared value.
                Stream<IMessageBlock> s21G00_30Stream = 
                blockStream.map(b -> b.getParent()).filter(Objects::nonNull);
                Stream<IMessageBlock> s21G00_11Stream = s21G00_30Stream.map(b -> b.getParent()).filter(Objects::nonNull);
                Stream<IMessageFieldAlphanum> s21G00_11_001Stream = 
                        s21G00_11Stream.map(b -> b.getField(0))
                            .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
                s21G00_11_001 = s21G00_11_001Stream.findFirst().orElse(null);
            }
            {
                Stream<IMessageBlock> blockStream = (block == null ? Stream.empty() : Stream.of(block));
                Stream<IMessageBlock> s21G00_30Stream = 
                blockStream.map(b -> b.getParent()).filter(Objects::nonNull);
                Stream<IMessageBlock> s21G00_11Stream = s21G00_30Stream.map(b -> b.getParent()).filter(Objects::nonNull);
                Stream<IMessageBlock> s21G00_06Stream = s21G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull);
                // The fourth parent step reaches the ancestor whose children are searched for a
                // matching identifier.
                Stream<IMessageBlock> s20G00_05Stream = s21G00_06Stream.map(b -> b.getParent()).filter(Objects::nonNull);
                // Every child block returned by getBlock(4) is flattened into one stream, so all
                // occurrences become candidates, and null entries are dropped.
                Stream<IMessageBlock> s21G00_85Stream = (s20G00_05Stream == null ? Stream.empty() : s20G00_05Stream.map(b -> b.getBlock(4)).flatMap(Collection::stream).filter(Objects::nonNull));
                Stream<IMessageFieldAlphanum> s21G00_85_001Stream = 
                        s21G00_85Stream.map(b -> b.getField(0))
                            .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
                // Collected into a list, which may be empty, so Operators.some can scan every
                // candidate against the subject.
                s21G00_85_001 = s21G00_85_001Stream.collect(Collectors.toList());
            }
            IRuleResult ruleResult  = null;
            // Example: if the ancestor fields hold 123456789 and 00012, their concatenation is
            // 12345678900012. A subject equal to that, or an absent subject, passes without
            // looking at the candidates. A subject of 98765432100019 passes only if some collected
            // candidate equals it.
            Boolean result  = false;
            // A work place identifier other than the employer's must match a block 85 identifier
            result = (BuiltinFunctions.isPresent(subjectField) && 
                Operators.neq((IMessageField) subjectField, BuiltinFunctions.concat(s21G00_06_001, s21G00_11_001)) ? 
                Operators.some(s21G00_85_001, new Predicate<IMessageFieldAlphanum>() {@Override public boolean test(IMessageFieldAlphanum candidate){ boolean matches  = Operators.eq((IMessageField) candidate, (IMessageField) subjectField); return matches;}}) : 
                true);
            // Success returns the shared IRule.SUCCESS value rather than a new result object.
            if (result) {             
                ruleResult = IRule.SUCCESS;
            }
            else if ((getSubject(context) == null)) {            
                // When no field at index 17 exists, a field with a null value is created under the
                // subject's qualified id. It is located at the context's first line, so the
                // failure still points at a line.
                final IMessageField<?> subject  = (IMessageField) this.messageElementFactory.createMessageField(
                    this.getSubject().getFullQualifiedId(),               
                    null, new SequentialLocalizer(getSubjectBestLineNumber(context))
                );
                ruleResult = new RuleFailure(
                    this,
                    subject,
                    context,
                    MESSAGE
                );
            }
            else {            
                // Otherwise the failure is attached to the real field so that its own position is
                // reported.
                ruleResult = new RuleFailure(
                    this,
                    getSubject(context),
                    context,
                    MESSAGE
                );
            }
            return ruleResult;
        }
    }

    @Override
    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.40.019/CCH-11";
    }

    public List<FieldDescription> getUsedData() {
        // Throws on every call, so callers cannot obtain a used-data list from this rule.
        throw new UnsupportedOperationException("shouldn't be used");
    }
    /**
     * Returns the deepest message element of the rule's context. This can be used to identify the context.
     */
    @Override
    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }
}
