/*
 * Forbids contribution code "059" in a contribution block whose parent base block is not of type
 * "31". run reads the code at field index 0 of the context block and the type at field index 0 of
 * its parent. When the parent type differs from "31" and the code is present, the code must differ
 * from "059"; otherwise the rule passes. A failure is blocking and points at the code field, or at
 * a null-valued field built from the subject descriptor at the block's first line.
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
 *		SI S21.G00.78.001 != "31" ET S21.G00.81.001 EN ("059") ALORS
 *			INTERDIT
 *		FINSI
 */
public class RuleS21_G00_81_001_CCH_13
implements IRuleWithId, StructureConstants {
	/**
	 * BLOCKING for every instance, reported through getCriticity.
	 */
	private final RuleCriticity ruleCriticity;
	/**
	 * Descriptor of the S21.G00.81 contribution block type the rule runs on.
	 */
	private final BlockDescription context;
	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	/**
	 * Numeric identifier returned by getUniqueId.
	 */
	public static final int ID = 507;
	public static final String MESSAGE = "Vous avez déclaré une cotisation individuelle de type \"059 - Cotisation individuelle Prévoyance-Assurance-Mutuelle pour la période et l'affiliation concernées\" pour une base assujettie différent de \"31 - Eléments de cotisation Prévoyance, Santé, retraite supplémentaire\". Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_81_001_CCH_13(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.81");
		this.subject = modelAccessor.getFieldDescription("S21.G00.81.001");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// Points at S21.G00.78, the parent base element whose type the rule reads.
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.78");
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
	 * Same index-0 read as run, returning null for a null block or a missing or non-alphanumeric
	 * field.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageFieldAlphanum s21_G00_81_001 = null;
		{ final IMessageBlock ctxt = context; 	
		final Stream<IMessageBlock> ctxtStream = Stream.of(ctxt).filter(Objects::nonNull);
		final Stream<IMessageFieldAlphanum> s21_G00_81_001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_81_001 = s21_G00_81_001Stream.findFirst().orElse(null);
		};
		return s21_G00_81_001;
	}

	/**
	 * Failures are placed at the first line of the context block.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		final IMessageBlock root = context;
		{
			{ final IMessageBlock ctxt = context; 	
			// A fresh stream is built per value because each Java stream can be consumed only
			// once.
			final Stream<IMessageBlock> ctxtStream = Stream.of(ctxt).filter(Objects::nonNull);
			// Moves to the parent base block; with no parent, the stream empties and
			// s21_G00_78_001 ends null.
			final Stream<IMessageBlock> _s21_G00_78Stream = ctxtStream.map(b -> b.getParent()).filter(Objects::nonNull);
			final Stream<IMessageFieldAlphanum> s21_G00_78_001Stream = _s21_G00_78Stream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
			final IMessageFieldAlphanum s21_G00_78_001 = s21_G00_78_001Stream.findFirst().orElse(null);
			final Stream<IMessageBlock> ctxtStream1 = Stream.of(ctxt).filter(Objects::nonNull);
			final Stream<IMessageFieldAlphanum> s21_G00_81_001Stream = ctxtStream1.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
			final IMessageFieldAlphanum s21_G00_81_001 = s21_G00_81_001Stream.findFirst().orElse(null);
			IRuleResult ruleResult = null;
			Boolean result = false;
			// Parent "31" with code "059" makes the first operand false, so the ternary yields
			// true and the rule passes. Parent "28" with "059" makes neq false and the rule fails.
			// Parent "28" with "060" passes.
			result = Operators.neq(s21_G00_78_001, "31") && BuiltinFunctions.isPresent(s21_G00_81_001) ? Operators.neq(s21_G00_81_001, "059") : true;
			if (result) {
				ruleResult = IRule.SUCCESS;
			} else if (getSubject(context) == null) {
				final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			} else {
				ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
			}
			return ruleResult;
			}
		}
	}
	
	public RuleCriticity getCriticity(){
		return ruleCriticity;
	}

	@Override
	public String getCode(){
	 return "S21.G00.81.001/CCH-13";
	}

	/**
	 * Throws on every call instead of listing the fields read.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}


}
