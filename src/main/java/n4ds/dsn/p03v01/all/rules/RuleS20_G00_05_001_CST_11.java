/*
 * Blocking validation rule run on each S10.G00.00 block. run collects field 0 of every child block
 * in slot 3 of the context and passes that list to BuiltinFunctions.isPresent. A success returns
 * IRule.SUCCESS. Otherwise the result is a RuleFailure on the first collected field, or on a
 * placeholder field located at the context's first line when no field is found.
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
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@SuppressWarnings("all")
public class RuleS20_G00_05_001_CST_11 implements IRuleWithId, StructureConstants
{
	/**
	 * Set to BLOCKING in the constructor and returned unchanged by getCriticity.
	 */
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	
	/**
	 * Numeric id returned by getUniqueId.
	 */
	public final static int ID = 22;
	
	/**
	 * Text carried by every RuleFailure this rule returns.
	 */
	public final static String MESSAGE = "Si vous utilisez le dispositif Machine to machine pour transmettre vos DSN, chaque envoi ne peut contenir qu'une seule déclaration (S20)";
	
	/**
	 * Resolved with the same id as the context block and returned by getDeepestAncestor.
	 */
	private final MessageElementDescription deepestAncestor;

	
	private final StandardAccessor modelAccessor;
	
	/**
	 * Descriptions are looked up once from fixed ids, binding this instance to the given
	 * accessor's model.
	 */
	public RuleS20_G00_05_001_CST_11(final StandardAccessor modelAccessor)
	{
		this.context = modelAccessor.getBlockDescription("S10.G00.00");
		this.subject = modelAccessor.getFieldDescription("S20.G00.05.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S10.G00.00");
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
		return context;
	}
	
	@Override
	public FieldDescription getSubject()
	{
		return subject;
	}
	
	/**
	 * Returns a lazy Iterable over field 0 of each slot-3 child. The Iterable wraps a single
	 * stream, so a second iterator() call on the same object throws IllegalStateException; a
	 * caller needing two traversals calls this method again to get a new stream.
	 */
	private Iterable<IMessageFieldAlphanum> getSubject(final IMessageBlock context)
	{
		IMessageBlock ctxt = (IMessageBlock)context;
		Iterable<IMessageFieldAlphanum> s20_G00_05_001 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// flatMap merges the children of slot 3 into one stream; null children are dropped here
		// and non-alphanumeric fields by the next step.
		Stream<IMessageBlock> _s20_G00_05Stream = ctxtStream == null ? Stream.empty() : ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = _s20_G00_05Stream.map(b -> b.getField(0))
			.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s20_G00_05_001 = s20_G00_05_001Stream::iterator;

		return s20_G00_05_001;
	}

	
	/**
	 * Returns the context's first line as the location for a placeholder subject; the context must
	 * be non-null, since getFirstLine is called directly.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context)
	{
		IMessageBlock ctxt = (IMessageBlock)context;
		int lineNumber = ctxt.getFirstLine();
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);

		return lineNumber;
	}
	

	
	
	@Override
	public IRuleResult run(final IMessageBlock context)
	{
		IMessageBlock ctxt = (IMessageBlock)context;
		IMessageBlock root = ctxt;
		final Iterable<IMessageFieldAlphanum> s20_G00_05_001;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> _s20_G00_05Stream = ctxtStream == null ? Stream.empty() : ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = _s20_G00_05Stream.map(b -> b.getField(0))
			.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		// Unlike getSubject, run collects into a list, so the fields can be examined more than
		// once.
		s20_G00_05_001 = s20_G00_05_001Stream.collect(Collectors.toList());

		
		IRuleResult ruleResult = null;
		
		Boolean result = false;
		result = BuiltinFunctions.isPresent(s20_G00_05_001) ? BuiltinFunctions.isPresent(s20_G00_05_001) : true;
		
		// A success returns IRule.SUCCESS; any other outcome builds a RuleFailure tied to this
		// rule, a subject field and the context.
		if (result) ruleResult = IRule.SUCCESS;
		else  
			if (getSubject(context) == null) {
				IMessageField<?> subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject , context, MESSAGE);
			}
			else
			{
				// Two separate getSubject calls give two independent streams: one checks for any
				// field, the other takes the first, so the failure points at field 0 of the first
				// slot-3 block.
				IMessageField<?> subject = getSubject(context).iterator().hasNext() ? getSubject(context).iterator().next() : null;
				if (subject == null) {

					// No alphanumeric field 0 was found: a field with the subject's qualified id
					// and a null value, located at the context's first line, stands in as the
					// failure's subject.
					subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
					ruleResult = new RuleFailure(this, subject , context, MESSAGE);
				} else {
					ruleResult = new RuleFailure(this, subject, context, MESSAGE);
				}
			}

		
		

		return ruleResult;
	}
	
	@Override
	public RuleCriticity getCriticity()
	{
		return ruleCriticity;
	}
	
	@Override
	public String getCode()
	{
		// Code string identifying this rule, built from the subject id and the rule suffix.
		return "S20.G00.05.001/CST-11";
	}

	@Override
	public List<FieldDescription> getUsedData()
	{
		// Any call fails with UnsupportedOperationException; this rule does not report the data it
		// reads.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor()
	{
		return deepestAncestor;
	}
	
	
	
	

}
