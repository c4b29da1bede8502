/*
 * Checks one block: when its field at index 0 holds a value and field 0 of the block five parent
 * levels up equals "07", that value must differ from "31". run reads both fields and evaluates the
 * nested condition. It returns IRule.SUCCESS or a blocking RuleFailure carrying MESSAGE. The
 * failure subject is the block's own field 0 from getSubject, or, when getSubject returns null, a
 * placeholder field at the block's first line.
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

public class RuleS21_G00_78_001_CCH_14 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;

	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 484;
	public static final String MESSAGE = "Vous avez déclaré une base assujettie de code \"31 - éléments de cotisation Prévoyance, Santé, retraite supplémentaire\" dans un signalement FCTU. Ceci n'est pas admis.";

	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	/**
	 * Resolves the context, subject and ancestor descriptions once at construction.
	 */
	public RuleS21_G00_78_001_CCH_14(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.78");
		this.subject = modelAccessor.getFieldDescription("S21.G00.78.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
		this.ruleCriticity = RuleCriticity.BLOCKING;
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
	 * Returns field 0 of the block when it is alphanumeric, otherwise null; run reads the same
	 * field separately and calls this only to pick the failure subject.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageFieldAlphanum s21_G00_78_001 = null;
		Stream<IMessageBlock> ctxtStream = context == null ? Stream.empty() : Stream.of(context);
		Stream<IMessageFieldAlphanum> s21_G00_78_001Stream = ctxtStream.map(b -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		s21_G00_78_001 = s21_G00_78_001Stream.findFirst().orElse(null);
		return s21_G00_78_001;
	}

	/**
	 * Placeholder subjects are located at the checked block's first line.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {

		IMessageBlock root = context;
		// Each path gets its own stream because a Java stream can be traversed only once.
		Stream<IMessageBlock> ctxtStream = context == null ? Stream.empty() : Stream.of(context);
		Stream<IMessageFieldAlphanum> s21_G00_78_001Stream = ctxtStream.map(b -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_78_001 = s21_G00_78_001Stream.findFirst().orElse(null);
		
		Stream<IMessageBlock> ctxtStream1 = context == null ? Stream.empty() : Stream.of(context);
		Stream<IMessageBlock> s21_G00_50Stream = ctxtStream1.map(b -> b.getParent()).filter(Objects::nonNull);
		
		Stream<IMessageBlock> s21_G00_30Stream = s21_G00_50Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		
		Stream<IMessageBlock> s21_G00_11Stream = s21_G00_30Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		
		Stream<IMessageBlock> s21_G00_06Stream = s21_G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		
		// Five parent steps up; a missing level leaves the stream empty and the value read below
		// null.
		Stream<IMessageBlock> s20_G00_05Stream = s21_G00_06Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		
		Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = s20_G00_05Stream.map(b -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		IMessageFieldAlphanum s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse(null);
		

		IRuleResult ruleResult = null;

		Boolean result = false;
		// Example: ancestor "07" and field "31" give false and a failure; ancestor "07" and field
		// "45" give true; ancestor "01" skips the code test and gives true. A field that isPresent
		// rejects also passes.
		result = 
		BuiltinFunctions.isPresent(s21_G00_78_001) ?
			Operators.eq(s20_G00_05_001, 
			"07"
		) ? Operators.neq(s21_G00_78_001, 
			"31"
		) : true : true;

		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(context) == null) {
			IMessageField<?> subject = messageElementFactory.createMessageField(
					this.getSubject().getFullQualifiedId(),
					null,
					new SequentialLocalizer(getSubjectBestLineNumber(context))
					);
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		} else {
			// getSubject is non-null here, so the block's own field 0 is reported.
			ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
		}



		return ruleResult;
	}


	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.78.001/CCH-14";
	}

	/**
	 * Always throws UnsupportedOperationException; the rule does not report the data it reads.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
