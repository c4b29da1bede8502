/*
 * Checks the second and third fields of one S21.G00.40 block against each other, as the class
 * comment describes. run reads both fields as alphanumeric values through single-element streams,
 * so a null context, a missing field or a non-alphanumeric field becomes null instead of throwing.
 * The condition is evaluated with Operators and gives either IRule.SUCCESS or a blocking
 * RuleFailure carrying MESSAGE. The failure is attached to the third field, or to a field built at
 * the block's first line when that field is absent.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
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

/**
 * Blocking rule: when S21.G00.40.003 is "01", S21.G00.40.002 must be "01", "02" or "08". Any other
 * 003 value skips the check.
 */
public class RuleS21_G00_40_003_CCH_11 implements IRuleWithId, StructureConstants {
	
	// rule details
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;

	// constants 
	public static final int ID = 181;
	/**
	 * Text attached to every RuleFailure this rule returns.
	 */
	public static final String MESSAGE = "Le statut conventionnel du salarié n'est pas compatible avec son statut catégoriel. Un \"cadre (article 4 et 4 bis)\" au sens du statut catégoriel ne peut avoir un autre statut conventionnel que \"cadre dirigeant (votant au collège employeur des élections prud'homales)\", \"autres cadres au sens de la convention collective (ou du statut pour les régimes spéciaux) ou \"agent de la fonction publique d'Etat\" (pour les cas spécifiques des enseignants du privé sous contrat Etat).";



	private final MessageElementFactory messageElementFactory;


	// the subject S21.G00.40.003 is the third field of the context block
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		// A null context, an absent field at index 2 or a non-alphanumeric field all give null
		// here, which selects the fallback branch in run.
		Stream<IMessageBlock> contextStream = context == null ? Stream.empty() : Stream.of(context);
		return contextStream.map(b -> b.getField(2))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull)
			.findFirst()
			.orElse(null);
	}

	/**
	 * Dereferences context without a null check, so it must only be called with a real block, as
	 * the failure path in run does.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	// accessor and parameters
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;


	public RuleS21_G00_40_003_CCH_11(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.40");
		this.subject = modelAccessor.getFieldDescription("S21.G00.40.003");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);

		this.modelAccessor = modelAccessor;
		// The context block itself, since every field this rule reads lies directly inside
		// S21.G00.40.
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
		// BLOCKING, unlike the non-blocking date check, so a failure here rejects the block.
		this.ruleCriticity = RuleCriticity.BLOCKING; 
	}

	
	/**
	 * Returns the same value as ID; keep the two in step.
	 */
	public int getUniqueId() {
		return 181;
	}

	public BlockDescription getContext() {
		return context;
	}

	public FieldDescription getSubject() {
		return subject;
	}


	@Override
	public IRuleResult run(IMessageBlock context) {

		IRuleResult ruleResult = null;
		IMessageBlock root = null;
		Boolean ruleResultBool = false;

		IMessageFieldAlphanum s21_G00_40_003 = null;
		IMessageFieldAlphanum s21_G00_40_002 = null;

		root = context;
		Stream<IMessageBlock> rootStream = root == null ? Stream.empty() : Stream.of(root);
		// Index 2 is field 003, the value that switches the check on.
		s21_G00_40_003 = rootStream.map(b -> b.getField(2))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull)
			.findFirst()
			.orElse(null);
		Stream<IMessageBlock> rootStream1 = root == null ? Stream.empty() : Stream.of(root);
		// A fresh stream is needed because rootStream was consumed above; index 1 is field 002,
		// the value being checked.
		s21_G00_40_002 = rootStream1.map(b -> b.getField(1))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull)
			.findFirst()
			.orElse(null);

		ruleResultBool = false;
		// Example: 003 "01" with 002 "02" passes, and with 002 "04" fails. 003 "02" passes
		// whatever 002 holds.
		ruleResultBool = ((Operators.eq(s21_G00_40_003, "01") == true)) ?

				Operators.in(s21_G00_40_002, Arrays.asList("01","02","08"))
				: true;

		if (ruleResultBool) {
			ruleResult = IRule.SUCCESS;
		}
		else {
			// The failure is reported on field 003 even though the value being tested is 002, so
			// both point to the same block.
			if (this.getSubject(context) == null) {
				IMessageField subject = (IMessageField) messageElementFactory.createMessageField(
					this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context))
				);
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			}
			else {
				ruleResult = new RuleFailure(this, this.getSubject(context), context, MESSAGE);
			}
		}

		return ruleResult;
	}


	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.40.003/CCH-11";
	}

	/**
	 * Always throws; the engine must not rely on this rule to list its input fields.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}	

	/**
	 * Returns the block description set in the constructor.
	 */
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
