/*
 * Checks that a base block of type "28" has at least one child contribution coded "060" or "061".
 * run reads the type at field index 0 of the context block. It collects the index-0 alphanumeric
 * fields of every child block from getBlock(1) into a list. When the type equals "28", at least
 * one child code must be one of the two values; otherwise the rule passes. On failure, the first
 * child code locates the error, or a null-valued field built from the subject descriptor at the
 * block's first line when there is none.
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

/**
 * Valuation du contexte de l'assiette assujettie.
 *		SI S21.G00.78.001 == "28" ALORS
 *			AU MOINS UN(E) bloc S21.G00.81 AVEC S21.G00.81.001 == "060", "061"
 *		FINSI
 */
public class RuleS21_G00_81_001_CCH_11
implements IRuleWithId, StructureConstants {
	/**
	 * BLOCKING for every instance, reported through getCriticity.
	 */
	private final RuleCriticity ruleCriticity;
	/**
	 * Descriptor of the S21.G00.78 base block type the rule runs on.
	 */
	private final BlockDescription context;
	/**
	 * Descriptor of S21.G00.81.001, the code field of the child blocks.
	 */
	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	/**
	 * Numeric identifier returned by getUniqueId.
	 */
	public static final int ID = 506;
	public static final String MESSAGE = "Si vous déclarez une base asujettie de type \"28 - Base IRCANTEC cotisée\", vous devez obligatoirement déclarer au moins une cotisation individuelle (S21.G00.81) valorisée à \"060 - Cotisation IRCANTEC Tranche A\" ou \"061 - Cotisation IRCANTEC Tranche B\".";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_81_001_CCH_11(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.78");
		this.subject = modelAccessor.getFieldDescription("S21.G00.81.001");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// Here the deepest ancestor is the context's own S21.G00.78 element.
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
	 * Returns a lazy Iterable over the index-0 alphanumeric fields of the child blocks from
	 * getBlock(1). It wraps a single stream, so only one iterator can be taken from each returned
	 * value, and each traversal needs a new call.
	 */
	private Iterable<IMessageFieldAlphanum> getSubject(IMessageBlock context) {
		Iterable<IMessageFieldAlphanum> s21_G00_81_001 = null;
		{ final IMessageBlock ctxt = context; 	
		final Stream<IMessageBlock> ctxtStream = Stream.of(ctxt).filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_81Stream = (ctxtStream == null)? Stream.empty() : ctxtStream.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageFieldAlphanum> s21_G00_81_001Stream = _s21_G00_81Stream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_81_001 = s21_G00_81_001Stream::iterator;
		};
		return s21_G00_81_001;
	}

	/**
	 * Locates failures at the first line of the context block.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		{ final IMessageBlock ctxt = context;
		int lineNumber = ctxt.getFirstLine();
		final Stream<IMessageBlock> ctxtStream = Stream.of(ctxt).filter(Objects::nonNull);

		return lineNumber;
	}
}

	@Override
	public IRuleResult run(IMessageBlock context) {
		final IMessageBlock root = context;
		{
			{ final IMessageBlock ctxt = context; 	
			final Stream<IMessageBlock> ctxtStream = Stream.of(ctxt).filter(Objects::nonNull);
			// Field index 0 of the context block, the base type code; it is null when absent or
			// not alphanumeric.
			final Stream<IMessageFieldAlphanum> s21_G00_78_001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
			final IMessageFieldAlphanum s21_G00_78_001 = s21_G00_78_001Stream.findFirst().orElse(null);
			final Stream<IMessageBlock> ctxtStream1 = Stream.of(ctxt).filter(Objects::nonNull);
			// Flattens the collection of child blocks returned by getBlock(1), dropping null
			// entries.
			final Stream<IMessageBlock> _s21_G00_81Stream = (ctxtStream1 == null)? Stream.empty() : ctxtStream1.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
			final Stream<IMessageFieldAlphanum> s21_G00_81_001Stream = _s21_G00_81Stream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
			// Collected into a list so Operators.some traverses plain data rather than the
			// single-use Iterable that getSubject returns.
			final Iterable<IMessageFieldAlphanum> s21_G00_81_001 = s21_G00_81_001Stream.collect(Collectors.toList());
			IRuleResult ruleResult = null;
			Boolean result = false;
			// Type "28" with children "059" and "061" passes through the second child. Type "28"
			// with only "059" fails. Type "27" passes whatever the children hold.
			result = Operators.eq(s21_G00_78_001, "28") ? Operators.some(s21_G00_81_001, new Predicate<IMessageFieldAlphanum  >() { public boolean test(IMessageFieldAlphanum self) { boolean result = Operators.in(self, Arrays.asList("060", "061")); return result; }}) : true;
			if (result) {
				ruleResult = IRule.SUCCESS;
			} else if (getSubject(context) == null) {
				final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			} else {
				// Takes the first child code as the failure location; getSubject is called
				// separately for hasNext and next because each returned Iterable yields only one
				// iterator.
				final IMessageField<?> subject = getSubject(context).iterator().hasNext() ? getSubject(context).iterator().next() : null;
				if (subject == null) {
					// No child code exists, so a null-valued field from the subject descriptor is
					// placed at the block's first line.
					final IMessageField<?> subject1 = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
					ruleResult = new RuleFailure(this, subject1, context, MESSAGE);
				} else {
					ruleResult = new RuleFailure(this, subject, context, MESSAGE);
				}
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
	 return "S21.G00.81.001/CCH-11";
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
