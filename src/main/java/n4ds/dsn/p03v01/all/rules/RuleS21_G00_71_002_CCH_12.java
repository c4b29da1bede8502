/*
 * Checks, for one block passed to run, that the code read from field 0 of each child block
 * returned by getBlock(7) is either "90000" in every child or in none of them. run collects those
 * child blocks into a list, then tests every ordered pair with nested Operators.every calls,
 * reading each code through s21_G00_71_002From. On failure, the private getSubject(IMessageBlock)
 * supplies the first such field to attach to the RuleFailure; when there is none, a placeholder
 * field located at the block's first line is built through MessageElementFactory. The other
 * methods return the rule's fixed identity: ID, code, criticity, and context and subject
 * descriptions.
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

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * <div><b>Règle:</b></div>
 * L’employeur ne peut pas cumuler pour un contrat de travail une affiliation à une retraite complémentaire et <br/>
 * une absence de retraite complémentaire pour un même contrat de travail
 * <div><b>Message:</b></div>
 * Vous ne pouvez déclarer simultanément pour un contrat de travail une absence de retraite complémentaire et <br/>
 * une affiliation à une retraite complémentaire.
 * <div><b>Constitution du champ contrôlé:</b></div>
 * pour tous les S21.G00.71 que l'on trouve, on cherche le champs S21.G00.71.002 
 * @see RuleS21_G00_71_002_CCH_12#s21_G00_71_002From(IMessageBlock)
 * si il y a un "90000" on doit ne trouver que des "90000" tous les autres champs. 
 */
public class RuleS21_G00_71_002_CCH_12 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	/**
	 * Numeric identifier returned by getUniqueId; the textual code is returned separately by
	 * getCode.
	 */
	public static final int ID = 469;
	/**
	 * Text attached to every RuleFailure this rule produces, whichever failure branch builds it.
	 */
	public static final String MESSAGE = "Vous ne pouvez déclarer simultanément pour un contrat de travail une absence de retraite complémentaire et une affiliation à une retraite complémentaire.";
	private final MessageElementDescription deepestAncestor;
	@SuppressWarnings("unused")
	private final StandardAccessor modelAccessor;
	
	/**
	 * Descriptions are resolved once from the accessor: the rule is evaluated on blocks of the
	 * S21.G00.40 description, while the subject it reports is the S21.G00.71.002 field
	 * description.
	 */
	public RuleS21_G00_71_002_CCH_12(StandardAccessor modelAccessor){
		this.context = modelAccessor.getBlockDescription("S21.G00.40");
		this.subject = modelAccessor.getFieldDescription("S21.G00.71.002");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor= modelAccessor.getFieldDescription("S21.G00.40");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}
	
	public int getUniqueId(){
		return ID;
	}

	public BlockDescription getContext() {
		return this.context;
	}

	public FieldDescription getSubject() {
		return this.subject;
	}

	/**
	 * Builds a lazy chain over the child blocks from getBlock(7), keeping field 0 of each when it
	 * is an IMessageFieldAlphanum; a null context gives an empty sequence, and the returned
	 * Iterable is itself never null. The Iterable wraps one stream, so only its first iterator()
	 * call can succeed, which is why run calls this method again each time it needs a fresh
	 * iterator.
	 */
	private Iterable<IMessageFieldAlphanum> getSubject(IMessageBlock context){
			Iterable<IMessageFieldAlphanum> s21_G00_71_002 = null;
			Stream<IMessageBlock> blockStream = context == null ? Stream.empty() : Stream.of(context);
			Stream<IMessageBlock> _s21_G00_71Stream = blockStream == null ? Stream.empty() : blockStream.map(b -> b.getBlock(7)).flatMap(Collection::stream).filter(Objects::nonNull);

			Stream<IMessageFieldAlphanum> s21_G00_71_002Stream = _s21_G00_71Stream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

			s21_G00_71_002  =  s21_G00_71_002Stream::iterator;

			return s21_G00_71_002 ;
	}
	/**
	 * Returns the block's first line, used to place a placeholder subject field when a failure has
	 * no real field to point to.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context){
			int lineNumber = context.getFirstLine();
			Stream<IMessageBlock> blockStream = context == null ? Stream.empty() : Stream.of(context);

			return lineNumber;
	}

	/**
	 * The IMessageFieldAlphanum associated with the <code>block</code>
	 * @param block
	 * @return first IMessageFieldAlphanum of the <code>block</code>
	 */
	private IMessageFieldAlphanum s21_G00_71_002From(IMessageBlock block) {
		// Yields null when the block is null, or when its field 0 is absent or not alphanumeric,
		// so the comparison in run receives null in those cases.
		IMessageFieldAlphanum s21_G00_71_002 = null;
		Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
					
		Stream<IMessageFieldAlphanum> s21_G00_71_002Stream = blockStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_71_002 = s21_G00_71_002Stream.findFirst().orElse(null);
		return s21_G00_71_002;
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		IRuleResult ruleResult = null;
		Boolean result = Boolean.valueOf(false);

		IMessageBlock root = context;


		Stream<IMessageBlock> blockStream = context == null ? Stream.empty() : Stream.of(context);
		// Flattens the collection returned by getBlock(7) into single child blocks and drops null
		// entries.
		Stream<IMessageBlock> s21_G00_71Stream = blockStream == null ? Stream.empty() : blockStream.map(b -> b.getBlock(7)).flatMap(Collection::stream).filter(Objects::nonNull);

		// Collected into a list because the nested every calls iterate it once per outer element;
		// a stream could not be traversed again.
		Iterable<IMessageBlock> s21_G00_71  = s21_G00_71Stream.collect(Collectors.toList());
		
		// A second stream is built because a Java stream can be consumed only once.
		Stream<IMessageBlock> blockStream1 = context == null ? Stream.empty() : Stream.of(context);
		Stream<IMessageBlock> _s21_G00_71Stream = blockStream1 == null ? Stream.empty() : blockStream1.map(b -> b.getBlock(7)).flatMap(Collection::stream).filter(Objects::nonNull);

		Stream<IMessageFieldAlphanum> s21_G00_71_002Stream = _s21_G00_71Stream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

		Iterable<IMessageFieldAlphanum> s21_G00_71_002  = s21_G00_71_002Stream.collect(Collectors.toList());
		
		
	
		// Appel à l'algo.
		
		result = Operators.every(s21_G00_71, new Predicate<IMessageBlock>() {

			// Outer loop: each child block in turn is compared against all child blocks, including
			// itself.
			@Override
			public boolean test(IMessageBlock outer) {

				boolean result = Operators.every(s21_G00_71, new Predicate<IMessageBlock>() {

					@Override
					public boolean test(IMessageBlock inner) {
						// When the outer code equals "90000", the inner code must equal it too;
						// otherwise the pair passes. Example with codes ["90000", "RETC"]: outer
						// "90000" against inner "RETC" gives false, so the rule fails. With
						// ["RETC", "RETC"], no outer code matches and the result is true. With
						// ["90000", "90000"], every pair passes. The cost grows with the square of
						// the number of child blocks.
						boolean result = Operators.eq((IMessageField) s21_G00_71_002From(outer), "90000") ? Operators.eq((IMessageField) s21_G00_71_002From(inner), "90000") :
							true;
						return result;
					}
				});
				return result;
			}
		});
		
		
		// On failure, the first alphanumeric field found is reported as the subject; if none
		// exists, a field with a null value is created for the subject description at the
		// context's first line.
		if (result){
			ruleResult = IRule.SUCCESS;
		}
		else{
			if (this.getSubject(context) == null){
				IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure((IRule)this, (IMessageField) subject, context, MESSAGE);
			}
			else{

				// getSubject is called once for the check and once for the read, so that each call
				// gets its own stream-backed iterable.
				IMessageField<?> subject = this.getSubject(context).iterator().hasNext() ? (IMessageField<?>) this.getSubject(context).iterator().next() : null;

				if (subject == null) {
					subject = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
					ruleResult = new RuleFailure((IRule)this, (IMessageField) subject, context, MESSAGE);
				} else {
					ruleResult = new RuleFailure((IRule)this, (IMessageField) subject, context, MESSAGE);
				}
			}
		}
		return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		// Textual code made of the subject field identifier and the control name; it differs from
		// the numeric ID 469.
		return "S21.G00.71.002/CCH-12";
	}

	public List<FieldDescription> getUsedData() {
		// pas utilisé dans le cas présent.
		throw new UnsupportedOperationException("shouldn't be used");
	}
	
	/**
	 * Returns the description resolved for "S21.G00.40" in the constructor.
	 */
	public MessageElementDescription getDeepestAncestor(){
		return deepestAncestor;
	}

}
