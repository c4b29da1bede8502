/*
 * Checks an S21.G00.78 block so that, if any of its child S21.G00.79 blocks has "23" in its first
 * field, that child is the only S21.G00.79 block under this parent. run collects the non-null
 * children at block position 0 and compares every pair of them. It fails as soon as a child coded
 * "23" meets a different child. On failure, the result is attached to the first non-null type
 * field among the children, or to an empty placeholder at the parent's first line when none
 * exists. The constructor resolves the model descriptions once and fixes the criticity at
 * NOT_BLOCKING.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.dsl.runtime.BuiltinFunctions;
import fr.brisalor.saturne.validator.engine.IRuleWithId;
import fr.brisalor.saturne.validator.message.MessageElementFactory;
import fr.brisalor.saturne.validator.message.Operators;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.List;

public class RuleS21_G00_79_001_SIG_11 implements IRuleWithId, StructureConstants
{
	private final fr.brisalor.saturne.RuleCriticity ruleCriticity;

	private final BlockDescription context;

	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	/**
	 * Numeric identifier returned by getUniqueId, distinct from the textual code from getCode.
	 */
	public static final int ID = 442;

	/**
	 * Fixed French text shown with each failure, explaining that a "23" component must stand alone
	 * under its parent.
	 */
	public static final String MESSAGE = "Vous avez rattaché au même bloc \"Base assujettie - S21.G00.78\" plusieurs blocs \"Composant de base assujettie - S21.G00.79\" dont l\'un d\'entre eux contient une rubrique \"Type de composant de base assujettie - S21.G00.79.001\"  renseignée du code \"23 - Sans composant de base assujettie en paie\". Ceci n\'est pas admis. \nSi vous déclarez un bloc \"Composant de base assujettie - S21.G00.79\" avec le code \"23 - Sans composant de base assujettie en paie\" au niveau de la rubrique \"Type de composant de base assujettie - S21.G00.79.001\", celui ci doit être l\'unique bloc \"Composant de base assujettie\" enfant du bloc \"Base assujettie - S21.G00.78\" auquel il est rattaché. ";

	private final MessageElementDescription deepestAncestor;

	private final fr.brisalor.saturne.api.model.access.StandardAccessor modelAccessor;

	/**
	 * Unlike the other checks, the context is the parent S21.G00.78 block, while the subject is
	 * the type field of its children.
	 */
	public RuleS21_G00_79_001_SIG_11(final StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.78");
		this.subject = modelAccessor.getFieldDescription("S21.G00.79.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.78");
		this.ruleCriticity = fr.brisalor.saturne.RuleCriticity.NOT_BLOCKING;
	}

	public int getUniqueId()
	{
		return ID;
	}

	public BlockDescription getContext()
	{
		return context;
	}

	public FieldDescription getSubject()
	{
		return subject;
	}

	@SuppressWarnings("unused")
	private Iterable<IMessageFieldAlphanum> getSubject(final IMessageBlock context)
	{								
		IMessageBlock ctxt = context;
		Iterable<IMessageFieldAlphanum> s21_G00_79_001 = null;

		// Guava's concat flattens the children at block position 0, and filter with notNull drops
		// null entries. For a null parent the result is an empty list.
		final Iterable<IMessageBlock> s21_G00_79 = ctxt == null ? java.util.Collections.<IMessageBlock>emptyList() : com.google.common.collect.Iterables.filter(com.google.common.collect.Iterables.concat(ctxt.getBlock(0)), com.google.common.base.Predicates.notNull());

		// The result is a lazy Guava view mapping each child to its field at position 0, with null
		// fields removed. It is recomputed on each iteration and is never null itself.
		s21_G00_79_001 = com.google.common.collect.Iterables.filter(com.google.common.collect.Iterables.concat(com.google.common.collect.Iterables.transform(s21_G00_79, 
				new com.google.common.base.Function<IMessageBlock, IMessageFieldAlphanum>() {
			@Override
			public IMessageFieldAlphanum apply(final IMessageBlock arg0) {
				return (IMessageFieldAlphanum)(arg0.getField(0));
			}
		})), com.google.common.base.Predicates.notNull());

		return s21_G00_79_001;
	}

	private int getSubjectBestLineNumber(final IMessageBlock context)
	{		
		IMessageBlock ctxt = context;
		// The line number is always the parent's first line, read before anything else; a null
		// context fails here.
		int lineNumber = ctxt.getFirstLine();

		final Iterable<IMessageBlock> s21_G00_79 = ctxt == null ? java.util.Collections.<IMessageBlock>emptyList() : com.google.common.collect.Iterables.filter(com.google.common.collect.Iterables.concat(ctxt.getBlock(0)), com.google.common.base.Predicates.notNull());

		return lineNumber;
	}

	/**
	 * Reads a child's type field, returning null for a null child; the predicate in run calls it
	 * on each outer block.
	 */
	private IMessageFieldAlphanum s21_G00_79_001From(IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_79_001 = null;
		s21_G00_79_001 = (IMessageFieldAlphanum)(ctxt == null ? null : ctxt.getField(0));
		return s21_G00_79_001;
	}				

	@Override
	public fr.brisalor.saturne.validator.engine.IRuleResult run(final IMessageBlock context) {
		{
			fr.brisalor.saturne.validator.engine.IRuleResult ruleResult = null;
			Boolean result = false;

			IMessageBlock ctxt = context;
			final IMessageBlock root = ctxt;

			// s21_G00_79 is a live filtered view, so each pass of the nested loops below iterates
			// the parent's children again.
			final Iterable<IMessageBlock> s21_G00_79 = ctxt == null ? java.util.Collections.<IMessageBlock>emptyList() : com.google.common.collect.Iterables.filter(com.google.common.collect.Iterables.concat(ctxt.getBlock(0)), com.google.common.base.Predicates.notNull());

			ctxt = context;
			Iterable<IMessageBlock> blocks79 = ctxt == null ? java.util.Collections.<IMessageBlock>emptyList() : com.google.common.collect.Iterables.filter(com.google.common.collect.Iterables.concat(ctxt.getBlock(0)), com.google.common.base.Predicates.notNull());

			Iterable<IMessageFieldAlphanum> s21_G00_79_001 = com.google.common.collect.Iterables.filter(com.google.common.collect.Iterables.concat(com.google.common.collect.Iterables.transform(blocks79, 
									new com.google.common.base.Function<IMessageBlock, IMessageFieldAlphanum>() {
								@Override
								public IMessageFieldAlphanum apply(final IMessageBlock arg0) {
									return (IMessageFieldAlphanum)(arg0.getField(0));
								}
					})), com.google.common.base.Predicates.notNull());

					// A block coded 23 must be the only S21.G00.79 block under its S21.G00.78 parent
					result = Operators.every(s21_G00_79, new com.google.common.base.Predicate<IMessageBlock>() {
						@Override
						public boolean apply(final IMessageBlock outerBlock) {							
							boolean result = Operators.every(s21_G00_79, new com.google.common.base.Predicate<IMessageBlock>() {
								@Override
								public boolean apply(final IMessageBlock innerBlock) {
									// Identity, not equality, is compared, so two distinct
									// children holding the same values still count as different
									// blocks.
									boolean result = 
											BuiltinFunctions.isPresent(s21_G00_79_001From(outerBlock)) &&
											Operators.eq((fr.brisalor.saturne.validator.message.api.IMessageField)s21_G00_79_001From(outerBlock), "23") 
											? outerBlock == innerBlock
													: true ;
											return result;
								}
							});
							return result;
						}
					});

					if(result)
					{
						ruleResult = fr.brisalor.saturne.validator.engine.IRule.SUCCESS;
					} else {
						// This branch reports a failure even when no child has a non-null type
						// field, using a placeholder at the parent's first line.
						if(getSubject(context) == null) {
							final IMessageField subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new fr.brisalor.saturne.validator.SequentialLocalizer(getSubjectBestLineNumber(context)));

							ruleResult = new fr.brisalor.saturne.validator.engine.RuleFailure(this, subject, context, MESSAGE);
						} else {
							// The failure is attached to the first non-null type field in
							// iteration order among the children.
							IMessageField subject = (IMessageField) com.google.common.collect.Iterables.getFirst(getSubject(context), null);
							if(subject == null) {
								subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new fr.brisalor.saturne.validator.SequentialLocalizer(getSubjectBestLineNumber(context)));
								ruleResult = new fr.brisalor.saturne.validator.engine.RuleFailure(this, subject, context, MESSAGE);
							} else
								ruleResult = new fr.brisalor.saturne.validator.engine.RuleFailure(this, subject, context, MESSAGE);
						}
					}

					return ruleResult;
		}

	}

	public fr.brisalor.saturne.RuleCriticity getCriticity()
	{
		return ruleCriticity;
	}

	@Override
	public String getCode()
	{
		return "S21.G00.79.001/SIG-11";
	}

	public List<FieldDescription> getUsedData()
	{
		// Always throws UnsupportedOperationException; the rule offers no list of used fields.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor()
	{
		// Returns the description resolved in the constructor under the code "S21.G00.78", the
		// same code as this rule's context block.
		return deepestAncestor;
	}
}
