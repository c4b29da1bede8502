/*
 * Checks one S21.G00.78 block and fails it, as BLOCKING, when field 007 is filled and the block's
 * two dates are not both before a date on an ancestor five levels up. The constructor looks up the
 * descriptions once. run then reads three fields of the block, climbs five parents to read the
 * ancestor's date and folds everything into one boolean. On success it returns the shared SUCCESS
 * result. On failure it points at the block's 007 field or, when that is missing, at an empty
 * field built at the block's first line.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.dsl.runtime.BuiltinFunctions;
import fr.brisalor.saturne.validator.SequentialLocalizer;
import fr.brisalor.saturne.validator.engine.IRuleResult;
import fr.brisalor.saturne.validator.engine.IRuleWithId;
import fr.brisalor.saturne.validator.message.MessageElementFactory;
import fr.brisalor.saturne.validator.message.Operators;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

@SuppressWarnings("unused")
public class RuleS21_G00_78_007_CCH_11 implements IRuleWithId, StructureConstants {

	private final fr.brisalor.saturne.RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	public static final int ID = 496;
	public static final String MESSAGE = "Vous avez renseigné un identifiant de CRM à l'origine d'une régularisation dans un bloc dont la période de rattachement n'est pas inférieure au mois principal déclaré. Ceci n'est pas admis.";

	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	/**
	 * Every description is looked up by id string here, once per instance, so run never calls the
	 * accessor itself.
	 */
	public RuleS21_G00_78_007_CCH_11(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.78");
		this.subject = modelAccessor.getFieldDescription("S21.G00.78.007");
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

@SuppressWarnings("unused")
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock block = context;
		IMessageFieldAlphanum	s21_G00_78_007 = null;
		Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
		Stream<IMessageFieldAlphanum> s21_G00_78_007Stream = blockStream.map(b -> b.getField(6))
			.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull)
;
		s21_G00_78_007 =s21_G00_78_007Stream.findFirst().orElse(null);
		return s21_G00_78_007;
	}
@SuppressWarnings("unused")
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

@SuppressWarnings("unused")
	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock block = context;
		IMessageBlock root = block;
		Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
		// In this file getField indices are one below the field's suffix: 6 reads 007, 1 and 2
		// read the dates 002 and 003, and 4 on the ancestor reads 005. An empty slot or one of the
		// wrong type gives null, not an exception.
		Stream<IMessageFieldAlphanum> s21_G00_78_007Stream = blockStream.map(b -> b.getField(6))
			.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull)
;
		IMessageFieldAlphanum	s21_G00_78_007 =s21_G00_78_007Stream.findFirst().orElse(null);
		Stream<IMessageBlock> blockStream1 = block == null ? Stream.empty() : Stream.of(block);
		Stream<IMessageFieldDate> s21_G00_78_002Stream = blockStream1.map(b -> b.getField(1))
			.filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull)
;
		IMessageFieldDate	s21_G00_78_002 =s21_G00_78_002Stream.findFirst().orElse(null);
		Stream<IMessageBlock> blockStream2 = block == null ? Stream.empty() : Stream.of(block);
		Stream<IMessageFieldDate> s21_G00_78_003Stream = blockStream2.map(b -> b.getField(2))
			.filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull)
;
		IMessageFieldDate	s21_G00_78_003 =s21_G00_78_003Stream.findFirst().orElse(null);
		// climb from S21.G00.78 up to the S20.G00.05 ancestor
		Stream<IMessageBlock> blockStream3 = block == null ? Stream.empty() : Stream.of(block);
		// Each getParent step drops nulls, so if any of the five parents is missing the stream
		// ends empty and the ancestor date below stays null.
		Stream<IMessageBlock> _s21_G00_50Stream = blockStream3.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_50Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_30Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageFieldDate> s20_G00_05_005Stream = _s20_G00_05Stream.map(b -> b.getField(4))
			.filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull)
;
		IMessageFieldDate	s20_G00_05_005 =s20_G00_05_005Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;

		// The block passes when 007 is absent, when 002 or 003 is absent, or when both dates are
		// below the ancestor's date. For example, with the ancestor date in month 5, dates in
		// months 3 and 4 pass, while a 003 in month 6 makes the second lt false and the block
		// fails.
		result = !BuiltinFunctions.isPresent(s21_G00_78_007) || !(BuiltinFunctions.isPresent(s21_G00_78_002) && BuiltinFunctions.isPresent(s21_G00_78_003)) || (Operators.lt((IMessageField<?>)s21_G00_78_002, (IMessageField<?>)s20_G00_05_005 ) && Operators.lt((IMessageField<?>)s21_G00_78_003, (IMessageField<?>)s20_G00_05_005 ));
		if (result.booleanValue()) {
			ruleResult = fr.brisalor.saturne.validator.engine.IRule.SUCCESS;
		} else if (getSubject(context) == null) {
			// The built field carries the subject's full id and a null value, so the failure still
			// names 007 and a line.
			IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new fr.brisalor.saturne.validator.engine.RuleFailure(this, subject, context, MESSAGE);
		} else {
			ruleResult = new fr.brisalor.saturne.validator.engine.RuleFailure(this, getSubject(context), context, MESSAGE);
		}
		return ruleResult;
	}


	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		// Yields "S21.G00.78.007/CCH-11": the field id and the check code, joined by a slash.
		return "S21.G00.78.007"+"/"+"CCH-11";
	}

	/**
	 * Every call throws, so callers must not ask this rule for its inputs.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
