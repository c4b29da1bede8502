/*
 * Checks, for a contract-end block S21.G00.62, that the break reason in its field S21.G00.62.002
 * is not 100, 116, 998 or 999 when the declaration nature S20.G00.05.001, found five parent levels
 * up, equals 07. The constructor resolves the model descriptions once. Then run reads both fields
 * through single-use streams, evaluates the condition and returns IRule.SUCCESS or a blocking
 * RuleFailure carrying MESSAGE. When the break reason field is missing, the failure is attached to
 * a field created with a null value at the block's first line, which the two private helpers
 * supply.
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

public class RuleS21_G00_62_002_CCH_12 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;


	/**
	 * Numeric id returned by getUniqueId, while getCode gives the textual code
	 * S21.G00.62.002/CCH-12.
	 */
	public static final int ID = 423;
	/** Message retourne en cas d'erreur */
	public static final String MESSAGE = "Vous avez renseigné un motif de rupture de contrat à « 100 - Mutation au sein du même groupe ou extérieure au groupe pour les secteurs d’activité autorisés (gardiennage, ménage, restauration, etc.) sans rupture du contrat » (n'entrainant pas droit à l'Assurance chômage), « 116 - Fin de ligne de service », « 998 - transfert du contrat de travail sans rupture du contrat vers un autre établissement pas rentré dans la DSN » et « 999 - fin de relation avec l’employeur (autres que contrat de travail, convention ou mandat) » dans un signalement de fin de contrat de travail unique. Ceci n'est pas admis.";

	 /**
	  * The ids looked up here are what getContext, getSubject and getDeepestAncestor return.
	  * deepestAncestor is the S20.G00.05 description, the topmost level that run climbs to.
	  */
	 public RuleS21_G00_62_002_CCH_12(StandardAccessor modelAccessor) {
context = modelAccessor.getBlockDescription("S21.G00.62");
		subject = modelAccessor.getFieldDescription("S21.G00.62.002");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
		ruleCriticity = RuleCriticity.BLOCKING;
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
		 * Returns the alphanumeric field at position 1 of the block. It returns null when the
		 * block is null, when that position holds no field, or when the field is not alphanumeric;
		 * run relies on that null to decide whether to build a subject field.
		 */
		private IMessageFieldAlphanum getSubject(IMessageBlock context) {
			IMessageBlock ctxt = context;
			IMessageFieldAlphanum s21_G00_62_002 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
			Stream<IMessageFieldAlphanum> s21_G00_62_002Stream = ctxtStream
				.map(b -> b.getField(1))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
			s21_G00_62_002 = s21_G00_62_002Stream.findFirst().orElse(null);
			return s21_G00_62_002;
		}

		/** calcule le meilleur numero de ligne pour le subject */
		private int getSubjectBestLineNumber(IMessageBlock context) {
			return context.getFirstLine();
		}

		@Override
		public IRuleResult run(IMessageBlock context) {IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;



// attributions

		Stream<IMessageBlock> ctxtStream0 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Each getParent step climbs one level and drops the block if it has no parent. A shorter
		// ancestry therefore leaves the stream empty, and the nature field ends up null.
		Stream<IMessageBlock> _s21_G00_40Stream = ctxtStream0
			.map(b -> b.getParent())
			.filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_40Stream
			.map(b -> b.getParent())
			.filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_30Stream
			.map(b -> b.getParent())
			.filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream
			.map(b -> b.getParent())
			.filter(Objects::nonNull);
		Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream
			.map(b -> b.getParent())
			.filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = _s20_G00_05Stream				// S20.G00.05
			.map(b -> b.getField(0))				// S20.G00.05.001 : Nature de la déclaration
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		IMessageFieldAlphanum s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse (null);
		Stream<IMessageBlock> ctxtFieldSourceStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt); 				// S21.G00.62
		Stream<IMessageFieldAlphanum> s21_G00_62_002Stream = ctxtFieldSourceStream1				// S21.G00.62
			.map(b -> b.getField(1))				// S21.G00.62.002 : Motif rupture contrat travail
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		// Read the same way as in getSubject, through a fresh stream, because the first stream
		// over the context was consumed by the parent walk.
		IMessageFieldAlphanum s21_G00_62_002 = s21_G00_62_002Stream.findFirst().orElse (null);

IRuleResult ruleResult = null;


//declarations
Boolean result = false;


//Run
result = Operators.in((IMessageField) s20_G00_05_001,Arrays.asList("07")) ? !(Operators.in((IMessageField) s21_G00_62_002,Arrays.asList("100","116","998","999"))) : true;
// The condition above tests the reason only when the nature is in the list [07]. Nature 07 with
// reason 998 gives false and a failure; nature 07 with reason 050, or any other nature, gives
// true.
if (result) {
  ruleResult = IRule.SUCCESS;
} else {
  // A missing reason field cannot be pointed at. So a new field of the subject's description is
  // created with a null value and located at the context block's first line, which lets the
  // failure still report a line.
  if (getSubject(context) == null) {
      IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
		ruleResult = new RuleFailure(this, (IMessageField) subject, context, MESSAGE);
  } else {
	ruleResult = new RuleFailure(this, (IMessageField) getSubject(context), context, MESSAGE);
  }
}
			return ruleResult;
		}

		public RuleCriticity getCriticity() {
			return ruleCriticity;
		}

		@Override
		public String getCode() {
			return "S21.G00.62.002/CCH-12";
		}

		public List<FieldDescription> getUsedData() {
			throw new UnsupportedOperationException("shouldn't be used");
		}

		private final MessageElementDescription deepestAncestor;
		private final StandardAccessor modelAccessor;
		/**
		 * plus profond ancetre de tous les champs de la regle
		 */
		public MessageElementDescription getDeepestAncestor() {
			return deepestAncestor;
		}

}
