/*
 * Rejects a S89.G00.89 block whose field 6 matches (1|2)[9]{12}, a 1 or 2 followed by twelve
 * nines. run reads field 6 as an alphanumeric value and passes when it is absent; otherwise it
 * fails when the pattern matches. A failure is returned as a RuleFailure, marked blocking, on that
 * field. If the field cannot be found again, it goes on a placeholder field at the block's first
 * line.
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
 * Pour ce salarié, vous avez renseigné un NIR dont les 12 derniers chiffre sont à '9'. Ceci est interdit. SI vous ne connaissez pas le NIR du salarié, veuillez renseigner un Numéro Technique Temporaire (S89.G00.89.008) et ne pas renseigner de NIR.  
 * 
 */
public class RuleS89_G00_89_007_CCH_12 implements IRuleWithId,StructureConstants{

	/** A rule metadata */
	private final RuleCriticity ruleCriticity;

	/** A rule metadata */
	private final BlockDescription context;

	/** A rule metadata */
	private final FieldDescription subject;

	/** a basic message element factory */
	private final MessageElementFactory messageElementFactory;

	
	
	/**
	 * Numeric id returned by getUniqueId; getCode gives the textual code.
	 */
	public final static int ID = 618;
	/**
	 * Text attached to the RuleFailure in both failure branches of run.
	 */
	public final static String MESSAGE = "Pour ce salari\u00e9, vous avez renseign\u00e9 un NIR dont les 12 derniers chiffre sont \u00e0 '9'. Ceci est interdit. SI vous ne connaissez pas le NIR du salari\u00e9, veuillez renseigner un Num\u00e9ro Technique Temporaire (S89.G00.89.008) et ne pas renseigner de NIR.";
	private final MessageElementDescription deepestAncestor;


	private final StandardAccessor modelAccessor;

	
	/**
	 * Looks up the context, subject and deepest-ancestor descriptions once. Here the deepest
	 * ancestor uses the same id as the context, "S89.G00.89".
	 */
	public RuleS89_G00_89_007_CCH_12(StandardAccessor modelAccessor){
		this.context = modelAccessor.getBlockDescription("S89.G00.89");
		this.subject = modelAccessor.getFieldDescription("S89.G00.89.007");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;

		this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.89");

		// Every failure of this rule is marked blocking.
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	public int getUniqueId() {
		return ID;
	}

	public BlockDescription getContext() {
		return this.context;
	}
	
	public FieldDescription getSubject(){
		return this.subject;
	}
	/**
	 * Returns field 6 when it is alphanumeric, else null; a null block gives null through the
	 * empty stream. run uses a null result to build a placeholder subject.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		// this is the field that generate a rule failure
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum S89_G00_89_007 = null;
		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
				Stream<IMessageFieldAlphanum> S89_G00_89_007Stream = ctxtStream.map(b->b.getField(6))
					.filter(IMessageFieldAlphanum.class::isInstance)
					.map(IMessageFieldAlphanum.class::cast)
					.filter(Objects::nonNull);
				S89_G00_89_007 = S89_G00_89_007Stream.findFirst().orElse(null);
		return S89_G00_89_007;
	}
	
	/**
	 * Line of the placeholder subject; context must not be null here.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context){
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		IRuleResult ruleResult;
		
		// CORRESPONDANCE LIBS/NOMS TECH
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;
		// Wrapping ctxt in a stream of zero or one element lets a null context yield no field
		// instead of throwing.
		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> S89_G00_89_007Stream = ctxtStream.map(b->b.getField(6))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		IMessageFieldAlphanum S89_G00_89_007 = S89_G00_89_007Stream.findFirst().orElse(null);
		// définition de la règle (Fonction item/Condition)
		Boolean result = false;
		// Passes when field 6 is absent. "1999999999999", a 1 followed by twelve nines, matches
		// and fails. "2999999999998" has only eleven nines after the 2, so it passes.
		result = (BuiltinFunctions.isPresent(S89_G00_89_007)) ? !(
		BuiltinFunctions.matchesString(S89_G00_89_007==null?null:S89_G00_89_007, "(1|2)[9]{12}")
		) : true;

		// The subject is read again only on failure, to decide where the failure is attached.
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(context) == null) {
			// subject is missing: build an empty field located at the context's first line
			IMessageField<?> subject = (IMessageField<?>) this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, (IMessageField<?>)subject, context, MESSAGE);
		}
		else{
			// The failure points at field 6 of the context block itself.
			ruleResult = new RuleFailure(this, this.getSubject(context), context, MESSAGE);
		}

		return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}
	@Override
	public String getCode() {
		// Textual code combining the subject field id with the check label, separate from the
		// numeric ID 618.
		return "S89.G00.89.007/CCH-12";
	}

	/**
	 * Always throws UnsupportedOperationException, so callers cannot get this rule's inputs from
	 * it.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}
	
	/**
	 * Returns the "S89.G00.89" description stored at construction.
	 */
	public MessageElementDescription getDeepestAncestor(){
		return this.deepestAncestor;
	}

}
