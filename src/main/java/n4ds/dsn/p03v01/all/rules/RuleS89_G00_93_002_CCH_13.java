/*
 * Blocking check on one S89.G00.93 block: when field S89.G00.93.002 holds "03", fields 003, 006
 * and 009 must all be present, and any other case passes. The constructor resolves the block and
 * subject descriptions once from the accessor. run then reads the four fields by position from the
 * block it is given, evaluates the condition, and returns IRule.SUCCESS or a RuleFailure carrying
 * MESSAGE. The failure is attached to the block's 002 field or, when that cannot be read, to a
 * field created with no value at the block's first line.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

public class RuleS89_G00_93_002_CCH_13 implements IRuleWithId, StructureConstants
	{
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	// The unique ID of the rule
	public static final int ID = 684;
	/**
	 * Passed unchanged as the failure text of every RuleFailure built in run.
	 */
	public static final String MESSAGE = "Vous avez déclaré un  « Type d’erreur – S89.G00.93.002 » avec la valeur « 03 – cas d’indu avec montant net fiscal du mois courant négatif » sans déclarations des rubriques « Régularisation du montant net fiscal du revenu versé - S89.G00.93.003 », « Taux déclaré le mois de l’erreur – S89.G00.93.006 » et « Régularisation du montant soumis au PAS - S89.G00.93.009 ». Ceci n'est pas admis.";

	// The defining element of the abstract grouping element from where the rule logic is performed.
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
		
	/**
	 * Descriptions are looked up by identifier once here, so run only reads values; the criticity
	 * is fixed to BLOCKING for every instance.
	 */
	public RuleS89_G00_93_002_CCH_13(StandardAccessor accessor)
		{
		this.context = accessor.getBlockDescription("S89.G00.93");
		this.subject = accessor.getFieldDescription("S89.G00.93.002");
		this.messageElementFactory = new MessageElementFactory(accessor);
		this.modelAccessor = accessor;
		this.deepestAncestor = accessor.getFieldDescription("S89.G00.93");
		this.ruleCriticity = RuleCriticity.BLOCKING;
		}

	public int getUniqueId()
		{
		return ID;
		}

	public BlockDescription getContext()
		{
		return context;
		}
	
	/**
	 * Returns the subject's description; the private overload below returns the subject field read
	 * from a given block instead.
	 */
	public FieldDescription getSubject()
		{
		return this.subject;
		}

	/** Return the first occurrence of the subject of the rule.
	*/
	private IMessageFieldAlphanum getSubject(IMessageBlock context)
		{
		IMessageBlock localContext = context;
		IMessageFieldAlphanum $S89_G00_93_002 = null;
		Stream<IMessageBlock> $S89_G00_93_002Contexts = Optional.ofNullable(localContext).map(Stream::of).orElse(Stream.empty());
		Stream<IMessageFieldAlphanum> $S89_G00_93_002Stream = $S89_G00_93_002Contexts.map($b -> $b.getField(1))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		$S89_G00_93_002 = $S89_G00_93_002Stream.findFirst().orElse(null);
		return $S89_G00_93_002 ;
		}

	/**
	 * Gives the line where a generated subject field is placed; the block must not be null here.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context)
		{
		return context.getFirstLine();
		}	

	@Override
	public IRuleResult run(IMessageBlock context)
		{
		IMessageBlock localContext = context;
		IMessageBlock localRoot = localContext;
		Stream<IMessageBlock> $S89_G00_93_002Contexts = Optional.ofNullable(localContext).map(Stream::of).orElse(Stream.empty());
		Stream<IMessageFieldAlphanum> $S89_G00_93_002Stream = $S89_G00_93_002Contexts.map($b -> $b.getField(1))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		IMessageFieldAlphanum $S89_G00_93_002 = $S89_G00_93_002Stream.findFirst().orElse(null);
		Stream<IMessageBlock> $S89_G00_93_003Contexts = Optional.ofNullable(localContext).map(Stream::of).orElse(Stream.empty());
		Stream<IMessageFieldNum> $S89_G00_93_003Stream = $S89_G00_93_003Contexts.map($b -> $b.getField(2))
			.filter(IMessageFieldNum.class::isInstance)
			.map(IMessageFieldNum.class::cast)
			.filter(Objects::nonNull);
		IMessageFieldNum $S89_G00_93_003 = $S89_G00_93_003Stream.findFirst().orElse(null);
		Stream<IMessageBlock> $S89_G00_93_006Contexts = Optional.ofNullable(localContext).map(Stream::of).orElse(Stream.empty());
		Stream<IMessageFieldNum> $S89_G00_93_006Stream = $S89_G00_93_006Contexts.map($b -> $b.getField(5))
			.filter(IMessageFieldNum.class::isInstance)
			.map(IMessageFieldNum.class::cast)
			.filter(Objects::nonNull);
		IMessageFieldNum $S89_G00_93_006 = $S89_G00_93_006Stream.findFirst().orElse(null);
		Stream<IMessageBlock> $S89_G00_93_009Contexts = Optional.ofNullable(localContext).map(Stream::of).orElse(Stream.empty());
		Stream<IMessageFieldNum> $S89_G00_93_009Stream = $S89_G00_93_009Contexts.map($b -> $b.getField(8))
			.filter(IMessageFieldNum.class::isInstance)
			.map(IMessageFieldNum.class::cast)
			.filter(Objects::nonNull);
		IMessageFieldNum $S89_G00_93_009 = $S89_G00_93_009Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean localResult = Boolean.valueOf(false);
		// The three other fields are required only when 002 is present and equal to "03".
		// Otherwise the ternary yields true without looking at them. Example: 002 = "03" with 003
		// and 009 filled but 006 missing gives false and a failure, while 002 = "01" gives true
		// whatever the rest holds.
		localResult = BuiltinFunctions.isPresent($S89_G00_93_002) && Operators.eq($S89_G00_93_002, "03") ? BuiltinFunctions.isPresent($S89_G00_93_003) && BuiltinFunctions.isPresent($S89_G00_93_006) && BuiltinFunctions.isPresent($S89_G00_93_009): true;
		if(localResult)
			{
			ruleResult = IRule.SUCCESS;
			}
		else
			{
			// If the subject cannot be read from the block, a field with no value is built from
			// the subject's full identifier and located at the block's first line, so the failure
			// still points somewhere.
			if (getSubject(context) == null)
				{
				IMessageField<?> subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
				}
			else
				{
				ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
				}
			}

		return ruleResult;
		}

	public RuleCriticity getCriticity()
		{
		return ruleCriticity;
		}

	@Override
	public String getCode()
		{
		// Textual rule code pairing the subject field with the check label, separate from the
		// numeric ID.
		return "S89.G00.93.002/CCH-13";
		}

	/**
	 * Always throws UnsupportedOperationException, so callers cannot use it to learn which fields
	 * run reads (002, 003, 006 and 009).
	 */
	public List<FieldDescription> getUsedData()
		{
		throw new UnsupportedOperationException("shouldn't be used");
		}

	/**
	 * Returns the description resolved in the constructor under identifier S89.G00.93.
	 */
	public MessageElementDescription getDeepestAncestor()
		{
		return this.deepestAncestor;
		}
	}
