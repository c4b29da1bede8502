/*
 * Validates one S21.G00.85 block: first names 015 must be present exactly when legal nature 010 is
 * present and equals 05. The French MESSAGE describes both ways this can fail. The descriptions
 * and the field factory are resolved once in the constructor. run reads fields 010 and 015 by
 * position and compares two booleans for equality. It returns IRule.SUCCESS, or a blocking
 * RuleFailure on 015, creating an empty 015 at the block's first line when the block has none.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.dsl.runtime.BuiltinFunctions;
import fr.brisalor.saturne.validator.SequentialLocalizer;
import fr.brisalor.saturne.validator.engine.IRule;
import fr.brisalor.saturne.validator.engine.IRuleResult;
import fr.brisalor.saturne.validator.engine.IRuleWithId;
import fr.brisalor.saturne.validator.engine.RuleFailure;
import fr.brisalor.saturne.validator.message.Operators;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_85_015_CCH_11 implements IRuleWithId, StructureConstants {
	private final fr.brisalor.saturne.RuleCriticity ruleCriticity;
	private final fr.brisalor.saturne.api.model.access.BlockDescription context;
	private final fr.brisalor.saturne.api.model.access.FieldDescription subject;
	private final fr.brisalor.saturne.validator.message.MessageElementFactory messageElementFactory;
	/**
	 * Must match the value that getUniqueId returns.
	 */
	public final static int ID = 517;
	/**
	 * French message covering both ways to fail: 015 filled while 010 is not 05, or 010 equal to
	 * 05 while 015 is empty.
	 */
	public final static String MESSAGE = "Soit vous n'avez pas renseigné la rubrique « Nature juridique - S21.G00.85.010 » avec la valeur « 05 - Particulier employeur », dans ce cas vous ne pouvez pas renseigner la rubrique « Prénoms - S21.G00.85.015 », soit vous avez renseigné la rubrique « Nature juridique - S21.G00.85.010 » avec la valeur « 05 - Particulier employeur » mais vous n’avez pas renseigné la rubrique « Prénoms - S21.G00.85.015 ». Ceci n’est pas admis.";
	private final fr.brisalor.saturne.api.model.access.MessageElementDescription deepestAncestor;
	private final fr.brisalor.saturne.api.model.access.StandardAccessor modelAccessor;
	
	public RuleS21_G00_85_015_CCH_11(fr.brisalor.saturne.api.model.access.StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.85");
		this.subject = modelAccessor.getFieldDescription("S21.G00.85.015");
		this.messageElementFactory = new fr.brisalor.saturne.validator.message.MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.85");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	public int getUniqueId() {
		return 517;
	}

	public BlockDescription getContext() {
		return context;
	}

	public FieldDescription getSubject() {
		return this.subject;
	}

	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		// Position 14 holds 015; a null block, an empty slot or a field that is not alphanumeric
		// gives null.
		java.util.Optional<IMessageFieldAlphanum> s21_G00_85_015 = java.util.Optional.ofNullable(context).map(Stream::of).orElse(Stream.empty()).map(b -> b.getField(14)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull).findFirst();
			return s21_G00_85_015.orElse(null);
	}

	private int getSubjectBestLineNumber(IMessageBlock context) {
		// Line used to place a synthesised 015 when the block has none.
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		// Positions 9 and 14 are fields 010 and 015; a null block gives two empty Optionals
		// instead of an exception.
		java.util.Optional<IMessageFieldAlphanum> s21_G00_85_010 = java.util.Optional.ofNullable(context).map(Stream::of).orElse(Stream.empty()).map(b -> b.getField(9)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull).findFirst();
		java.util.Optional<IMessageFieldAlphanum> s21_G00_85_015 = java.util.Optional.ofNullable(context).map(Stream::of).orElse(Stream.empty()).map(b -> b.getField(14)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull).findFirst();
		IRuleResult $ruleResult = null;
		var $bool = false;
	
		// Field 015 must be filled exactly when the legal nature (010) is 05
		$bool = (BuiltinFunctions.isPresent(s21_G00_85_010.orElse(null)) && Operators.eq(s21_G00_85_010.orElse(null), "05")) == BuiltinFunctions.isPresent(s21_G00_85_015.orElse(null));
		// Worked cases. 010 = "05" with 015 filled gives true == true: pass. 010 = "05" with 015
		// empty gives true == false: fail. 010 = "02" with 015 filled gives false == true: fail.
		// An absent 010 short-circuits the left side to false, so 015 must also be absent.
		if ($bool) {
			$ruleResult = IRule.SUCCESS;
		} else if (this.getSubject(context) == null) {
			IMessageField<?> subject = (IMessageField<?>) this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			$ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		} else {
			$ruleResult = new RuleFailure(this, this.getSubject(context), context, MESSAGE);
		}
		return $ruleResult;
	}

	public fr.brisalor.saturne.RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.85.015/CCH-11";
	}

	/**
	 * Throws UnsupportedOperationException on every call.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	/**
	 * Set in the constructor from the S21.G00.85 description.
	 */
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
