/*
 * Ensures a forbidden field does not occur in one block and reports a blocking failure when it
 * does. run fetches the field with getField(36), keeps it only when it is alphanumeric, and
 * returns IRule.SUCCESS if BuiltinFunctions.isAbsent reports it absent. In every other case it
 * returns a RuleFailure with MESSAGE. The failure is bound to the field found or, if none can be
 * read, to a field created from the subject description at the block's first line.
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

/**
 * Rubrique S21.G00.30.310 interdite
 * Identifiant unique: 165
 */
public class RuleS21_G00_30_310_CCH_11 implements IRuleWithId, StructureConstants {

    /**
     * Given BLOCKING by the constructor and returned only by getCriticity.
     */
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    public static final int ID = 165;

    public static final String MESSAGE="Rubrique interdite";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * With all fields final, the identifier lookups and the factory happen once here and serve
     * every later run call.
     */
    public RuleS21_G00_30_310_CCH_11(StandardAccessor modelAccessor){
        this.context = modelAccessor.getBlockDescription("S21.G00.30");
        this.subject = modelAccessor.getFieldDescription("S21.G00.30.310");
        this.messageElementFactory =  new MessageElementFactory(modelAccessor);
        this.modelAccessor=modelAccessor;
        this.deepestAncestor=modelAccessor.getFieldDescription("S21.G00.30");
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

    /**
     * Returns the getField(36) result when it is alphanumeric, else null for a null block, an
     * absent field or a field of another type.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context)  {
        IMessageBlock block = context;
        IMessageFieldAlphanum subjectField=null;

        // A null block maps to an empty stream, so findFirst finds nothing and the method returns
        // null without throwing.
        final Stream<IMessageBlock> blockStream = block != null ? Stream.of(block) : Stream.empty();
        final Stream<IMessageFieldAlphanum> subjectFieldStream = blockStream.map(b->  b.getField(36) ).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        subjectField = subjectFieldStream.findFirst().orElse(null);



        return subjectField;
    }

    /**
     * Assumes a non-null block, because getFirstLine is called on it with no check.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context)  {
		IMessageBlock block = context;
		IMessageBlock root = block;

        //Les éléments à valider
        final Stream<IMessageBlock> blockStream = block != null ? Stream.of(block) : Stream.empty();
        // The isInstance filter removes non-alphanumeric fields, which makes them
        // indistinguishable from a missing field here.
        final Stream<IMessageFieldAlphanum> subjectFieldStream = blockStream.map(b->  b.getField(36) ).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        final IMessageFieldAlphanum subjectField = subjectFieldStream.findFirst().orElse(null);

		IRuleResult ruleResult=null;
        //Validation proprement dite
        Boolean result = false;

		result = BuiltinFunctions.isAbsent(subjectField );

        //Retour
        if(result){
            ruleResult = (IRule.SUCCESS);
        }
        else{
            // Repeating the earlier lookup, this is null exactly when the block has no
            // alphanumeric field to report.
            if(getSubject(context)==null){
                // Since there is no field to point at, one is built from the subject's fully
                // qualified id with a null value and set at the block's first line, giving the
                // failure a position.
                IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null,
                                                    new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            }
            else{
                ruleResult=new  RuleFailure(this, getSubject(context), context, MESSAGE);
            }
        }
        return ruleResult;
    }

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
        return "S21.G00.30.310/CCH-11";
    }

	/**
	 * Throws on every call, so no used-data list can be taken from this rule.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	/**
	 * Holds the description resolved in the constructor from the same identifier as the context
	 * block.
	 */
	public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
