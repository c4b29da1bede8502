/*
 * Applies the same rule as the S21.G00.85.012 check, but to the alphanumeric field at index 12.
 * The index-12 field must be present exactly when the index-9 field is present and equal to "05".
 * run extracts both fields from the block and compares two booleans, returning IRule.SUCCESS on
 * agreement. On disagreement it returns a BLOCKING RuleFailure that carries the single MESSAGE
 * text and points either at the real index-12 field or at a synthesized value-less one. All
 * descriptions come from the StandardAccessor given to the constructor.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_85_013_CCH_11 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    
    /**
     * Identifier exposed by getUniqueId; the .012 variant uses 514.
     */
    public static final int ID = 515;

    /**
     * Covers both failing situations at once (code 05 without a family name, or a family name
     * without code 05), so run needs no branch to choose a text.
     */
    public static final String MESSAGE = "Soit vous n\'avez pas renseigné la rubrique « Nature juridique - S21.G00.85.010 » avec la valeur « 05 - Particulier employeur », dans ce cas vous ne pouvez pas renseigner la rubrique « Nom de famille - S21.G00.85.013 », soit vous avez renseigné la rubrique « Nature juridique - S21.G00.85.010 » avec la valeur « 05 - Particulier employeur » mais vous n’avez pas renseigné la rubrique « Nom de famille - S21.G00.85.013 ». Ceci n’est pas admis.";

    private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_85_013_CCH_11(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.85");
		this.subject = modelAccessor.getFieldDescription("S21.G00.85.013");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// Looked up with the block id S21.G00.85 and only returned by getDeepestAncestor.
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.85");
        // Constant for the object's lifetime; getCriticity always reports BLOCKING.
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

    //Localization of the targeted element
    private IMessageFieldAlphanum getSubject(IMessageBlock context_) {
			// Returns null when the block is null or when index 12 holds a non-alphanumeric field;
			// a field of another type is treated as absent.
			final IMessageBlock ctxt = context_;
		IMessageFieldAlphanum s21_G00_85_013 = null;
		Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		Stream<IMessageFieldAlphanum> s21_G00_85_013Stream = ctxtStream
    		.map(b -> b.getField(12))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		s21_G00_85_013 = s21_G00_85_013Stream.findFirst().orElse(null);
		return s21_G00_85_013;
    }

    //Localization of the targeted element
    private int getSubjectBestLineNumber(IMessageBlock context_) {
    	// Gives the line used to locate a synthesized subject; the block must not be null when
    	// this runs.
    	return context_.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context_) {
			final IMessageBlock ctxt = context_;
		final IMessageBlock root = ctxt;
		Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		// The code field at index 9 is read the same way as the subject, so a null block or a
		// wrongly typed field ends up as null.
		Stream<IMessageFieldAlphanum> s21_G00_85_010Stream = ctxtStream
    		.map(b -> b.getField(9))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_85_010 = s21_G00_85_010Stream.findFirst().orElse(null);
		// A new stream is needed because the previous one was already consumed by findFirst.
		Stream<IMessageBlock> ctxtStream1 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		Stream<IMessageFieldAlphanum> s21_G00_85_013Stream = ctxtStream1
    		.map(b -> b.getField(12))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_85_013 = s21_G00_85_013Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
		// The equality of two booleans passes only in matching cases. For example, code "05" with
		// index 12 filled gives true == true and succeeds, while code "03" with index 12 filled
		// gives false == true and fails.
		result =
			((BuiltinFunctions.isPresent(s21_G00_85_010) && Operators.eq((IMessageField) s21_G00_85_010, "05")) == BuiltinFunctions.isPresent(s21_G00_85_013));
		if (result) {
			ruleResult = IRule.SUCCESS;
		}
		else {
			// A missing subject gets a placeholder built from the subject description's full
			// qualified id with a null value, placed at the block's first line, so the failure
			// still has a field and a position.
			if (getSubject(context_) == null)
			{
				IMessageField<?> subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context_)));
				ruleResult = new RuleFailure(
					(IRule) this,
					(IMessageField) subject,
					context_,
					MESSAGE
				);
			}
			else {
				// The existing index-12 field becomes the failure's target; getSubject runs again
				// here instead of reusing the earlier lookup.
				ruleResult = new RuleFailure(
					this,
					(IMessageField) getSubject(context_),
					context_,
					MESSAGE
				);
			}
		}
		return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.85.013/CCH-11";
    }

	public List<FieldDescription> getUsedData() {
    	// Callers always get UnsupportedOperationException; no dependency list is produced.
    	throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
