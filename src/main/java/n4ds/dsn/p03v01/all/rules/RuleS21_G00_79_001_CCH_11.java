/*
 * Checks that an S21.G00.78 block whose field 0 equals "31" also has S21.G00.79 child blocks, and
 * fails it as BLOCKING otherwise. run reads the code from the block, collects the children from
 * the block's first child slot into a list and combines the two into one boolean. On failure it
 * points at field 0 of the first child when one can be found. Otherwise it points at an empty
 * S21.G00.79.001 field placed at the block's first line. The constructor looks up the descriptions
 * once, and run changes no fields.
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

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@SuppressWarnings("unused")
public class RuleS21_G00_79_001_CCH_11 implements IRuleWithId, StructureConstants {

	private final fr.brisalor.saturne.RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	public static final int ID = 497;
	public static final String MESSAGE = "Vous avez déclaré une base assujettie de type \"31 - Eléments de cotisation Prévoyance, Santé, retraite supplémentaire\" sans renseigner de composant de base assujettie. Ceci n'est pas admis.";

	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_79_001_CCH_11(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.78");
		this.subject = modelAccessor.getFieldDescription("S21.G00.79.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// The deepest ancestor is the context block itself, because run reads only this block and
		// its children.
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.78");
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
	private Iterable<IMessageFieldAlphanum> getSubject(IMessageBlock context) {
		IMessageBlock block = context;
		Iterable<IMessageFieldAlphanum>	s21_G00_79_001 = null;
		Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
		Stream<IMessageBlock> _s21_G00_79Stream = blockStream == null ? Stream.empty() : blockStream.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s21_G00_79_001Stream = _s21_G00_79Stream.map(b -> b.getField(0))
			.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull)
;
		s21_G00_79_001 =s21_G00_79_001Stream::iterator;
		return s21_G00_79_001;
	}
@SuppressWarnings("unused")
	private int getSubjectBestLineNumber(IMessageBlock context) {
		IMessageBlock block = context;
		int lineNumber = block.getFirstLine();
		Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
		return lineNumber;
	}

@SuppressWarnings("unused")
	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock block = context;
		IMessageBlock root = block;
		Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
		// Index 0 of the block is the code compared with "31" below.
		Stream<IMessageFieldAlphanum> s21_G00_78_001Stream = blockStream.map(b -> b.getField(0))
			.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull)
;
		IMessageFieldAlphanum	s21_G00_78_001 =s21_G00_78_001Stream.findFirst().orElse(null);
		Stream<IMessageBlock> blockStream1 = block == null ? Stream.empty() : Stream.of(block);
		// Each collection from getBlock(0) is flattened, without nulls, into a list, so the
		// presence test sees every child together.
		Stream<IMessageBlock> s21_G00_79Stream = blockStream1 == null ? Stream.empty() : blockStream1.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
		Iterable<IMessageBlock>	s21_G00_79 = s21_G00_79Stream.collect(Collectors.toList());
		IRuleResult ruleResult = null;
		Boolean result = false;

		// Any code other than "31" passes at once. With "31", the result rests only on isPresent
		// of the child list. For example, code "12" passes whatever the children are.
		result = !Operators.eq((IMessageField<?>)s21_G00_78_001 , "31") || BuiltinFunctions.isPresent(s21_G00_79);
		if (result.booleanValue()) {
			ruleResult = fr.brisalor.saturne.validator.engine.IRule.SUCCESS;
		} else if (getSubject(context) == null) {
			IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new fr.brisalor.saturne.validator.engine.RuleFailure(this, subject, context, MESSAGE);
		} else {
			@SuppressWarnings("unchecked")
			IMessageField<?> subject = getSubject(context).iterator().hasNext()? (IMessageField<?>)getSubject(context).iterator().next() : null;
			// No child has an alphanumeric field 0, so the failure gets an empty subject field at
			// the block's first line.
			if (subject == null) {
				subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new fr.brisalor.saturne.validator.engine.RuleFailure(this, subject, context, MESSAGE);
			} else {
				ruleResult = new fr.brisalor.saturne.validator.engine.RuleFailure(this, subject, context, MESSAGE);
			}
		}
		return ruleResult;
	}


	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		// Yields "S21.G00.79.001/CCH-11": the code is keyed on the child field, although the rule
		// runs on the parent block.
		return "S21.G00.79.001"+"/"+"CCH-11";
	}

	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
