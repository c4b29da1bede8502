/*
 * Validates one message block. When Operators.eq finds the block's alphanumeric field at index 9
 * equal to "02", a check runs on the first child block in list 3 that has an alphanumeric field at
 * index 3. BuiltinFunctions.substring, called with bounds 1 and 3, must give "986", "987" or
 * "988". In every other case the result is true. run gathers both fields with single-use streams
 * and returns SUCCESS or a RuleFailure with MESSAGE. The private getSubject re-reads field 9 so
 * the failure points at it.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.dsl.runtime.BuiltinFunctions;
import fr.brisalor.saturne.validator.SequentialLocalizer;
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
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Fields are fixed at construction and run keeps only locals, so the instance holds no per-block
 * state.
 */
public class RuleS20_G00_05_010_SIG_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 34;
	/**
	 * Text attached to every RuleFailure this rule returns.
	 */
	public static final String MESSAGE = "Vous avez indiqué comme devise de la déclaration le franc Pacifique. Ceci n'est pas possible pour des codes postaux différents de \"986\", \"987\" et \"988\".";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	
	public RuleS20_G00_05_010_SIG_11(StandardAccessor modelAccessor) {
		{
			this.context = modelAccessor.getBlockDescription("S20.G00.05");
			// The subject code ends in 010 while run reads getField(9), the same one-below offset
			// used by the sibling rules.
			this.subject = modelAccessor.getFieldDescription("S20.G00.05.010");
			this.messageElementFactory = new MessageElementFactory(modelAccessor);
			this.modelAccessor = modelAccessor;
			this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
			// Reported by getCriticity; a failure here is marked not blocking.
			this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
		}//constructor
	}
	/* Begin implement IRule */
	
	public int getUniqueId() {
		return ID;
	}
	
	public BlockDescription getContext() {
		return this.context;
	}
	
	public FieldDescription getSubject() {
		return this.subject;
	}
	
	/**
	 * Re-reads field 9 for the failure report; null when the block is null or the field is missing
	 * or not alphanumeric.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
		final IMessageBlock ctxt = context; 
		

		
		
		
		IMessageFieldAlphanum s20_G00_05_010 = null;
		
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		
		Stream<IMessageFieldAlphanum> s20_G00_05_010Stream =
			(Stream<IMessageFieldAlphanum>) ctxtStream.
				map( b -> {return b.getField(9);}).
				filter(IMessageFieldAlphanum.class::isInstance).
				map(IMessageFieldAlphanum.class::cast).
				filter(Objects::nonNull);
		s20_G00_05_010 = s20_G00_05_010Stream.findFirst().orElse(null);
		return s20_G00_05_010;
	}
	
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();	
	}
	
	@Override
	public IRuleResult run(final IMessageBlock context) {
		final IMessageBlock ctxt = context; 
		final IMessageBlock root = ctxt; 
		

		
		
		
		
		
		IMessageFieldAlphanum s20_G00_05_010 = null;
		IMessageFieldAlphanum s21_G00_06_005 = null;
		
		// A null context becomes an empty stream, so both findFirst calls give null instead of
		// throwing.
		Stream<IMessageBlock> ctxtStream = ctxt == null? Stream.empty() : Stream.of(ctxt);
		
		Stream<IMessageFieldAlphanum> s20_G00_05_010Stream =
			(Stream<IMessageFieldAlphanum>) ctxtStream.
				map( b -> {return b.getField(9);}).
				filter(IMessageFieldAlphanum.class::isInstance).
				map(IMessageFieldAlphanum.class::cast).
				filter(Objects::nonNull);
		s20_G00_05_010 = s20_G00_05_010Stream.findFirst().orElse(null);
		// A fresh stream is required: the first one was consumed by findFirst and cannot be
		// traversed again.
		Stream<IMessageBlock> ctxtStream1 = ctxt == null? Stream.empty() : Stream.of(ctxt);
			// Only one level down here: list 3 is flattened and null entries are dropped.
			Stream<IMessageBlock> _s21_G00_06Stream =
				/* block */ ctxtStream1.
					map( b ->  b.getBlock(3)).flatMap(Collection::stream).
					filter(Objects::nonNull);
				Stream<IMessageFieldAlphanum> s21_G00_06_005Stream =
					/* repeated field */ _s21_G00_06Stream.
						map( b -> {return b.getField(3);}).
						filter(IMessageFieldAlphanum.class::isInstance).
						map(IMessageFieldAlphanum.class::cast).
						filter(Objects::nonNull);
				// Only the first child block with an alphanumeric field 3 is checked; later blocks
				// in list 3 are never read, and with none the value is null.
				s21_G00_06_005 = s21_G00_06_005Stream.findFirst().orElse(null);
		
		IRuleResult ruleResult = null;
		
		Boolean result = false;
		
		// Worked case: field 9 holds "01", eq is false, and the ternary gives true without
		// touching the other field. With "02", the substring of field 3 taken with bounds 1 and 3
		// is tested by Operators.in against the three listed codes.
		result = (Operators.eq(s20_G00_05_010, "02")?Operators.in(BuiltinFunctions.substring(s21_G00_06_005, BigDecimal.valueOf(1L), BigDecimal.valueOf(3L)), Arrays.asList("986", "987", "988")):true);
	
		// Only a false result builds a failure, and getSubject(context) walks the block again to
		// choose what the failure is attached to.
		if (result) {
			ruleResult = SUCCESS;
		}
		else if (getSubject(context) == null) {
			// it is probably a missing field
			@SuppressWarnings("unchecked")
			/* the fullQualifiedId of the subject is obtainable by getSubject().getFullQualifiedId() */
			IMessageField<String> subject = (IMessageField<String>) messageElementFactory.
					createMessageField(getSubject().getFullQualifiedId(), null, 
							new SequentialLocalizer(getSubjectBestLineNumber(context)));
			// The failure is attached to a field built with the subject's full qualified id and a
			// null value, located at the context's first line.
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		}
		else {
			// The field actually read from the block is attached, so the failure refers to the
			// compared element.
			ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
		}
		return ruleResult;
	}
	
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}
	
	/* End implement IRule */
	
	@Override
	public String getCode() {
		// Code string pairing the subject field code with the check name; getUniqueId gives the
		// numeric id.
		return "S20.G00.05.010/SIG-11";
	}

	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}
	
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
