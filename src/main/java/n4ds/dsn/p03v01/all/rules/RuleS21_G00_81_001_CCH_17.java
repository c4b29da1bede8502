/*
 * Checks one S21.G00.81 block against control S21.G00.81.001/CCH-17 and reports a blocking failure
 * when the check fails. The constructor resolves descriptions from the StandardAccessor once, and
 * run is then called for each block. Run reads the block's own first field, the first field of its
 * parent, and the blocks in the parent's getBlock(0) list. When the block's code is "018" or
 * "106", the parent must hold "03" and at least one of those child blocks must hold "01"; any
 * other code passes. A failure points at the block's field, or at an empty field built at the
 * block's first line when that field is absent.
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
 * Message refusé :
 * Vous n'avez pas déclaré une réduction générale dégressive unique des cotisations patronales ou une réduction générale dégressive unique des cotisations patronales de retraite complémentaire et le montant du SMIC retenu pour le calcul de la réduction générale dégressive unique des cotisations patronales de sécurité sociale, de retraite complémentaire et d'assurance chômage sous un même bloc parent "Base assujettie - S21.G00.78" de type "03 - Assiette brute déplafonnée". Ceci n'est pas admis.
 * Ce contrôle s'exécute si "S21.G00.81.001" vaut "018","106" 
 * Il faut alors "03" dans S21.G00.78.001 du bloc parent S21.G00.78 
 * Et "S21.G00.79.001" vaut "01" dans au moins un des blocs S21.G00.79 de ce même parent
 * Ce rejet est bloquant.
 */
public class RuleS21_G00_81_001_CCH_17 implements IRuleWithId, StructureConstants
{
	/**
	 * Set to BLOCKING in the constructor and returned by getCriticity.
	 */
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	/**
	 * Must stay equal to the literal returned by getUniqueId, because the two are not linked.
	 */
	public static final int ID = 510;
	public static final String MESSAGE = "Vous n'avez pas déclaré une réduction générale dégressive unique des cotisations patronales ou une réduction générale dégressive unique des cotisations patronales de retraite complémentaire et le montant du SMIC retenu pour le calcul de la réduction générale dégressive unique des cotisations patronales de sécurité sociale, de retraite complémentaire et d'assurance chômage sous un même bloc parent \"Base assujettie - S21.G00.78\" de type \"03 - Assiette brute déplafonnée\". Ceci n'est pas admis.";

	/**
	 * Describes S21.G00.78, the parent level that run reaches through getParent.
	 */
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_81_001_CCH_17(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.81");
		this.subject = modelAccessor.getFieldDescription("S21.G00.81.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.78");
		this.ruleCriticity = RuleCriticity.BLOCKING;

	}

	public int getUniqueId() {
		return 510;
	}

	public BlockDescription getContext() {
		return context;
	}

	public FieldDescription getSubject() {
		return subject;
	}

	/**
	 * Returns null when the context is null, when field 0 is missing, or when field 0 is not
	 * alphanumeric. Run relies on that null to decide whether it must build a placeholder field
	 * for the failure.
	 */
	private IMessageFieldAlphanum  getSubject(IMessageBlock $context)
	{
		IMessageBlock scope = $context;
		IMessageFieldAlphanum s21_G00_81_001 = null;
		s21_G00_81_001 = ((scope==null)? Stream.<IMessageBlock>empty(): Stream.of(scope))
				.map(b->b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull)
				.findFirst().orElse(null);
		return s21_G00_81_001;
	}

	/**
	 * Gives the localizer of a built field the line where the block starts, so the failure still
	 * points at the block.
	 */
	private int getSubjectBestLineNumber(IMessageBlock $context)
	{
		return $context.getFirstLine();
	}


	/**
	 * Does the same field-0 extraction as getSubject, applied to each child block tested by the
	 * predicate in run.
	 */
	private IMessageFieldAlphanum s21_G00_79_001From(IMessageBlock scope) {
		IMessageFieldAlphanum s21_G00_79_001 = null;
		s21_G00_79_001 = ((scope == null) ? Stream.<IMessageBlock>empty() : Stream.of(scope))
				.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull)
				.findFirst().orElse(null);
		return s21_G00_79_001;
	}

	@Override
	public IRuleResult run(IMessageBlock $context) {
		IMessageBlock scope = $context;
		IMessageBlock root = scope;
		IMessageFieldAlphanum s21_G00_81_001 = null;
		s21_G00_81_001 = ((scope==null)? Stream.<IMessageBlock>empty(): Stream.of(scope))
				.map(b->b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull)
				.findFirst().orElse(null);
		IMessageFieldAlphanum s21_G00_78_001 = null;
		// Reads the type code from the parent's field 0; it stays null when the block has no
		// parent.
		s21_G00_78_001 = ((scope==null)? Stream.<IMessageBlock>empty(): Stream.of(scope))
				.map(b->b.getParent()).filter(Objects::nonNull)
				.map(b->b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull)
				.findFirst().orElse(null);
		// Flattens the parent's getBlock(0) collection and drops null entries. With no parent the
		// list is empty, so Operators.some finds nothing.
		Iterable<IMessageBlock> s21_G00_79 = ((scope==null)? Stream.<IMessageBlock>empty(): Stream.of(scope))
				.map(b->b.getParent()).filter(Objects::nonNull)
				.map(b->b.<IMessageBlock>getBlock(0)).<IMessageBlock>flatMap(Collection::stream).filter(Objects::nonNull)
				.collect(Collectors.toList());
		Iterable<IMessageFieldAlphanum> s21_G00_79_001 = ((scope==null)? Stream.<IMessageBlock>empty(): Stream.of(scope))
				.map(b->b.getParent()).filter(Objects::nonNull)
				.map(b->b.<IMessageBlock>getBlock(0)).<IMessageBlock>flatMap(Collection::stream).filter(Objects::nonNull)
				.map(b->b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull)
				.collect(Collectors.toList());
		IRuleResult ruleResult = null;
		Boolean result;
		result = false;
		// Example: with code "018", parent "03" and child values "02" and "01", the check passes.
		// With parent "02", or with no child holding "01", it fails. With code "059" the ternary
		// yields true and the rule does not apply.
		result = ((Operators.in((IMessageField)  s21_G00_81_001, Arrays.asList("018","106"))?
				(Operators.eq((IMessageField)  s21_G00_78_001, "03"))&&(Operators.some(s21_G00_79, new Predicate<IMessageBlock>() {
					@Override
					public boolean test (IMessageBlock block) {
						boolean result = Operators.eq((IMessageField)  s21_G00_79_001From(block), "01");
						return result;
					}
				})):true));
		// Only a true result gives IRule.SUCCESS; both other branches build a RuleFailure with
		// MESSAGE.
		if (result)
		{
			ruleResult = IRule.SUCCESS;
		}
		else if (getSubject($context)==null)
		{
			// Builds a field with a null value under the subject's full id, so the RuleFailure
			// always has a field to attach to.
			IMessageField<?> subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),null,new SequentialLocalizer(getSubjectBestLineNumber($context)));
			ruleResult = new RuleFailure(this, (IMessageField)  subject,$context,MESSAGE);
		}
		else
		{
			// The block's own field is present, so the failure is attached to it directly.
			ruleResult = new RuleFailure(this, (IMessageField)  getSubject($context),$context,MESSAGE);
		}    
		return ruleResult;
	}

	public RuleCriticity getCriticity()
	{
		return this.ruleCriticity;
	}

	@Override
	public String getCode() {
		// The code combines the subject id with the control name CCH-17.
		return "S21.G00.81.001/CCH-17";
	}

	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	/**
	 * Returns the S21.G00.78 description resolved in the constructor.
	 */
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
