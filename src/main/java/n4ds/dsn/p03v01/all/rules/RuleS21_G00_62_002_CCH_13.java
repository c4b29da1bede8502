/*
 * Checks that a contract-end block S21.G00.62 does not carry break reason 099 in field
 * S21.G00.62.002 when the declaration nature S20.G00.05.001, reached five parent levels up, is
 * present and differs from 01. The constructor resolves the block and field descriptions. Then run
 * reads both values, evaluates the condition and returns IRule.SUCCESS or a blocking RuleFailure
 * with MESSAGE. If the reason field itself is absent, the failure is tied to a null-valued field
 * created at the block's first line.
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

public class RuleS21_G00_62_002_CCH_13 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;


	/**
	 * Value returned by getUniqueId, paired with the code S21.G00.62.002/CCH-13 from getCode.
	 */
	public static final int ID = 424;
	/** Message retourne en cas d'erreur */
	public static final String MESSAGE = "Vous avez renseigné un motif de rupture de contrat à \"099 - Annulation\" alors que la nature de déclaration est renseignée avec une valeur différente de \"01 - DSN Mensuelle\". Ceci n'est pas admis.";

	 /**
	  * Resolves the model descriptions once per rule instance. deepestAncestor points at
	  * S20.G00.05, the level holding the nature field read in run.
	  */
	 public RuleS21_G00_62_002_CCH_13(StandardAccessor modelAccessor) {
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
		 * Looks up position 1 of the block, the S21.G00.62.002 reason according to the comments in
		 * run. A null block, an absent field or a non-alphanumeric field all give null.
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
		// Five successive getParent steps walk from the context block to the declaration block. A
		// missing parent at any step empties the stream, which makes the nature null.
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
		// A fresh stream over the same context is needed here because a Stream can be consumed
		// only once and the first one fed the parent walk.
		Stream<IMessageBlock> ctxtFieldSourceStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt); 				// S21.G00.62
		Stream<IMessageFieldAlphanum> s21_G00_62_002Stream = ctxtFieldSourceStream1				// S21.G00.62
			.map(b -> b.getField(1))				// S21.G00.62.002 : Motif rupture contrat travail
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_62_002 = s21_G00_62_002Stream.findFirst().orElse (null);

IRuleResult ruleResult = null;


//declarations
Boolean result = false;


//Run
result = BuiltinFunctions.isPresent(s20_G00_05_001) && (!(Operators.eq((IMessageField) s20_G00_05_001,"01"))) ? !(Operators.eq((IMessageField) s21_G00_62_002,"099")) : true;
// Since && binds tighter than ?:, the reason is tested only when the nature is present and not 01.
// Nature 03 with reason 099 fails, and nature 01 passes whatever the reason.
if (result) {
  ruleResult = IRule.SUCCESS;
} else {
  // Without an actual reason field the failure needs an element to point at. So one is created
  // from the subject description with a null value, using the context's first line as its
  // location.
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
			return "S21.G00.62.002/CCH-13";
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
