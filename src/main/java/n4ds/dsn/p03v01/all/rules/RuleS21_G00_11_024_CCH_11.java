/*
 * Blocks an S21.G00.11 block whose alphanumeric field at position 14 is present while the
 * grandparent block's field at position 1 is neither "02" nor "05". run reads the subject from the
 * block itself, then walks getParent twice from the same block and reads the first field of the
 * block it reaches. If either parent is missing, or that field is missing or not alphanumeric,
 * ancestorField is null. When the subject is absent the rule passes without looking at the
 * ancestor. Failures carry MESSAGE and point at the subject field, or at a placeholder built from
 * the subject description when none is found.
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
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_11_024_CCH_11  implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Identifier returned by getUniqueId; the sibling rules here use 64, 65 and 67.
     */
    public final static int ID = 66;
    public static final String MESSAGE = "Vous avez déclaré une demande de sortie de la DSN dans une DSN mensuelle dont le type est différent de « 02 - déclaration normale sans individu » ou « 05 - annule et remplace sans individu ». Ceci n'est pas admis.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;
    
    public RuleS21_G00_11_024_CCH_11(StandardAccessor modelAccessor) {
        this.context =  modelAccessor.getBlockDescription("S21.G00.11");
        // The subject is S21.G00.11.024, read from position 14 of the block in run and in
        // getSubject.
        this.subject = modelAccessor.getFieldDescription("S21.G00.11.024");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // The deepest ancestor here is S20.G00.05, the block whose field the condition reads, not
        // the rule's own block.
        this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }
    
    public int getUniqueId(){
    	return ID;
    }
    

    public BlockDescription getContext() {
        return context;
    }

    public FieldDescription getSubject() {
        return subject;
    }

    // usable ONLY for generating a RuleFailure
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
          // Returns null for a null context or when position 14 is empty or not alphanumeric.
          IMessageFieldAlphanum subjectField = null;
          Stream<IMessageBlock> stream = (context == null) ? Stream.empty() : Stream.of(context);
          Stream<IMessageFieldAlphanum> subjectStream = stream
                        .map(e -> e.getField(14))
                        .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                        .filter(Objects::nonNull);
          subjectField = subjectStream
                        .findFirst().orElse(null);
          return subjectField;
    }
    
    private int getSubjectBestLineNumber(IMessageBlock context) {
    	// Line used to place the placeholder subject when a failure has no field object to point
    	// at.
    	return context.getFirstLine();
    }

    @SuppressWarnings("unused")
	@Override
	public IRuleResult run(IMessageBlock context) {
    	IMessageBlock root = context;
          // A null context yields an empty stream and a null subjectField.
          Stream<IMessageBlock> stream = (context == null) ? Stream.empty() : Stream.of(context);
          Stream<IMessageFieldAlphanum> subjectStream = stream
                        .map(e -> e.getField(14))
                        .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                        .filter(Objects::nonNull);
          IMessageFieldAlphanum subjectField = subjectStream
                        .findFirst().orElse(null);
          // A stream can be consumed only once, and findFirst has already consumed the first one,
          // so a fresh stream is built from context for the ancestor walk.
          stream = (context == null) ? Stream.empty() : Stream.of(context);
          // climb two levels: S21.G00.06 then S20.G00.05
          Stream<IMessageBlock> cache0 = stream
                        .map(IMessageBlock::getParent)
                        .filter(Objects::nonNull);
          cache0 = cache0
                        .map(IMessageBlock::getParent)
                        .filter(Objects::nonNull);
          // Reads position 1 of the grandparent; a null parent at either step is filtered out,
          // leaving ancestorField null.
          Stream<IMessageFieldAlphanum> ancestorStream = cache0
                        .map(e -> e.getField(1))
                        .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                        .filter(Objects::nonNull);
          IMessageFieldAlphanum ancestorField = ancestorStream
                        .findFirst().orElse(null);
        IRuleResult ruleResult = null;
              Boolean result = false;
        // For example, a present subject with ancestor value "01" gives false and a failure, while
        // "05" gives true. With no subject the result is true whatever the ancestor holds.
        result = BuiltinFunctions.isPresent(subjectField) ? (Operators.in(ancestorField, Arrays.asList("02", "05"))) : true;
        if(result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // If no field object can be found, a null-valued field is built from the subject's
            // fully qualified id at the block's first line, so the failure still names the
            // subject.
            if(getSubject(context) == null){
                final IMessageField<?> subject = messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            }else{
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
        return "S21.G00.11.024/CCH-11";
    }

    public List<FieldDescription> getUsedData(){
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor(){
        return deepestAncestor;
    }
}
