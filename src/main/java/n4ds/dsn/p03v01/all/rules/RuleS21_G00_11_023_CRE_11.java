/*
 * Validates the alphanumeric field at position 13 of an S21.G00.11 block against an external
 * reference list that the model accessor resolves from a csv URI; an absent field is accepted. The
 * constructor caches the descriptions and the accessor. run derives the field, tests it and
 * returns IRule.SUCCESS or a blocking RuleFailure with MESSAGE. On failure, the private getSubject
 * overload re-derives the same field, and getSubjectBestLineNumber places a placeholder field when
 * none exists.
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
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_11_023_CRE_11 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Identifier returned by getUniqueId; the sibling rules here use 64, 66 and 67.
     */
    public final static int ID = 65;
    public static final String MESSAGE = "Valeurs autorisées";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;
    
    public RuleS21_G00_11_023_CRE_11(StandardAccessor modelAccessor) {
        // The ids S21.G00.11 and S21.G00.11.023 are looked up once here and must exist in the
        // accessor's model.
        this.context =  modelAccessor.getBlockDescription("S21.G00.11");
        this.subject = modelAccessor.getFieldDescription("S21.G00.11.023");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.11");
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
          // Yields null for a null context, a missing field or a field that is not alphanumeric.
          IMessageFieldAlphanum subjectField = null;
          Stream<IMessageBlock> stream = (context == null) ? Stream.empty() : Stream.of(context);
          Stream<IMessageFieldAlphanum> subjectStream = stream
                        .map(e -> e.getField(13))
                        .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                        .filter(Objects::nonNull);
          subjectField = subjectStream
                        .findFirst().orElse(null);
          return subjectField;
    }
    
    private int getSubjectBestLineNumber(IMessageBlock context) {
    	// Supplies the block's first line as the position of the placeholder subject used in a
    	// failure.
    	return context.getFirstLine();
    }

    @SuppressWarnings("unused")
	@Override
	public IRuleResult run(IMessageBlock context) {
    	IMessageBlock root = context;
          // Streams over at most one block: empty when context is null, which leaves subjectField
          // null.
          Stream<IMessageBlock> stream = (context == null) ? Stream.empty() : Stream.of(context);
          Stream<IMessageFieldAlphanum> subjectStream = stream
                        .map(e -> e.getField(13))
                        .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                        .filter(Objects::nonNull);
          IMessageFieldAlphanum subjectField = subjectStream
                        .findFirst().orElse(null);
        IRuleResult ruleResult = null;
              Boolean result = false;
        // With no subject the rule passes. Otherwise the value must appear in the referenced list;
        // any value outside it sets result to false.
        result = BuiltinFunctions.isPresent(subjectField) ? (BuiltinFunctions.isInExternalRef(this.modelAccessor, "csv://NEODESP27-OPCO-P27V01#1", subjectField)) : true;
        if(result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // A placeholder field with a null value, located at the block's first line, stands in
            // for the subject when no field object is found, so RuleFailure always gets a field.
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
        return "S21.G00.11.023/CRE-11";
    }

    public List<FieldDescription> getUsedData(){
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor(){
        return deepestAncestor;
    }
}
