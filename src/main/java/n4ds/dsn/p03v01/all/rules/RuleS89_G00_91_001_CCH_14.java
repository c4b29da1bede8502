/*
 * Blocking rule run on an S89.G00.91 block. It rejects the block when three things hold: the
 * parent block's first field equals "08", the block's own first field is present, and blocks are
 * found three levels below the parent. The constructor resolves the context, subject and
 * deepest-ancestor descriptions once from the StandardAccessor. run then reads both first fields,
 * walks block indexes 3, 1 and 6 under the parent, and combines the results in one boolean. A
 * failure points at the block's first field, or at a placeholder field built by the factory when
 * that field is missing or not alphanumeric.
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

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RuleS89_G00_91_001_CCH_14 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	
	/**
	 * Numeric identifier returned by getUniqueId, separate from the textual code returned by
	 * getCode.
	 */
	public final static int ID = 628;
	
	/**
	 * Fixed failure text used by both RuleFailure branches in run.
	 */
	public final static String MESSAGE = "Vous avez déclaré deux individus dans votre signalement Amorçage des données variable. Ceci n'est pas admis.";
	
	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;
	
	
	public RuleS89_G00_91_001_CCH_14(StandardAccessor modelAccessor) {
		super();
		this.context  = modelAccessor.getBlockDescription("S89.G00.91");
		this.subject  = modelAccessor.getFieldDescription("S89.G00.91.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// Resolved from the S20.G00.05 identifier; run itself reads the parent block's first field
		// for the "08" comparison.
		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	public 	int getUniqueId() {
		return ID;
	}

	public BlockDescription getContext() {
		return context;
	}

	public FieldDescription getSubject() {
		return subject;
	}

	/**
	 * Returns field index 0 only when it is alphanumeric. A null block, or a field of another
	 * type, gives null, which run treats as a missing subject.
	 */
	@SuppressWarnings("null")
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageFieldAlphanum s89_G00_91_001 = null;


			
		Stream<IMessageFieldAlphanum> s89_G00_91_001Stream = null;
		s89_G00_91_001Stream = Stream.ofNullable(context)
				.map(b -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull)
		;
		
		s89_G00_91_001 = s89_G00_91_001Stream.findFirst().orElse(null);
		
			
			
		
		return s89_G00_91_001;
	}

	/**
	 * Locates a placeholder subject at the block's first line; the block must be non-null.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
	// Fallback sur la ligne de contexte
		return context.getFirstLine();
	}
	
	/**
	 * Evaluates one S89.G00.91 block and returns either SUCCESS or a blocking RuleFailure carrying
	 * MESSAGE.
	 */
	@Override
	public IRuleResult run(IMessageBlock context) {
	
		IRuleResult ruleResult = null;
		final RuleS89_G00_91_001_CCH_14 ruleInstance = this;  
		
	
 

	IMessageFieldAlphanum s89_G00_91_001;
	IMessageFieldAlphanum s20_G00_05_001;
	Boolean result = false;  

			
		Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = null;
		// The parent's first field, kept only if alphanumeric; a null context or a block without a
		// parent leaves it null.
		s20_G00_05_001Stream = Stream.ofNullable(context)
				.map(b -> b.getParent())
				.filter(Objects::nonNull)
				.map(b -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull)
		;
		
		s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse(null);
		
			
			

		Stream<IMessageFieldAlphanum> s89_G00_91_001Stream = null;
		s89_G00_91_001Stream = Stream.ofNullable(context)
				.map(b -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull)
		;
		
		s89_G00_91_001 = s89_G00_91_001Stream.findFirst().orElse(null);
		
			
			

		// Blocs S21.G00.30 des individus déclarés sous le parent S20.G00.05
		Stream<IMessageBlock> s21_G00_30Stream = null;
		// Flattens every index-3 child of the parent, then each of their index-1 children, then
		// each of their index-6 children, dropping null entries at every level.
		s21_G00_30Stream = Stream.ofNullable(context)
				.map(b -> b.getParent())
				.filter(Objects::nonNull)
				.map(b -> b.getBlock(3))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull)
				.map(b -> b.getBlock(1))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull)
				.map(b -> b.getBlock(6))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull)
		;

		// Collected into a list because a stream can be consumed only once, and isAbsent receives
		// it as an Iterable.
		Iterable<IMessageBlock> s21_G00_30 = s21_G00_30Stream.collect(Collectors.toList());
		
		
		
		
		
	// && binds tighter than ?:, so this reads (parent field eq "08" && subject present) ?
	// isAbsent(blocks) : true. Example: a parent field of "08", a present subject and one
	// collected block give false, hence a failure. A parent field of "01" gives true whatever was
	// collected.
	result = Operators.eq((IMessageField) s20_G00_05_001, "08") && BuiltinFunctions.isPresent(s89_G00_91_001)? BuiltinFunctions.isAbsent(s21_G00_30) : true;


	
	if(result)
			ruleResult = SUCCESS;
	else if(getSubject(context) == null) {
		IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null,
				new SequentialLocalizer(getSubjectBestLineNumber(context)));
		
		ruleResult = new RuleFailure(this, (IMessageField<?>) subject,
			context, MESSAGE);
	}
	else {
		// Subject present: the failure is attached to the actual first field.
		ruleResult = new RuleFailure(ruleInstance, (IMessageField<?>) getSubject(context),
				context, MESSAGE);
	}


		return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S89.G00.91.001/CCH-14";
	}

	/**
	 * Throws UnsupportedOperationException on every call, so no caller can obtain used data from
	 * this rule.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
