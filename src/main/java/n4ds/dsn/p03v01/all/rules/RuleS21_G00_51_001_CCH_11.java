/*
 * Checks an S21.G00.51 block against data found above and beside it. run reads the block's own
 * fields, climbs five parent levels to an S20.G00.05 ancestor for a reference date, and collects
 * the S21.G00.40 child blocks of the block's grandparent. The rule is only tested when the block
 * has type "002", a nonzero amount, and a start date in the same month and year as the ancestor's
 * date. In that case, each S21.G00.40 child whose index 8 field matches the block's S21.G00.51.010
 * must have a start date no later than two days after S21.G00.51.001. Private helpers each pull
 * one typed field from a block by position, and a failure is reported on the S21.G00.51.001 field,
 * or on a placeholder at the block's first line when that field cannot be read.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

public class RuleS21_G00_51_001_CCH_11 implements IRuleWithId, StructureConstants {


    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Value returned by getUniqueId; the textual code returned by getCode identifies the rule
     * separately.
     */
    public static final int ID = 325;
    /**
     * Text attached to every RuleFailure built by run, whichever subject field the failure
     * carries.
     */
    public static final String MESSAGE = "Vous avez renseigné une rémunération d\'un montant non nul et de type \"Salaire brut servant aux calculs des droits de l\'Assurance chômage\" avec une période de paie dont le début est antérieur de plus de deux jours à la date de début de contrat. Ceci n\'est admis que dans la limite d\'une tolérance de 2 jours.";
    /**
     * Looked up as "S20.G00.05", the ancestor that run reaches through five getParent steps; it is
     * only exposed through getDeepestAncestor.
     */
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;
	
	/**
	 * Resolves the block and field descriptions once from the model accessor, so run only deals
	 * with message data; criticity is fixed to BLOCKING.
	 */
	public RuleS21_G00_51_001_CCH_11(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.51");
		this.subject = modelAccessor.getFieldDescription("S21.G00.51.001");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
		ruleCriticity = RuleCriticity.BLOCKING;
	}
	
	@Override
	public int getUniqueId() {
		return ID;
	}

	@Override
	public BlockDescription getContext() {
		return context;
	}

	@Override
	public FieldDescription getSubject() {
		return subject;
	}
	
	/**
	 * Returns the block's field at index 0 (S21.G00.51.001) when it is a date field. It returns
	 * null when the block is null, the field is missing or the field has another type, and run
	 * uses that null to decide whether it needs a placeholder subject.
	 */
	private 
	IMessageFieldDate getSubject(IMessageBlock context) {
		IMessageBlock block = context;
		IMessageFieldDate s21_G00_51_001 = null;
		Stream<IMessageBlock> blockStream = (block == null)? Stream.empty() : Stream.of(block);
		
		Stream<IMessageFieldDate> s21_G00_51_001Stream = blockStream.map((b)->b.getField(0))
				.filter(IMessageFieldDate.class::isInstance)
				.map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);
		
		s21_G00_51_001 = s21_G00_51_001Stream.findFirst().orElse(null);
		return s21_G00_51_001;
	}
	
	/**
	 * Gives the line used to place a placeholder subject; it calls getFirstLine on the block, so
	 * the block must not be null.
	 */
	private
	int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

    /**
     * Reads the date at index 0 of one S21.G00.40 child, returning null when the child is absent
     * or the field is not a date; the predicate in run calls it again on each use instead of
     * keeping the result.
     */
    private 
    IMessageFieldDate s21_G00_40_001From(IMessageBlock block) {
    	IMessageFieldDate s21_G00_40_001 = null;
		Stream<IMessageBlock> blockStream = (block == null)? Stream.empty() : Stream.of(block);
		
		Stream<IMessageFieldDate> s21_G00_40_001Stream = blockStream.map((b)->b.getField(0))
				.filter(IMessageFieldDate.class::isInstance)
				.map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);		
		s21_G00_40_001 = s21_G00_40_001Stream.findFirst().orElse(null);
		return s21_G00_40_001;
    }
    
    /**
     * Reads index 8 of one S21.G00.40 child as an alphanumeric field, or null; run compares this
     * value with the block's S21.G00.51.010 to choose which children are checked.
     */
    private 
    IMessageFieldAlphanum s21_G00_40_009From(IMessageBlock block) {
    	IMessageFieldAlphanum s21_G00_40_009 = null;
		Stream<IMessageBlock> blockStream = (block == null)? Stream.empty() : Stream.of(block);
		
		Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = blockStream.map((b)->b.getField(8))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);		
		s21_G00_40_009 = s21_G00_40_009Stream.findFirst().orElse(null);
		return s21_G00_40_009;
    }
    
	/**
	 * Gathers every input into locals first and then evaluates a single boolean: true returns
	 * IRule.SUCCESS and false returns a RuleFailure carrying MESSAGE.
	 */
	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock root = context;
		
		// Each lookup builds a fresh stream from root because a Java stream can be consumed only
		// once. A null root gives an empty stream, so the local ends up null instead of throwing.
		// Index 3 holds S21.G00.51.011, the type code tested against "002".
		Stream<IMessageBlock> rootStream = (root == null)? Stream.empty() : Stream.of(root);
		Stream<IMessageFieldAlphanum> s21_G00_51_011Stream = rootStream.map((b)->b.getField(3))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);		
		IMessageFieldAlphanum s21_G00_51_011 = s21_G00_51_011Stream.findFirst().orElse(null);
		
		Stream<IMessageBlock> rootStream1 = (root == null)? Stream.empty() : Stream.of(root);
		// Index 5 holds the numeric S21.G00.51.013 amount, which must differ from zero for the
		// children to be checked.
		Stream<IMessageFieldNum> s21_G00_51_013Stream = rootStream1.map((b)->b.getField(5))
				.filter(IMessageFieldNum.class::isInstance)
				.map(IMessageFieldNum.class::cast)
				.filter(Objects::nonNull);		
		IMessageFieldNum s21_G00_51_013 = s21_G00_51_013Stream.findFirst().orElse(null);
		
		Stream<IMessageBlock> rootStream2 = (root == null)? Stream.empty() : Stream.of(root);
		Stream<IMessageFieldDate> s21_G00_51_001Stream = rootStream2.map((b)->b.getField(0))
				.filter(IMessageFieldDate.class::isInstance)
				.map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);		
		IMessageFieldDate s21_G00_51_001 = s21_G00_51_001Stream.findFirst().orElse(null);
		
		// climb from S21.G00.51 up to the S20.G00.05 ancestor block
		Stream<IMessageBlock> rootStream3 = (root == null)? Stream.empty() : Stream.of(root);
		// Each getParent step drops nulls, so when the parent chain is shorter than five levels
		// the stream ends empty and s20_G00_05_005 stays null.
		Stream<IMessageBlock> _s21_G00_50Stream = rootStream3.map((b)->b.getParent())
				.filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_50Stream.map((b)->b.getParent())
				.filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_30Stream.map((b)->b.getParent())
				.filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map((b)->b.getParent())
				.filter(Objects::nonNull);
		Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map((b)->b.getParent())
				.filter(Objects::nonNull);
		// Index 4 of the fifth ancestor is the reference date whose month and year must match
		// those of S21.G00.51.001.
		Stream<IMessageFieldDate> s20_G00_05_005Stream = _s20_G00_05Stream.map((b)->b.getField(4))
				.filter(IMessageFieldDate.class::isInstance)
				.map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);		
		IMessageFieldDate s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);
		
		Stream<IMessageBlock> rootStream4 = (root == null)? Stream.empty() : Stream.of(root);
		Stream<IMessageBlock> _s21_G00_50Stream1 = rootStream4.map((b)->b.getParent())
				.filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_30Stream1 = _s21_G00_50Stream1.map((b)->b.getParent())
				.filter(Objects::nonNull);
		// Two parent levels up, child list 2 of that block is flattened into the S21.G00.40 blocks
		// that Operators.every later iterates; null entries are dropped.
		Stream<IMessageBlock> s21_G00_40Stream = (_s21_G00_30Stream1 == null)? Stream.<IMessageBlock>empty() : _s21_G00_30Stream1.map((b)->b.getBlock(2))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Iterable<IMessageBlock> s21_G00_40 = s21_G00_40Stream.collect(Collectors.toList());
		
		Stream<IMessageBlock> rootStream5 = (root == null)? Stream.empty() : Stream.of(root);
		Stream<IMessageBlock> _s21_G00_50Stream2 = rootStream5.map((b)->b.getParent())
				.filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_30Stream2 = _s21_G00_50Stream2.map((b)->b.getParent())
				.filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_40Stream = (_s21_G00_30Stream2 == null)? Stream.<IMessageBlock>empty() : _s21_G00_30Stream2.map((b)->b.getBlock(2))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = _s21_G00_40Stream.map((b)->b.getField(8))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		Iterable<IMessageFieldAlphanum> s21_G00_40_009 = s21_G00_40_009Stream.collect(Collectors.toList());
		
		Stream<IMessageBlock> rootStream6 = (root == null)? Stream.empty() : Stream.of(root);
		// Index 2 holds S21.G00.51.010, which a child's index 8 field must equal for that child's
		// start date to be checked.
		Stream<IMessageFieldAlphanum> s21_G00_51_010Stream = rootStream6.map((b)->b.getField(2))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_51_010 = s21_G00_51_010Stream.findFirst().orElse(null);
		
		Stream<IMessageBlock> rootStream7 = (root == null)? Stream.empty() : Stream.of(root);
		Stream<IMessageBlock> _s21_G00_50Stream3 = rootStream7.map((b)->b.getParent())
				.filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_30Stream3 = _s21_G00_50Stream3.map((b)->b.getParent())
				.filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_40Stream1 = (_s21_G00_30Stream3 == null)? Stream.<IMessageBlock>empty() : _s21_G00_30Stream3.map((b)->b.getBlock(2))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Stream<IMessageFieldDate> s21_G00_40_001Stream = _s21_G00_40Stream1.map((b)->b.getField(0))
				.filter(IMessageFieldDate.class::isInstance)
				.map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);
		Iterable<IMessageFieldDate> s21_G00_40_001 = s21_G00_40_001Stream.collect(Collectors.toList());

		IRuleResult ruleResult = null;
			
		Boolean result = false;
		// && binds tighter than ?:, so all six tests together form the guard, and if any of them
		// fails the result is true without looking at the children. Only when the type is "002",
		// the amount is nonzero, both dates are non-empty and S21.G00.51.001 and S20.G00.05.005
		// share a month and year does Operators.every over the S21.G00.40 list decide the result.
		result = 
			BuiltinFunctions.isPresent(s21_G00_51_011) && 
			Operators.in((IMessageField)s21_G00_51_011, Arrays.asList(new String[]{ "002" } ))  && 
			Operators.neq((IMessageField)s21_G00_51_013,BigDecimal.valueOf(0.0)) && 
			ExternalFunctions.notEmptyDate((s21_G00_51_001 == null)? null : s21_G00_51_001) && 
			ExternalFunctions.notEmptyDate((s20_G00_05_005 == null)? null : s20_G00_05_005) && 
			Operators.eq(BuiltinFunctions.monthAndYear((s21_G00_51_001 == null)? null : s21_G00_51_001),BuiltinFunctions.monthAndYear((s20_G00_05_005 == null)? null : s20_G00_05_005)) ? Operators.every(s21_G00_40,new Predicate<IMessageBlock>() {
					// Children whose index 8 field differs from S21.G00.51.010, or whose start
					// date is empty, are accepted; the rest need a start date no later than
					// S21.G00.51.001 plus 2 days. With a pay period starting on day 10, a child
					// start on day 12 passes (12 <= 12) and one on day 13 fails.
					@Override
					public boolean test(IMessageBlock child) {
						boolean result = 
							Operators.eq((IMessageField)s21_G00_40_009From(child), (IMessageField)s21_G00_51_010) ? 
							ExternalFunctions.notEmptyDate((s21_G00_40_001From(child) == null)? null : s21_G00_40_001From(child)) ? Operators.le((IMessageField)s21_G00_40_001From(child),BuiltinFunctions.addDays((s21_G00_51_001 == null)? null : s21_G00_51_001,BigDecimal.valueOf(2))) : true : true;
						return result;
					}
				}) : true;
		
		if (result) {
			ruleResult = IRule.SUCCESS;
	
		}
		else if (this.getSubject(context) == null){
			// When S21.G00.51.001 is missing or not a date, a field with a null value is built
			// from the subject's qualified id and placed at the block's first line, so the failure
			// still points to a location.
			IMessageField<?> subject= messageElementFactory.createMessageField(
 			this.getSubject().getFullQualifiedId(),
 			null,
 			new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this,subject,context,MESSAGE);
		}
		else {
			// Otherwise the failure points at the block's actual S21.G00.51.001 field.
			ruleResult = new RuleFailure(this,this.getSubject(context),context,MESSAGE);
		}

		return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.51.001/CCH-11";
	}

	/**
	 * Always throws, so callers cannot use this rule to list the data it reads.
	 */
	@Override
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn\'t be used");
	}

	/**
	 * Returns the S20.G00.05 description, the highest ancestor that run reads data from.
	 */
	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
