/*
 * Checks one S21.G00.40 block of a message against a single conditional constraint and turns the
 * outcome into a rule result. run reads two alphanumeric fields of the block by index: the one at
 * 25 (named s21_G00_40_027) and the one at 27 (named s21_G00_40_029). It requires the second to
 * equal "02" whenever the first is present. A passing block yields the shared IRule.SUCCESS. A
 * failing block yields a RuleFailure carrying MESSAGE and anchored on the index-25 field, or on a
 * synthetic empty field when that field is absent.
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
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;

import java.util.List;

/**
 * Vous ne pouvez pas déclarer de code d'affectation Assurance chômage pour un salarié dont l'employeur couvre le risque chômage en auto assurance ou dont l'employeur a adhéré au régime d'Assurance chômage.
 */
public class RuleS21_G00_40_027_CCH_11 implements IRuleWithId, StructureConstants {
	/**
	 * Fixed to BLOCKING in the constructor and only exposed through getCriticity.
	 */
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	/**
	 * Numeric identity returned by getUniqueId, kept separate from the textual code that getCode
	 * returns.
	 */
	public static final int ID = 236;
	public static final String MESSAGE = "Vous ne pouvez pas déclarer de code d'affectation Assurance chômage pour un salarié dont l'employeur couvre le risque chômage en auto assurance ou dont l'employeur a adhéré au régime d'Assurance chômage.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	/**
	 * Descriptions are resolved by id once here, so each call to run only reads message blocks and
	 * never queries the model again.
	 */
	public RuleS21_G00_40_027_CCH_11(StandardAccessor modelAccessor) {
		//Block reference
		context = modelAccessor.getBlockDescription("S21.G00.40");
		subject = modelAccessor.getFieldDescription("S21.G00.40.027");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
		this.ruleCriticity = RuleCriticity.BLOCKING;

	}

	public int getUniqueId() { return ID; }

	public fr.brisalor.saturne.api.model.access.BlockDescription getContext(){ return context; }

	public fr.brisalor.saturne.api.model.access.FieldDescription getSubject(){ return subject; }

	//Get the subject of the rule as an IMessageField.
	private fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum getSubject(fr.brisalor.saturne.validator.message.api.IMessageBlock context) {
		fr.brisalor.saturne.validator.message.api.IMessageBlock ctxt = context;
		fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_40_027 = null;
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> ctxtStream = ctxt == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(ctxt);
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> s21_G00_40_027Stream = ctxtStream.map(b -> b.getField(25)).filter(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::isInstance).map(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::cast).filter(java.util.Objects::nonNull);
		s21_G00_40_027 = s21_G00_40_027Stream.findFirst().orElse(null);
		return s21_G00_40_027;
	}

	//Get the line number of the subject of the rule in the message block (best approximation)
	private int getSubjectBestLineNumber(fr.brisalor.saturne.validator.message.api.IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		fr.brisalor.saturne.validator.message.api.IMessageBlock ctxt = context;
		fr.brisalor.saturne.validator.message.api.IMessageBlock root = ctxt;
		// A block becomes a stream of zero or one element, so a null block flows through to a null
		// field instead of throwing; the isInstance filter also drops a null or non-alphanumeric
		// field.
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> ctxtStream = context == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(context);
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> s21_G00_40_027Stream = ctxtStream.map(b -> b.getField(25)).filter(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::isInstance).map(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::cast).filter(java.util.Objects::nonNull);
		fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_40_027 = s21_G00_40_027Stream.findFirst().orElse(null);
		// A fresh stream is built because the first one was already consumed by findFirst and Java
		// streams cannot be reused.
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> ctxtStream1 = context == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(context);
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> s21_G00_40_029Stream = ctxtStream1.map(b -> b.getField(27)).filter(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::isInstance).map(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::cast).filter(java.util.Objects::nonNull);
		fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_40_029 = s21_G00_40_029Stream.findFirst().orElse(null);
		var result = false;
		// Example: index 25 holds a value and index 27 holds "01", so the ternary evaluates eq to
		// false and the block fails; with index 25 absent the ternary short-circuits to true and
		// the block passes whatever index 27 holds.
		result =
		(fr.brisalor.saturne.dsl.runtime.BuiltinFunctions.isPresent(s21_G00_40_027)
				? fr.brisalor.saturne.validator.message.Operators.eq(s21_G00_40_029, "02")
				: true);
		IRuleResult ruleResult = null;
		if (result)
			ruleResult = IRule.SUCCESS;
		else {
			// getSubject is called again rather than reusing the local read above; when it is null
			// the factory builds a field with the subject's qualified id and no value, so
			// RuleFailure still has a field to point at.
			if (getSubject(context) == null) {
				IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			} else ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
		}
		return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.40.027/CCH-11";
	}

	/**
	 * Throws on every call, so nothing that relies on a list of used fields can be run against
	 * this rule.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

    /**
     * Holds the description that the constructor looked up with the block id "S21.G00.40" through
     * getFieldDescription.
     */
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }


}
