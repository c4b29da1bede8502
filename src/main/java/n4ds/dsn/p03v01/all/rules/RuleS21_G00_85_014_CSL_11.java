/*
 * Checks the content of the usage name 014 in an S21.G00.85 block through external checker classes
 * rather than a fixed condition. run reads positions 13 and 14 and has NomControleurUtil check the
 * name. When a first-names value is also present, CoupleNomPrenomControleurUtil checks the
 * name/first-names pair, and that checker's messages are folded into the name checker. Any false
 * result gives a blocking RuleFailure on the name field, whose text is the name checker's
 * collected messages. A missing name passes unchecked.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.validator.engine.IRule;
import fr.brisalor.saturne.validator.engine.IRuleResult;
import fr.brisalor.saturne.validator.engine.IRuleWithId;
import fr.brisalor.saturne.validator.engine.RuleFailure;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_85_014_CSL_11 implements IRuleWithId, StructureConstants {
	private final fr.brisalor.saturne.RuleCriticity ruleCriticity;
	private final fr.brisalor.saturne.api.model.access.BlockDescription context;
	private final fr.brisalor.saturne.api.model.access.FieldDescription subject;
	private final fr.brisalor.saturne.validator.message.MessageElementFactory messageElementFactory;
	public final static int ID = 63;
	public final static String MESSAGE = "Error";
	private MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	/**
	 * Element ids this rule declares it reads: fields 014 and 015 and their block; getUsedData
	 * does not return them.
	 */
	public static final String[] USED_DATA = {"S21.G00.85.014","S21.G00.85.015","S21.G00.85",};
	
	public RuleS21_G00_85_014_CSL_11(fr.brisalor.saturne.api.model.access.StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.85");
		this.subject = modelAccessor.getFieldDescription("S21.G00.85.014");
		this.messageElementFactory = new fr.brisalor.saturne.validator.message.MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	public int getUniqueId() {
		return 63;
	}

	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

	public BlockDescription getContext() {
		return context;
	}

	public fr.brisalor.saturne.RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.85.014/CSL-11";
	}

	public FieldDescription getSubject() {
		return this.subject;
	}

	/**
	 * A null block, an empty slot or a field that is not alphanumeric all give null.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		java.util.Optional<IMessageFieldAlphanum> s21_G00_85_014 = java.util.Optional.ofNullable(context).map(Stream::of).orElse(Stream.empty()).map(b -> b.getField(13)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull).findFirst();
			return s21_G00_85_014.orElse(null);
	}

	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		IRuleResult $ruleResult = null;
		// Unlike getSubject(context), these lookups call the block directly, so run needs a
		// non-null context. Positions 13 and 14 match the 014 and 015 ids in USED_DATA.
		var $nomFamilleTraite = (IMessageField) context.getField(13);
		var $prenomTraite = (IMessageField) context.getField(14);
		// Fresh checkers are made on each call, so results and messages never carry over between
		// blocks.
		var $controleur = new NomControleurUtil();
		var $controleur2 = new CoupleNomPrenomControleurUtil();
	
		// Without a name value there is nothing to check, and the rule passes even if first names
		// are filled.
		if (($nomFamilleTraite != null && $nomFamilleTraite.getValueAsString() != null)) {
			var $nom = ($nomFamilleTraite != null ? $nomFamilleTraite.getValueAsString() : null);
			$controleur.controleNom(($nom != null ? $nom : null));
			if (($prenomTraite != null && $prenomTraite.getValueAsString() != null))
				{
			var $prenom = ($prenomTraite != null ? $prenomTraite.getValueAsString() : null);
			$controleur2.controleCoupleNomPrenom(($nom != null ? $nom : null), ($prenom != null ? $prenom : null));
				// Pair errors are copied into the name checker and its result is forced to false.
				// The single failure message built from $controleur then lists both kinds of
				// error.
				if (!$controleur2.getResultatRetourControle())
						{
					$controleur.setResultatRetourControle(false);
					for (var $msg : $controleur2.getMessagesRetourControle())
						$controleur.getMessagesRetourControle().add(($msg != null ? $msg : null));
	
					}
	
				}
	
			// The non-short-circuit & reads both results. When first names were absent the pair
			// checker was never run, so its part here is whatever result it holds after
			// construction.
			if (!($controleur.getResultatRetourControle() & $controleur2.getResultatRetourControle()))
						{
						// The failure is attached to the real name field, which is non-null on
						// this branch, not to a synthesised one.
						$ruleResult = new RuleFailure(this, $nomFamilleTraite, context, $controleur.messagesRetourControleToString());
			} else
			{
				$ruleResult = IRule.SUCCESS;
			}
	
			} else {
			$ruleResult = IRule.SUCCESS;
		}
	
		return $ruleResult;
	}


}
