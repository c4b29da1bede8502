/*
 * Checks, on one S21.G00.58 block, that the two date fields at positions 0 and 1 fall in the same
 * calendar year, and raises a blocking failure when they do not. The constructor resolves the
 * block and field descriptions once from the StandardAccessor. run reads both dates from the block
 * it is given and evaluates the condition. It returns IRule.SUCCESS, or a RuleFailure carrying
 * MESSAGE that points at the end-date field or, when that field cannot be read, at a placeholder
 * located on the block's first line.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

public class RuleS21_G00_58_002_CCH_13 implements IRuleWithId,StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	/**
	 * Numeric identifier exposed through getUniqueId.
	 */
	public static final int ID=390;
	/**
	 * Text attached to every RuleFailure this rule returns.
	 */
	public static final String MESSAGE="Vous avez déclaré une « Date de fin de période de rattachement - S21.G00.58.002 » avec une année différente de celle de la « Date de début de période de rattachement - S21.G00.58.001 ». Ceci n'est pas admis.";
	
	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;
	
	
	/**
	 * Descriptions are looked up by dotted identifier once here, so run only reads the message;
	 * block S21.G00.58 is the context and field S21.G00.58.002 is the reported subject.
	 */
	public RuleS21_G00_58_002_CCH_13(StandardAccessor modelAccessor) {
	 this.context = modelAccessor.getBlockDescription("S21.G00.58");
	 this.subject = modelAccessor.getFieldDescription("S21.G00.58.002");
	 messageElementFactory = new MessageElementFactory(modelAccessor);
	 this.modelAccessor = modelAccessor;
	 this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.58");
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
	 * Reads the field at index 1 again; returns null when the block is null, the field is absent,
	 * or it is not a date field, and run uses that null to decide whether to build a placeholder
	 * subject.
	 */
	private IMessageFieldDate  getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldDate s21_G00_58_002 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldDate> s21_G00_58_002Stream = ctxtStream.map(b -> b.getField(1)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		s21_G00_58_002=s21_G00_58_002Stream.findFirst().orElse(null);
		return s21_G00_58_002;
	}
	
	/**
	 * Dereferences the block, so it is only reached with a non-null context.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context){



		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;
				Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Index 1 is read as the end date; a field of another type is dropped by the instanceof
		// filter and treated like an absent one.
		Stream<IMessageFieldDate> s21_G00_58_002Stream = ctxtStream.map(b -> b.getField(1)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		IMessageFieldDate s21_G00_58_002=s21_G00_58_002Stream.findFirst().orElse(null);
		Stream<IMessageBlock> secondCtxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// A fresh stream is built because the first one was consumed by findFirst; index 0 is read
		// as the start date.
		Stream<IMessageFieldDate> s21_G00_58_001Stream = secondCtxtStream.map(b -> b.getField(0)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		IMessageFieldDate s21_G00_58_001=s21_G00_58_001Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
		// The rule fails only when both dates are present and non-empty and their years differ;
		// any missing or empty date yields true, leaving presence to other rules. Example: start
		// 2023-01-01 and end 2024-03-31 give years 2023 and 2024, so result is false; start
		// 2023-01-01 with no end date gives true.
		result = BuiltinFunctions.isPresent(s21_G00_58_002) && BuiltinFunctions.isPresent(s21_G00_58_001) ? ExternalFunctions.notEmptyDate(s21_G00_58_002 == null ? null: s21_G00_58_002) && ExternalFunctions.notEmptyDate(s21_G00_58_001 == null ? null: s21_G00_58_001) ? Operators.eq(BuiltinFunctions.yearFromDate(s21_G00_58_002 == null ? null: s21_G00_58_002),BuiltinFunctions.yearFromDate(s21_G00_58_001 == null ? null: s21_G00_58_001)) : true : true;
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// Without a readable end-date field, a field with a null value is created from the
			// subject description so the failure can still be located, at the block's first line.
			if (getSubject(context) == null) {
				IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
				} else {
				ruleResult = new RuleFailure(this, getSubject(context) , context, MESSAGE);
			}
		}

		return ruleResult;

	
	}

	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	@Override
	public String getCode() {
		// Rule code built from the subject field identifier and the check name.
		return "S21.G00.58.002/CCH-13";
	}

	/**
	 * This rule does not list its data; any caller gets an UnsupportedOperationException.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
