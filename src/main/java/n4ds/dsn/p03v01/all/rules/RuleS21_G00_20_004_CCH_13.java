/*
 * Checks one S21.G00.20 block. When the field at index 3 is present and does not start with "FR",
 * the field at index 0 must pass at least one of several lookups, or the rule reports a blocking
 * failure. The lookups are four external references, equality with "DGFIP", or two suffixed
 * searches through ExternalFunctions.isInExternalRefConcat. The constructor resolves descriptions
 * once. run reads both fields from the block, evaluates the nested condition, and returns
 * IRule.SUCCESS or a RuleFailure anchored on the index-3 field.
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

import n4ds.dsn.p03v01.common.ExternalFunctions;

/**
 * 
 * Si S21.G00.20.004 est présent et ne commence pas par "FR", ALORS S21.G00.20.001 doit figurer dans l'un des
 * référentiels prévoyance, assurance, mutuelle ou Urssaf, valoir "DGFIP", ou, suffixé par "AAR" ou "AUD",
 * figurer dans le référentiel IVO.
 * 
 */
public class RuleS21_G00_20_004_CCH_13 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;

	private final BlockDescription context;

	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	public static final int ID=99;

	/**
	 * Text attached to every RuleFailure built by run.
	 */
	public static final String MESSAGE="Vous avez déclaré un compte qui n'est pas domicilié en France. Ceci est autorisé uniquement dans le cas de versement aux Organismes de Prévoyance, à la DGFIP, aux Urssaf, aux institutions de retraite complémentaire Agirc-Arrco ou à la Caisse des Congés spectacles.";
	

	/**
	 * Returned by getDeepestAncestor and resolved from "S21.G00.20", the same id as context,
	 * because this rule reads only the block itself.
	 */
	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	/**
	 * modelAccessor is kept because run passes it to each BuiltinFunctions.isInExternalRef lookup.
	 */
	public RuleS21_G00_20_004_CCH_13(StandardAccessor modelAccessor) {
		context=modelAccessor.getBlockDescription("S21.G00.20");
		subject=modelAccessor.getFieldDescription("S21.G00.20.004");
		messageElementFactory=new MessageElementFactory(modelAccessor);
		this.modelAccessor=modelAccessor;
		deepestAncestor=modelAccessor.getFieldDescription("S21.G00.20");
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
	 * Re-reads the field at index 3, giving null for a null block or a missing or non-alphanumeric
	 * field. The failure branches in run rely on it.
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
	 * Places a created subject field at the block's first line; the block must not be null.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine(); 	}

	/**
	 * Evaluates the condition on the block's index-3 and index-0 fields and turns false into a
	 * RuleFailure with MESSAGE.
	 */
	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageBlock rootContext = ctxt;
		// Separate streams are needed because findFirst consumes each one. A null block makes both
		// values null.
		Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		Stream<IMessageFieldAlphanum> s21_G00_20_004Stream = ctxtStream.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_20_004 = s21_G00_20_004Stream.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStream2 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		Stream<IMessageFieldAlphanum> s21_G00_20_001Stream = ctxtStream2.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_20_001 = s21_G00_20_001Stream.findFirst().orElse(null);
		
		IRuleResult ruleResult = null;
		
		Boolean result = false;
		// The check is vacuously true when index 3 is absent or starts with "FR". Otherwise the
		// alternatives are tried left to right, and || stops at the first match. Example: if index
		// 3 holds "DE12..." and index 0 holds "DGFIP", the equality test succeeds. For "XYZ", the
		// four references and the equality fail, so "XYZAAR" and then "XYZAUD" are searched via
		// isInExternalRefConcat.
		result = (BuiltinFunctions.isPresent( s21_G00_20_004)? (!(BuiltinFunctions.startsWith( s21_G00_20_004 == null ? null: s21_G00_20_004, "FR"))? ((BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP27-PREV-P27V01#1", s21_G00_20_001 == null ? null: s21_G00_20_001))||(BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP27-ASSU-P27V01#1", s21_G00_20_001 == null ? null: s21_G00_20_001))||(BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP27-MUT-P27V01#1", s21_G00_20_001 == null ? null: s21_G00_20_001))||(BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP27-URSSAF-P27V01.csv#1", s21_G00_20_001 == null ? null: s21_G00_20_001))||(Operators.eq( s21_G00_20_001, "DGFIP"))||(ExternalFunctions.isInExternalRefConcat("csv://NEODESP27-IVO-P27V01#1", "csv://NEODESP27-IVO-P27V01#3", BuiltinFunctions.concat(s21_G00_20_001 == null ? null: s21_G00_20_001, "AAR")))||(ExternalFunctions.isInExternalRefConcat("csv://NEODESP27-IVO-P27V01#1", "csv://NEODESP27-IVO-P27V01#3", BuiltinFunctions.concat(s21_G00_20_001 == null ? null: s21_G00_20_001, "AUD")))): true): true);
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(context)==null) {
			// When index 3 cannot be read as an alphanumeric field, a null-valued field under the
			// subject's fully qualified id is created at the block's first line so the failure has
			// a location.
			IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),null,new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context,MESSAGE);
		} else {
			// Otherwise the failure carries the index-3 field itself.
			ruleResult = new RuleFailure(this, getSubject(context), context,MESSAGE);
		}
		return ruleResult;
		
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}
	
	@Override 
	public String getCode() {
		return "S21.G00.20.004/CCH-13";
	}

	/**
	 * Always throws UnsupportedOperationException; this rule exposes no list of used fields.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}
	
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
