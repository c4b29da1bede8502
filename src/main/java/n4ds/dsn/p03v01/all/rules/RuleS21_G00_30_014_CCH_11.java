/*
 * Cross-checks two fields of a S21.G00.30 block: a code read at index 13 and a number taken from
 * the field at index 5. It reports a blocking failure when the pair falls into one of three
 * excluded combinations. run extracts both fields and passes the digitStr result of the index-5
 * field through Operators.let into a function that returns false for an excluded pair. On failure
 * the private getSubject reads the index-13 field again so the failure points at it, or at a
 * placeholder on the block's first line when it is missing.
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

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;

@SuppressWarnings("all")
public class RuleS21_G00_30_014_CCH_11 implements IRuleWithId, StructureConstants
{
	private final RuleCriticity ruleCriticity;

	private final BlockDescription context;
	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	public static final int ID = 146;
	public static final String MESSAGE = "Le code de département de naissance correspond à un département qui n'existait pas au moment ou le salarié est né. Se reporter au cahier technique, rubrique S21.G00.30.014 pour plus de précisions.";

	/**
	 * Looked up with the block id S21.G00.30 and returned as is by getDeepestAncestor.
	 */
	private final MessageElementDescription deepestAncestor;

	//Collection model accessor to access the metamodel informations
	private final StandardAccessor modelAccessor;

	/**
	 * Resolves the descriptions once and keeps the accessor; criticity is always BLOCKING for this
	 * rule.
	 */
	public RuleS21_G00_30_014_CCH_11(StandardAccessor modelAccessor)
	{
		context = modelAccessor.getBlockDescription("S21.G00.30");
		subject = modelAccessor.getFieldDescription("S21.G00.30.014");

		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;

		deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");

		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	@Override
	public int getUniqueId()
	{
		return ID;
	}

	@Override
	public BlockDescription getContext()
	{
		return this.context;
	}

	@Override
	public FieldDescription getSubject()
	{
		return subject;
	}

	@SuppressWarnings("unchecked")
	private IMessageFieldAlphanum getSubject(IMessageBlock context)
	{
		IMessageFieldAlphanum _result = null;
		IMessageFieldAlphanum s21_G00_30_014;
		{
			Stream<IMessageBlock> blockStream = context == null ? Stream.empty() : Stream.of(context);

			Stream<IMessageFieldAlphanum> s21_G00_30_014Stream = blockStream.map(b -> b.getField(13)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
			s21_G00_30_014 = s21_G00_30_014Stream.findFirst().orElse(null);
		}
		_result = s21_G00_30_014;

		return _result;
	}

	/**
	 * Gives the placeholder's line when the subject cannot be read; context must be non-null.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context)
	{
		return context.getFirstLine();
	}

	@Override
	@SuppressWarnings("unchecked")
	public IRuleResult run(IMessageBlock context)
	{
		IRuleResult _result = null;
		IMessageBlock _root = context;
		IMessageFieldAlphanum s21_G00_30_006;
		{
			// A null block yields an empty stream, so both operands become null rather than
			// throwing.
			Stream<IMessageBlock> blockStream = context == null ? Stream.empty() : Stream.of(context);

			// Index 5 holds the second operand; only the number that digitStr derives from it
			// takes part in the test.
			Stream<IMessageFieldAlphanum> s21_G00_30_006Stream=blockStream.map(b -> b.getField(5)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
			s21_G00_30_006=s21_G00_30_006Stream.findFirst().orElse(null);
		}
		IMessageFieldAlphanum s21_G00_30_014;
		{
			Stream<IMessageBlock> blockStream = context == null ? Stream.empty() : Stream.of(context);

			Stream<IMessageFieldAlphanum> s21_G00_30_014Stream = blockStream.map(b -> b.getField(13)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
			s21_G00_30_014 = s21_G00_30_014Stream.findFirst().orElse(null);
		}
		Boolean result = false;
		{
			// digitStr is called with 5 and 4 on the index-5 field. Operators.let binds that
			// result to value for the function below, whose Boolean becomes the rule's verdict.
			result=(Operators.let(BuiltinFunctions.digitStr((IMessageField<?>)s21_G00_30_006 , BigDecimal.valueOf(5) , BigDecimal.valueOf(4)) , new Function<BigDecimal, Boolean>() {
						@Override
						public Boolean apply(BigDecimal value){
							// There are three excluded cases: code 2A or 2B with value not ge
							// 1976, code 20 with value not lt 1976, and code 96 with value not lt
							// 1968. For example, 2A with 1970 fails and 2A with 1976 passes; 20
							// with 1975 passes and 20 with 1976 fails; 96 with 1967 passes and 96
							// with 1968 fails. Any other code passes whatever the value.
							if (((Operators.in((IMessageField<?>)s21_G00_30_014 , Arrays.asList(new String[]{"2A", "2B"}))) && (!Operators.ge(value, BigDecimal.valueOf(1976)))) || ((Operators.eq((IMessageField<?>)s21_G00_30_014 , "20")) && (!Operators.lt(value, BigDecimal.valueOf(1976)))) || ((Operators.eq((IMessageField<?>)s21_G00_30_014 , "96")) && (!Operators.lt(value, BigDecimal.valueOf(1968)))))
							{
								return false;
							}
							else
							{
								return true;
							}
						}
					}));
		}


		if (result)
		{
			_result = IRule.SUCCESS;
		}
		else if (this.getSubject(context) == null)
		{		IMessageField<?> subject = messageElementFactory.createMessageField(
								this.getSubject().getFullQualifiedId(),
								null,
								new SequentialLocalizer(this.getSubjectBestLineNumber(context)));

			// The placeholder has a null value and sits at the block's first line, so the failure
			// is still tied to a line.
			_result = new RuleFailure(this, subject, context, MESSAGE);
		}
		else
		{
			// The code field could be read, so the failure names it even when the number from
			// index 5 caused the rejection.
			_result = new RuleFailure(this, this.getSubject(context), context, MESSAGE);
		}

		return _result;
	}

	@Override
	public RuleCriticity getCriticity()
	{
		return this.ruleCriticity;
	}

	@Override
	public String getCode()
	{
		return "S21.G00.30.014/CCH-11";
	}

	@Override
	public List<FieldDescription> getUsedData()
	{
		// No used-data list is provided; calling this always throws.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor()
	{
		return this.deepestAncestor;
	}
}
