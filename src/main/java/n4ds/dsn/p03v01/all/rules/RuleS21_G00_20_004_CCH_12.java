/*
 * Checks one S21.G00.20 block and raises a blocking failure when the rule below is broken. If the
 * field at index 10 is present and differs from the first field of the grandparent block joined to
 * the first field of the parent block, then the field at index 3 must be absent. The constructor
 * resolves descriptions once from the StandardAccessor. run reads each value through a one-element
 * stream over the block and evaluates the condition with BuiltinFunctions and Operators. It then
 * returns IRule.SUCCESS or a RuleFailure anchored on the index-3 field.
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

/**
 * 
 * Si S21.G00.20.012 est présent et différent de (S21.G00.06.001 + S21.G00.11.001)
 * ALORS S21.G00.20.004 doit être absent.
 * 
 */
public class RuleS21_G00_20_004_CCH_12 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;

	private final BlockDescription context;

	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	public static final int ID=98;

	/**
	 * Text attached to every RuleFailure that run builds, on either failure branch.
	 */
	public static final String MESSAGE="Vous avez déclaré un IBAN dans le bloc Versement organisme de protection sociale pour un SIRET payeur (S21.G00.20.012) différent du SIRET de l'établissement. Ceci n'est pas permis.";
	

	/**
	 * Returned by getDeepestAncestor and resolved from "S21.G00.06", the level that run reaches
	 * through two getParent calls.
	 */
	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	/**
	 * All descriptions and the factory are resolved here once, so run needs the model again only
	 * to create a missing subject field.
	 */
	public RuleS21_G00_20_004_CCH_12(StandardAccessor modelAccessor) {
		context=modelAccessor.getBlockDescription("S21.G00.20");
		subject=modelAccessor.getFieldDescription("S21.G00.20.004");
		messageElementFactory=new MessageElementFactory(modelAccessor);
		this.modelAccessor=modelAccessor;
		deepestAncestor=modelAccessor.getFieldDescription("S21.G00.06");
		ruleCriticity=RuleCriticity.BLOCKING;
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
	 * Re-reads the field at index 3 and returns null when the block is null or the field is
	 * missing or not alphanumeric. run calls this twice on failure instead of reusing its own
	 * local value.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum s21_G00_20_004 = null;
		Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		Stream<IMessageFieldAlphanum> s21_G00_20_004Stream = ctxtStream.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_20_004 = s21_G00_20_004Stream.findFirst().orElse(null);
		return s21_G00_20_004;
	}

	/**
	 * Gives the line at which a created subject field is placed. It calls getFirstLine on the
	 * block, so the context must not be null.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine(); 	}

	/**
	 * Reads four values, evaluates the condition and maps true to IRule.SUCCESS and false to a
	 * RuleFailure carrying MESSAGE.
	 */
	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageBlock rootContext = ctxt;
		// Each read gets a fresh stream because findFirst consumes a stream, which cannot be
		// traversed twice. A null block yields an empty stream, so every value comes out null
		// instead of throwing.
		Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		Stream<IMessageFieldAlphanum> s21_G00_20_012Stream = ctxtStream.map(b -> b.getField(10)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_20_012 = s21_G00_20_012Stream.findFirst().orElse(null);
		Stream<IMessageBlock> parentStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		// Climbs block, then parent, then grandparent. A missing parent at either level empties
		// the stream and leaves the grandparent's index-0 value null.
		Stream<IMessageBlock> s21_G00_11Stream = parentStream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> s21_G00_06Stream = s21_G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s21_G00_06_001Stream = s21_G00_06Stream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_06_001 = s21_G00_06_001Stream.findFirst().orElse(null);
		Stream<IMessageBlock> parentStream2 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		// This second climb stops one level up and reads the parent's field at index 0.
		Stream<IMessageBlock> s21_G00_11Stream2 = parentStream2.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s21_G00_11_001Stream = s21_G00_11Stream2.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_11_001 = s21_G00_11_001Stream.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStream2 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		Stream<IMessageFieldAlphanum> s21_G00_20_004Stream = ctxtStream2.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_20_004 = s21_G00_20_004Stream.findFirst().orElse(null);
		
		IRuleResult ruleResult = null;
		
		Boolean result = false;
		// Example: the grandparent field "123456789" and parent field "00012" concatenate to
		// "12345678900012". If the index-10 field holds "98765432100011", the two differ, so
		// result becomes isAbsent of the index-3 field and a filled index-3 field fails. If the
		// index-10 field is absent or equal, result is true without checking index 3.
		result = (((BuiltinFunctions.isPresent(s21_G00_20_012)) && (Operators.neq( s21_G00_20_012, BuiltinFunctions.concat(s21_G00_06_001 == null ? null: s21_G00_06_001, s21_G00_11_001 == null ? null: s21_G00_11_001))))? (BuiltinFunctions.isAbsent( s21_G00_20_004)): true);
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(context)==null) {
			// On failure with no index-3 field found, a field with a null value is created under
			// the subject's fully qualified id. It is placed at the block's first line by a
			// SequentialLocalizer, so the failure still has a location.
			IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),null,new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context,MESSAGE);
		} else {
			// Otherwise the failure points at the real index-3 field, read again from the block.
			ruleResult = new RuleFailure(this, getSubject(context), context,MESSAGE);
		}
		return ruleResult;
		
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}
	
	@Override 
	public String getCode() {
		return "S21.G00.20.004/CCH-12";
	}

	/**
	 * Always throws UnsupportedOperationException, so callers cannot use it to list the fields
	 * this rule reads.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}
	
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
