/*
 * Checks one S21.G00.79 block against the base code in field 0 of its parent. When the parent's
 * code is "31", the block's own field 0 must be in a fixed list of component types. run reads both
 * fields, evaluates the condition once and returns SUCCESS or a BLOCKING RuleFailure carrying
 * MESSAGE. The failure points at the block's field 0. If that field is absent or not alphanumeric,
 * it points at an empty field built at the block's first line. The constructor looks up the
 * descriptions once.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.validator.SequentialLocalizer;
import fr.brisalor.saturne.validator.engine.IRuleResult;
import fr.brisalor.saturne.validator.engine.IRuleWithId;
import fr.brisalor.saturne.validator.message.MessageElementFactory;
import fr.brisalor.saturne.validator.message.Operators;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Stream;

@SuppressWarnings("unused")
public class RuleS21_G00_79_001_CCH_12 implements IRuleWithId, StructureConstants {

	private final fr.brisalor.saturne.RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	public static final int ID = 498;
	public static final String MESSAGE = "Soit vous avez renseigné un type de composant de base assujettie non compris entre \"10\" et \"21\", ou différent de \"23\" ou \"24\" pour une base assujettie de code \"31 - Eléments de cotisation Prévoyance, Santé, retraite supplémentaire\", soit vous avez renseigné une base assujettie de code différent de \"31 - Eléments de cotisation Prévoyance, Santé, retraite supplémentaire\" pour un type de composant de base assujettie compris entre \"10\" et \"21\", ou égal à \"23\" ou \"24\". Ceci n'est pas admis.";

	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_79_001_CCH_12(StandardAccessor modelAccessor) {
		// The context is the child block S21.G00.79, while deepestAncestor is its parent
		// S21.G00.78, the one level run climbs to.
		this.context = modelAccessor.getBlockDescription("S21.G00.79");
		this.subject = modelAccessor.getFieldDescription("S21.G00.79.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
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
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock block = context;
		IMessageFieldAlphanum	s21_G00_79_001 = null;
		Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
		Stream<IMessageFieldAlphanum> s21_G00_79_001Stream = blockStream.map(b -> b.getField(0))
			.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull)
;
		s21_G00_79_001 =s21_G00_79_001Stream.findFirst().orElse(null);
		return s21_G00_79_001;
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
		// One getParent step reaches the enclosing S21.G00.78 block, whose index 0 holds the base
		// code. If there is no parent, the stream ends empty and the code below stays null.
		Stream<IMessageBlock> _s21_G00_78Stream = blockStream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s21_G00_78_001Stream = _s21_G00_78Stream.map(b -> b.getField(0))
			.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull)
;
		IMessageFieldAlphanum	s21_G00_78_001 =s21_G00_78_001Stream.findFirst().orElse(null);
		Stream<IMessageBlock> blockStream1 = block == null ? Stream.empty() : Stream.of(block);
		Stream<IMessageFieldAlphanum> s21_G00_79_001Stream = blockStream1.map(b -> b.getField(0))
			.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull)
;
		IMessageFieldAlphanum	s21_G00_79_001 =s21_G00_79_001Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;

		// A parent code other than "31" passes the block. With "31", the block's own code must be
		// "10" through "21", "23" or "24", so "22" is left out. For example, a parent with "31"
		// and a child with "15" passes, while a child with "22" or "30" fails.
		result = !Operators.eq((IMessageField<?>)s21_G00_78_001 , "31") || Operators.some(s21_G00_79_001 , new Predicate<IMessageFieldAlphanum>() {
				@Override
				public boolean test(IMessageFieldAlphanum field) {
					boolean result= Operators.in((IMessageField<?>)field ,Arrays.asList("10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "23", "24"));
				return result;
			}
			});
		if (result.booleanValue()) {
			ruleResult = fr.brisalor.saturne.validator.engine.IRule.SUCCESS;
		} else if (getSubject(context) == null) {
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
		// Yields "S21.G00.79.001/CCH-12", the field id and the check code joined by a slash.
		return "S21.G00.79.001"+"/"+"CCH-12";
	}

	/**
	 * Every call throws, so this rule gives no list of its inputs.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
