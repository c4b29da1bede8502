/*
 * Blocking check on an S21.G00.52 block. When its first field (52.001) holds "003" or "004", at
 * least one S21.G00.40 block taken from the context's grandparent must satisfy three conditions:
 * its ninth field (40.009) equals the context's fifth field (52.006), it has an S21.G00.62 child,
 * and that child's second field (62.002) is "038" or "099". The constructor resolves the context,
 * subject and ancestor descriptions once from the accessor. run then walks the message tree
 * through single-element streams, evaluates the condition, and returns SUCCESS or a RuleFailure
 * carrying MESSAGE. Any other 52.001 value passes without inspecting the 40 blocks.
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

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Only run reads message data; every other member returns values fixed in the constructor.
 */
public class RuleS21_G00_52_001_CCH_22 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 317;
	public static final String MESSAGE = "Vous avez déclaré une prime, gratification ou indemnité de type \"003 - Indemnité légale de mise à la retraite par l'employeur\" ou \"004 - Indemnité conventionnelle de mise à la retraite par l'employeur\" sans avoir renseigné un motif de rupture du contrat à \"038 - mise à la retraite par l'employeur\" ou \"099 - Annulation\". Ceci n'est pas admis.";

	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	/**
	 * Descriptions are looked up by dotted identifier once per rule instance, and the criticity is
	 * always BLOCKING.
	 */
	public RuleS21_G00_52_001_CCH_22(StandardAccessor modelAccessor){
		this.context =                modelAccessor.getBlockDescription(		"S21.G00.52");
		this.subject =                modelAccessor.getFieldDescription(		"S21.G00.52.001");
		this.messageElementFactory =  new MessageElementFactory(                modelAccessor);
		this.modelAccessor =          modelAccessor;

		this.deepestAncestor = modelAccessor.getFieldDescription(	"S21.G00.30");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	public int getUniqueId(){
		return ID;
	}

	public BlockDescription getContext() {
		return context;
	}


	public FieldDescription getSubject() {
		return subject;
	}

	/**
	 * Returns field index 0 of the block (52.001) only when it is alphanumeric; a null block or a
	 * non-alphanumeric field gives null, which run uses to decide whether a placeholder subject
	 * must be built.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock startBlock = context;

		Stream<IMessageBlock> startStream = (startBlock == null) ? Stream.empty() : Stream.of(startBlock);
		Stream<IMessageFieldAlphanum> subjectStream = startStream.map(b -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		IMessageFieldAlphanum subjectField = subjectStream.findFirst().orElse(null);
		return subjectField;
	}

	/**
	 * Gives the position for a fabricated subject field; context must be non-null here.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}


	//Getters on each field in the rule condition

	//getter field code 40 009 from source context
	private IMessageFieldAlphanum s21_G00_40_009From(IMessageBlock ctxt){
		IMessageFieldAlphanum code40_009 = null;

		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Index 8 is the ninth field, 40.009; a field that is not alphanumeric is treated the same
		// as an absent one and yields null.
		Stream<IMessageFieldAlphanum> code40_009Stream = ctxtStream.map(b -> b.getField(8))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);

		code40_009 = code40_009Stream.findFirst().orElse(null);

		return code40_009;
	}

	/**
	 * Takes the first non-null child from the child list at index 2 of the 40 block; a null block
	 * or an empty list gives null, which isPresent in run turns into a failed candidate.
	 */
	private IMessageBlock s21_G00_62From(IMessageBlock ctxt){
		IMessageBlock block62 = null;

		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> block62Stream = ctxtStream.map(b -> b.getBlock(2)) //40 => 62
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);

		block62 = block62Stream.findFirst().orElse(null);
		return block62;
	}

	//getter field code 62 002 from source context
	private IMessageFieldAlphanum s21_G00_62_002From(IMessageBlock ctxt){
		IMessageFieldAlphanum field62_002 = null;

		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> block62Stream = ctxtStream.map(b -> b.getBlock(2)) //40 => 62
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);

		// The 62 children are scanned in order and the first one whose second field is
		// alphanumeric wins, so later 62 children are never compared against "038"/"099".
		Stream<IMessageFieldAlphanum> field62_002Stream = block62Stream.map(b -> b.getField(1))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);

		field62_002 = field62_002Stream.findFirst().orElse(null);
		return field62_002;
	}

	@Override
	public IRuleResult run(IMessageBlock context) {

		IMessageBlock startBlock = context;
		IMessageBlock root = startBlock;
		
		// Subject getters
		Stream<IMessageBlock>        startStream = (startBlock == null) ? Stream.empty() : Stream.of(startBlock);
		// Same lookup as getSubject(context): field index 0, the value tested against "003"/"004".
		Stream<IMessageFieldAlphanum> subjectStream = startStream.map(b -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		IMessageFieldAlphanum subjectField = subjectStream.findFirst().orElse(null);
		
		//Getters

		//******     get Code40 blocks (children of the grandparent).      ******
		startStream = (startBlock == null) ? Stream.empty() : Stream.of(startBlock);
		// Climbs two levels, from the 52 block to its grandparent; if either parent is missing the
		// stream empties and group40Blocks ends up with no candidates.
		Stream<IMessageBlock>        parentStream = startStream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock>        grandparentStream = parentStream.map(b -> b.getParent()).filter(Objects::nonNull);

		Stream<IMessageBlock> group40Stream = grandparentStream == null ? Stream.empty() : grandparentStream.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);

		// Collected into a list because a Stream can be traversed only once, while Operators.some
		// takes an Iterable.
		Iterable<IMessageBlock> group40Blocks = group40Stream.collect(Collectors.toList());

		//******      get Code40.009 Stream.  ******

		startStream = (startBlock == null) ? Stream.empty() : Stream.of(startBlock);
		parentStream = startStream.map(b -> b.getParent()).filter(Objects::nonNull);
		grandparentStream = parentStream.map(b -> b.getParent()).filter(Objects::nonNull);

		Stream<IMessageBlock> group40StreamWithinCode62 = grandparentStream == null ? Stream.empty() : grandparentStream.map(b -> b.getBlock(2))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);

		Stream<IMessageFieldAlphanum> codes40_009Stream = group40StreamWithinCode62.map(b -> b.getField(8))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);

		Iterable<IMessageFieldAlphanum> codes40_009 = codes40_009Stream.collect(Collectors.toList());

		//******      get Code52.006 Stream.  ******

		startStream = (startBlock == null) ? Stream.empty() : Stream.of(startBlock);
		// Index 4 is 52.006, the value each candidate's 40.009 must equal.
		Stream<IMessageFieldAlphanum> field52_006Stream = startStream.map(b -> b.getField(4))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		IMessageFieldAlphanum field52_006 = field52_006Stream.findFirst().orElse(null);

		//******     get Code62 Stream.  ******

		startStream = (startBlock == null) ? Stream.empty() : Stream.of(startBlock);
		parentStream = startStream.map(b -> b.getParent()).filter(Objects::nonNull);
		grandparentStream = parentStream.map(b -> b.getParent()).filter(Objects::nonNull);

		Stream<IMessageBlock> block62Stream = grandparentStream == null ? Stream.empty() : grandparentStream.map(b -> b.getBlock(2))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull)
				.map(b -> b.getBlock(2)) //40 => 62
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);

		Iterable<IMessageBlock> blocks62 = block62Stream.collect(Collectors.toList());

		//******      get Code62_002 Stream.    ******
		startStream = (startBlock == null) ? Stream.empty() : Stream.of(startBlock);
		parentStream = startStream.map(b -> b.getParent()).filter(Objects::nonNull);
		grandparentStream = parentStream.map(b -> b.getParent()).filter(Objects::nonNull);

		block62Stream = grandparentStream == null ? Stream.empty() : grandparentStream.map(b -> b.getBlock(2))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull)
				.map(b -> b.getBlock(2)) //40 => 62
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);

		Stream<IMessageFieldAlphanum> field62_002Stream = block62Stream.map(b -> b.getField(1))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);

		Iterable<IMessageFieldAlphanum> codes62_002 = field62_002Stream.collect(Collectors.toList());


		//CCH rule condition:
		IRuleResult ruleResult = null;
		Boolean result = false;
		// If 52.001 is not "003"/"004" the ternary yields true and no 40 block is examined.
		// Example: 52.001 = "003" and 52.006 = "X", with one 40 block whose 40.009 is "X" and
		// whose first 62 child has 62.002 "038". some finds that candidate, result is true, and
		// the rule succeeds. If that 62.002 were "001" instead, no candidate would match and the
		// rule would fail.
		result = Operators.in(subjectField, Arrays.asList("003","004")) ?  Operators.some(group40Blocks,
					          new Predicate<IMessageBlock>(){@Override
							         public boolean test(IMessageBlock candidate) {
								         // All three tests must hold on the same candidate, so a
								         // matching 40.009 on one 40 block and a "038" on another
								         // does not satisfy the rule.
								         boolean result = Operators.eq(s21_G00_40_009From(candidate), field52_006)
									         && BuiltinFunctions.isPresent(s21_G00_62From(candidate))
								 	         && Operators.in(s21_G00_62_002From(candidate),Arrays.asList("038","099"));
								 return result;
							 }}) : true;

		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(context) == null) {
			// Builds a null-valued field under the subject's full identifier, placed at the
			// context block's first line, so the failure still carries a location.
			IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(
					this.getSubject().getFullQualifiedId(),
					null,
					new SequentialLocalizer(this.getSubjectBestLineNumber(context)));

			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		} else {
			// When the subject field exists, the failure is attached directly to it.
			ruleResult = new RuleFailure(this, (IMessageField<?>) getSubject(context), context, MESSAGE);
		}
		return ruleResult;
	}

	public RuleCriticity getCriticity() { return ruleCriticity; }

	@Override
	public String getCode() { return "S21.G00.52.001/CCH-22"; }

	public List<FieldDescription> getUsedData(){
		throw new UnsupportedOperationException("shouldn't be used");
	}

	/**
	 * Returns the S21.G00.30 description resolved in the constructor.
	 */
	public MessageElementDescription getDeepestAncestor(){ return deepestAncestor;}
}
