/*
 * Checks one S21.G00.40 block: it fails when the alphanumeric field at index 79 (S21.G00.40.084)
 * equals "02" while the field at index 80 (S21.G00.40.085) is present, and passes otherwise. run
 * reads both fields straight from the block by position, each through a zero-or-one element stream
 * that turns a null block, a missing field or a non-alphanumeric field into null. On failure a
 * RuleFailure carrying MESSAGE is tied to the 084 field, or to a substitute empty field when the
 * block has none. The identity, context, subject and criticity are set once in the constructor and
 * only read afterwards.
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

public class RuleS21_G00_40_084_CCH_12 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	/**
	 * Numeric identity returned by getUniqueId; getCode gives the textual code of the same rule.
	 */
	public static final int ID = 292;
	/**
	 * Text attached to every RuleFailure this rule produces.
	 */
	public static final String MESSAGE = "Vous avez renseigné la rubrique « Choix du salarié en forfait jour réduit indiquant que la proratisation du plafond de Sécurité sociale ne s’applique pas au calcul de ses cotisations pour la vieillesse régime de base et la retraite complémentaire - S21.G00.40.085 » alors que la rubrique « Application de la proratisation du Plafond de Sécurité Sociale à hauteur de la quotité de travail - S21.G00.40.084 » est renseignée avec la valeur « 02 - Non ». Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	
	public RuleS21_G00_40_084_CCH_12(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.40");
		this.subject= modelAccessor.getFieldDescription("S21.G00.40.084");
		this.messageElementFactory = new  MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
		// Fixed at construction, so every failure of this rule is reported as blocking.
		ruleCriticity = RuleCriticity.BLOCKING;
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
	 * Returns the field at index 79 of the block, or null when the block is null or that field is
	 * absent or not alphanumeric; only run's failure branch calls it.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum s21_G00_40_084 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_40_084Stream = ctxtStream.map(b -> b.getField(79))
			.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		s21_G00_40_084 =  s21_G00_40_084Stream.findFirst().orElse(null); 
		return s21_G00_40_084;
	}
	
	/**
	 * The block's first line is the fallback location, because a substitute field has no line of
	 * its own; context must not be null here.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}
	
	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IRuleResult ruleResult = null;
		Boolean result = false;
			IMessageBlock root = ctxt;
					Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_40_084Stream = ctxtStream.map(b -> b.getField(79))
			.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_40_084 = s21_G00_40_084Stream.findFirst().orElse(null);
		// A second stream is built because a Java Stream can be consumed only once, and ctxtStream
		// was already used by findFirst above.
		Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_40_085Stream = ctxtStream1.map(b -> b.getField(80))
			.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_40_085 = s21_G00_40_085Stream.findFirst().orElse(null);
		// When S21.G00.40.084 is "02", S21.G00.40.085 must be absent
		result = Operators.eq((IMessageField) s21_G00_40_084, "02") ? BuiltinFunctions.isAbsent(s21_G00_40_085) : true;
		if (result) {
			ruleResult= IRule.SUCCESS;
		} else {
//-------------------------------------------------	
//	 Erreur bloquante
//-------------------------------------------------	

			if (getSubject(context) == null) {
				IMessageField<?> subject = (IMessageField) messageElementFactory.createMessageField(
			getSubject().getFullQualifiedId(),
			null, 
			new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, (IMessageField) subject, context, MESSAGE);
			} else {
				ruleResult = new RuleFailure(this, (IMessageField) getSubject(context), context, MESSAGE);
			} 
		}
		return ruleResult;		
	}

	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.40.084/CCH-12";
	}

 	@Override
	public List<FieldDescription> getUsedData() {
		// Calling this always throws, so callers cannot learn the rule's inputs from it.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
