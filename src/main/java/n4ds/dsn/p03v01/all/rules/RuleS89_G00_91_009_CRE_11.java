/*
 * Checks that the alphanumeric field at position 8 of block S89.G00.91, when present, is accepted
 * by an external reference lookup made through BuiltinFunctions.isInExternalRef with the model
 * accessor. An absent field passes without any lookup. Failures carry MESSAGE and are blocking.
 * They point at the field itself, or at a placeholder placed on the block's first line when
 * getSubject finds no field. run keeps nothing between calls.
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
 * Contrôle de la rubrique [S89.G00.91.009] : lorsqu'elle est présente,
 * sa valeur doit figurer dans la table externe (CSV).
 */
public class RuleS89_G00_91_009_CRE_11 implements IRuleWithId, StructureConstants {
	// Attributes
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Identifier returned by getUniqueId.
     */
    public static final int ID = 634;
    /**
     * Text attached to every failure of this rule.
     */
    public static final String MESSAGE = "valeurs autorisées";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;
	// Constructor
	public RuleS89_G00_91_009_CRE_11(StandardAccessor modelAccessor) 
	{
		
	 	context = modelAccessor.getBlockDescription("S89.G00.91");
	 	subject = modelAccessor.getFieldDescription("S89.G00.91.009");
	 	this.messageElementFactory = new MessageElementFactory(modelAccessor);
	 	this.modelAccessor = modelAccessor;
	 	// Fixed in the constructor from a lookup of the block code through getFieldDescription.
	 	// getDeepestAncestor returns it.
	 	this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.91");
        this.ruleCriticity = RuleCriticity.BLOCKING;
	}

    public int getUniqueId() {
        return ID;
    }
    
    public BlockDescription getContext() {
        return context;
    }

    public FieldDescription getSubject() {
        return subject;
    }
    
    /**
     * Returns position 8 if it is an alphanumeric field, otherwise null, and null as well for a
     * null block. run uses it to choose the failure target.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
    		
		IMessageBlock match1 = context;
		IMessageFieldAlphanum returned = null;
		
		/* no context: empty stream */
		Stream<IMessageBlock> match1Stream = 
			match1 == null 
			?  Stream.empty()
			: Stream.of(match1);
		
		/* keep only an alphanumeric field */
		Stream<IMessageFieldAlphanum> s89_G00_91_009Stream = 
				match1Stream.map(x -> x.getField(8))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		
		if((returned = s89_G00_91_009Stream.findFirst().orElse(null)) == null)
		{ 
			return returned;
			} 
		else 
		{
			return returned;
		}
    }
    
    /**
     * Gives the first line of the block, used to locate the placeholder field. A null block would
     * throw here.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
    	return context.getFirstLine();
    }

    @Override
    public IRuleResult run (IMessageBlock context) {
		IMessageBlock match1 = context;
		/* no context: empty stream */
		Stream<IMessageBlock> messageSubContextMatch1Stream = 
			match1 == null 
			?  Stream.empty()
			: Stream.of(match1);
		/* keep only an alphanumeric field */
		Stream<IMessageFieldAlphanum> s89_G00_91_009_Stream = 
			messageSubContextMatch1Stream.map(x -> x.getField(8)).
			filter(IMessageFieldAlphanum.class::isInstance).
			map(IMessageFieldAlphanum.class::cast).
			filter(Objects::nonNull);
		// A missing or non-alphanumeric field, or a null block, leaves this null.
		IMessageFieldAlphanum s89_G00_91_009 = s89_G00_91_009_Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
		// isInExternalRef is only called when isPresent accepts the field. The inner conditional
		// passes the variable unchanged in both cases, and the table reference string is used as
		// given.
		result = 
		(
			BuiltinFunctions.isPresent(s89_G00_91_009)
			?
				BuiltinFunctions.
					isInExternalRef(
						modelAccessor, 
						"csv://NEODESP27-HEX-P27V01#1",
						s89_G00_91_009 == null ? null : s89_G00_91_009)
			:
				true /* absent field: nothing to check */
		)
		;
		// An accepted or absent value returns the shared success result.
		if (result) 
		{
			ruleResult = IRule.SUCCESS;
		} else if (this.getSubject(context)==null) {
			// With no readable field at position 8, a placeholder with a null value is created
			// from the subject's fully qualified id at the block's first line. This gives the
			// failure a field and a line.
			IMessageField<?> subject = (IMessageField<?>)
				messageElementFactory	.createMessageField
					(
						this.getSubject().getFullQualifiedId(), 
						null, 
						new SequentialLocalizer(this.getSubjectBestLineNumber(context))
					);

			ruleResult = new RuleFailure
					(
							this, 
							subject, 
							context, 
							MESSAGE
					);
		} else {
			// Otherwise the failure is reported on the actual field, read again through
			// getSubject.
			ruleResult = new 
					RuleFailure
					(
							this, 
							this.getSubject(context), 
							context, 
							MESSAGE
					);
		}
		return ruleResult;
	}
    public RuleCriticity getCriticity() { return this.ruleCriticity; }
    @Override
    public String getCode() { return "S89.G00.91.009/CRE-11"; }
    public List<FieldDescription> getUsedData() {
        // Throws on every call, so callers cannot ask this rule for its used fields.
        throw new UnsupportedOperationException("shouldn't be used");
    }
    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }
}
