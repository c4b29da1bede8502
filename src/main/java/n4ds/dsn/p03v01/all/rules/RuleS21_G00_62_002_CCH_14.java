/*
 * Rejects break reason 116 in field S21.G00.62.002 of a contract-end block S21.G00.62 when the
 * reason is present and the old-age base scheme S21.G00.40.020 of its direct parent differs from
 * 136. Here run climbs only one level, reading the parent's field at position 18. The result is
 * IRule.SUCCESS or a blocking RuleFailure carrying MESSAGE. Its subject is the reason field or,
 * when that field is absent, a null-valued field created at the block's first line.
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

public class RuleS21_G00_62_002_CCH_14 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;


	/**
	 * ID 425 is what getUniqueId returns, and getCode returns S21.G00.62.002/CCH-14.
	 */
	public static final int ID = 425;
	/** Message retourne en cas d'erreur */
	public static final String MESSAGE = "Vous avez renseigné la valeur \"116 - Fin de ligne de service\" alors que le code régime de base risque  vieillesse  est renseigné avec une valeur différente de \"136 - établissement des invalides de la marine (ENIM)\". Ceci n'est pas admis.";

	 /**
	  * deepestAncestor is taken from S21.G00.40, one level above the context, matching the highest
	  * block whose field run reads.
	  */
	 public RuleS21_G00_62_002_CCH_14(StandardAccessor modelAccessor) {
context = modelAccessor.getBlockDescription("S21.G00.62");
		subject = modelAccessor.getFieldDescription("S21.G00.62.002");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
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
		 * Same lookup as in run: position 1 of the block, or null for a null block, a missing
		 * field or a non-alphanumeric one.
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

		Stream<IMessageBlock> ctxtStream0 = ctxt == null ? Stream.empty() : Stream.of(ctxt); 				// S21.G00.62
		Stream<IMessageFieldAlphanum> s21_G00_62_002Stream = ctxtStream0				// S21.G00.62
			.map(b -> b.getField(1))				// S21.G00.62.002 : Motif rupture contrat travail
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_62_002 = s21_G00_62_002Stream.findFirst().orElse (null);
		// A second single-use stream over the context feeds the parent lookup, because the first
		// was consumed when reading the reason.
		Stream<IMessageBlock> ctxtParentSourceStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> _s21_G00_40Stream = ctxtParentSourceStream1
			.map(b -> b.getParent())
			.filter(Objects::nonNull);
		// Position 18 is the index the comment links to S21.G00.40.020, so positions are not the
		// numeric suffix minus one. An absent or non-alphanumeric field leaves the scheme null.
		Stream<IMessageFieldAlphanum> s21_G00_40_020Stream = _s21_G00_40Stream				// S21.G00.40
			.map(b -> b.getField(18))				// S21.G00.40.020 : Régime de base risque  vieillesse
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_40_020 = s21_G00_40_020Stream.findFirst().orElse (null);

IRuleResult ruleResult = null;


//declarations
Boolean result = false;


//Run
result = BuiltinFunctions.isPresent(s21_G00_62_002) && Operators.neq((IMessageField) s21_G00_40_020,"136") ? Operators.neq((IMessageField) s21_G00_62_002,"116") : true;
// The reason is compared to 116 only when it is present and the scheme is not 136. Reason 116
// under scheme 200 fails, reason 116 under scheme 136 passes, and a reason that isPresent rejects
// passes.
if (result) {
  ruleResult = IRule.SUCCESS;
} else {
  // When the reason field is missing, a null-valued field of the subject description, located at
  // the context's first line, becomes the subject the failure points to.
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
			return "S21.G00.62.002/CCH-14";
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
