/*
 * Checks that an S21.G00.40 block whose third field is "01" or "02", and whose field at index 18
 * is not "134", has at least one child S21.G00.71 block whose first field is "CNBF", "RETC",
 * "RUAA" or "CAVEC". run reads the two block fields and the list of child first fields through
 * streams that turn a missing block or field into null, or into nothing in the list. When the
 * block is outside that condition the rule passes. A failure is blocking and is attached to field
 * 003, or to a field built at the block's first line when 003 is absent.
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
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RuleS21_G00_40_003_CCH_16 implements IRuleWithId, StructureConstants {
	
	// rule details
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;

	// constants 
	public static final int ID = 182;
	/**
	 * Text attached to every RuleFailure this rule returns.
	 */
	public static final String MESSAGE = "Vous avez déclaré que le statut catégoriel du salarié (dont le régime de base du risque vieillesse n'est pas le régime spécial de la branche ferroviaire) est « cadre (article 4 et 4bis) » ou « extension cadre pour retraite complémentaire » mais n'avez pas valorisé son régime de retraite complèmentaire à « Caisse nationale des Barreaux Français », « Retraite complémentaire ARRCO et AGIRC » ou « Caisse d’assurance vieillesse des experts-comptables et des commissaires aux comptes ». Ceci n'est pas admis.";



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


	public RuleS21_G00_40_003_CCH_16(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.40");
		this.subject = modelAccessor.getFieldDescription("S21.G00.40.003");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);

		this.modelAccessor = modelAccessor;
		// The context block itself; the S21.G00.71 children are reached from it with getBlock.
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
		// BLOCKING, so a failure here rejects the block.
		this.ruleCriticity = RuleCriticity.BLOCKING; 
	}

	
	public int getUniqueId() {
		// Returns the same value as ID; keep the two in step.
		return 182;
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
		IMessageFieldAlphanum s21_G00_40_020 = null;
		// Holds the first field of every S21.G00.71 child, in child order, as a list.
		Iterable<IMessageFieldAlphanum> s21_G00_71_002 = null;

		root = context;
		Stream<IMessageBlock> rootStream = root == null ? Stream.empty() : Stream.of(root);
		s21_G00_40_003 = rootStream.map(b -> b.getField(2))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull)
			.findFirst()
			.orElse(null);
		Stream<IMessageBlock> rootStream1 = root == null ? Stream.empty() : Stream.of(root);
		// Field index 18, stored as s21_G00_40_020, is the value compared with "134" below.
		s21_G00_40_020 = rootStream1.map(b -> b.getField(18))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull)
			.findFirst()
			.orElse(null);
		// all S21.G00.71 child blocks of the context
		Stream<IMessageBlock> rootStream2 = root == null ? Stream.empty() : Stream.of(root);
		// getBlock(7) returns the collection of child blocks in that slot; flattening it and
		// dropping null entries yields one stream element per child.
		Stream<IMessageBlock> s21_G00_71Stream = rootStream2 == null ? Stream.empty()
			: rootStream2.map(b -> b.getBlock(7)).flatMap(Collection::stream).filter(Objects::nonNull);
		// Children whose first field is missing or not alphanumeric are left out, so a block
		// without S21.G00.71 children gives an empty list.
		s21_G00_71_002 = s21_G00_71Stream.map(b -> b.getField(0))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull)
			.collect(Collectors.toList());

		ruleResultBool = false;
		// Example: 003 "02" with field 020 "134" passes whatever the children hold. 003 "01" with
		// 020 "200" passes if one child holds "RETC", and fails if its only child holds "XYZ".
		ruleResultBool = ((Operators.in(s21_G00_40_003, Arrays.asList("01","02")) == true) && (Operators.neq(s21_G00_40_020, "134") == true)) ?

				Operators.some(s21_G00_71_002, new Predicate<IMessageFieldAlphanum>() {
					@Override
					public boolean test(IMessageFieldAlphanum self) {
						// Each child value is tested on its own; one match is enough for some to
						// succeed.
						boolean result = Operators.in(self, Arrays.asList("CNBF","RETC","RUAA","CAVEC"));
						return result;
					}
				})
   
				: true;

		if (ruleResultBool) {
			ruleResult = IRule.SUCCESS;
		}
		else {
			// When field 003 is absent, a field with a null value is built at the block's first
			// line, so the failure still has a location to point to.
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
		return "S21.G00.40.003/CCH-16";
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
