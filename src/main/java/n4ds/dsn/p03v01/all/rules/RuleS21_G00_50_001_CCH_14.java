/*
 * Checks, for one S21.G00.30 block, that its S21.G00.50 children dated from a reference date
 * onward each have an S21.G00.58 child whose field 2 equals "03". The reference date is field 4 of
 * the ancestor three levels up. The check is skipped when the parent's field 2 is present and its
 * substring taken with arguments 1 and 2 is "98". run collects the S21.G00.50 children once and
 * decides which ones need the check from their own date and their siblings' dates. It stops at the
 * first block that fails, and that block's date field becomes the failure's subject. The From
 * helpers each read one element of a given block, giving null or an empty list for missing input.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@SuppressWarnings("unused")
public class RuleS21_G00_50_001_CCH_14 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;

	private final BlockDescription context;

	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	/** this rule Id */
    public final static int ID = 28;

    public final static String MESSAGE = "Vous avez déclaré un versement daté du mois principal déclaré ou du mois suivant sans un bloc enfant « Elément de revenu calculé en net - S21.G00.58 » de type « 03 - Montant net social » alors qu'il est obligatoire. Ceci n'est pas admis.";

	private MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	/**
	 * Ids of the blocks and fields that run walks through; getUsedData throws rather than return
	 * them.
	 */
	public final static String[] USED_DATA = {
		"S21.G00.11",
		"S21.G00.11.004",
		"S20.G00.05",
		"S20.G00.05.005",
		"S21.G00.30",
		"S21.G00.58",
		"S21.G00.58.003",
		"S21.G00.50",
		"S21.G00.50.001",

	};

	/**
	 * Constructor
	 */
	public RuleS21_G00_50_001_CCH_14(StandardAccessor modelAccessor) {
		// Scoped to the S21.G00.30 level while the subject is a field of its S21.G00.50 children,
		// so failures point one level below the context block.
		this.context = modelAccessor.getBlockDescription("S21.G00.30");
		this.subject = modelAccessor.getFieldDescription("S21.G00.50.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	/**
	 * Return the id of the rule
	 */
	@Override
	public int getUniqueId() { return ID; }

	@Override
	public List<FieldDescription> getUsedData() { throw new UnsupportedOperationException("shouldn't be used");	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

	/**
	 * Return the scope Block
	 *
	 * @return the scope Block
	 */
	@Override
	public BlockDescription getContext() { return context; }

	/**
	 * Returns the criticity of this rule
	 *
	 * @return the criticity of this rule
	 */
	@Override
	public RuleCriticity getCriticity() { return ruleCriticity; }

	@Override
	public String getCode() {
		return "S21.G00.50.001/CCH-14";
	}

	/**
	 * Return the subject Field/Block
	 *
	 * @return the subject Field/Block
	 */
	public FieldDescription getSubject() { return subject; }

	/**
	 * Lazily yields field 0 of each child in block list 3 when it is a date field. The Iterable
	 * wraps a single stream, so only its first iterator() call works, and run therefore calls
	 * getSubject again whenever it needs a new iterator.
	 */
	private Iterable<IMessageFieldDate> getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
		Iterable<IMessageFieldDate> s21_G00_50_001 = null;
		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> _s21_G00_50Stream = (ctxtStream == null) ? Stream.empty() : ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageFieldDate> s21_G00_50_001Stream = _s21_G00_50Stream.map(b -> b.getField(0))
		    .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
		    .filter(Objects::nonNull);
		s21_G00_50_001 = s21_G00_50_001Stream::iterator;
		return s21_G00_50_001;
	}

	/**
	 * Location for a placeholder subject: the context block's first line, so the block must be
	 * non-null.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		IMessageBlock ctxt = context;
		int lineNumber = ctxt.getFirstLine();
		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		return lineNumber;
	}

	/**
	 * Execute the rule and return Success Or Failure
	 *
	 * @param block the current scope Block
	 * @return Success or Failure
	 */
	@Override
	public IRuleResult run(IMessageBlock block) {
		IMessageBlock ctxt = block;
		IRuleResult ruleResult = null;
		Boolean result = true;
		IMessageBlock root = ctxt;
		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		// One parent up; field 2 there decides whether the whole check applies.
		Stream<IMessageBlock> _s21_G00_11Stream = ctxtStream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s21_G00_11_004Stream = _s21_G00_11Stream.map(b -> b.getField(2))
		    .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
		    .filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_11_004 = s21_G00_11_004Stream.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStream1 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> _s21_G00_11Stream1 = ctxtStream1.map(b -> b.getParent()).filter(Objects::nonNull);
		// Three parents up from the context gives the block whose field 4 is the reference date
		// for every comparison below.
		Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream1.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageFieldDate> s20_G00_05_005Stream = _s20_G00_05Stream.map(b -> b.getField(4))
		    .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
		    .filter(Objects::nonNull);
		IMessageFieldDate s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStream2 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> s21_G00_50Stream = (ctxtStream2 == null) ? Stream.empty() : ctxtStream2.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		// Collected into a List because the nested loops iterate it once per block, and a stream
		// can be consumed only once.
		Iterable<IMessageBlock> s21_G00_50 = s21_G00_50Stream.collect(Collectors.toList());
		IMessageField resRubAno = null;
		// Checking runs when the parent's field 2 is absent or its substring differs from "98";
		// otherwise result stays true.
		if (BuiltinFunctions.isAbsent(s21_G00_11_004) || Operators.neq(BuiltinFunctions.substring(s21_G00_11_004, BigDecimal.valueOf(1L), BigDecimal.valueOf(2L)), "98")) {
		    Iterator<IMessageBlock> blocs_50 = s21_G00_50.iterator();
		    while (blocs_50.hasNext()) {
		        IMessageBlock b_50 = blocs_50.next();
		        boolean b_50_sup_found = false;
		        // Looks for any sibling dated after the last day of the reference month. When the
		        // cursor reaches b_50 itself, it steps to the next block, or stops if b_50 is
		        // last, so b_50's own date is never counted.
		        Iterator<IMessageBlock> blocs_50_inf = s21_G00_50.iterator();
		        while (blocs_50_inf.hasNext()) {
		            IMessageBlock bl_50_inf = blocs_50_inf.next();
		            if (bl_50_inf == b_50) {
		                if (blocs_50_inf.hasNext()) {
		                    bl_50_inf = blocs_50_inf.next();
		                }
		                else {
		                    break;
		                }
		            }
		            if (Operators.gt(s21_G00_50_001From(bl_50_inf), BuiltinFunctions.lastDayOfMonth(s20_G00_05_005))) {
		                b_50_sup_found = true;
		                break;
		            }
		        }
		        // The && binds before the ||, so a block is checked if it is dated after the
		        // reference month's end, or if it is on or after the reference date and no sibling
		        // is after the month's end. Example: A falls inside the reference month and B
		        // after its end; for A a later sibling is found, so A is skipped, while B is
		        // checked.
		        if (!b_50_sup_found && Operators.ge(s21_G00_50_001From(b_50), s20_G00_05_005) || Operators.gt(s21_G00_50_001From(b_50), BuiltinFunctions.lastDayOfMonth(s20_G00_05_005))) {
		            boolean b_58_avec_03 = false;
		            Iterator<IMessageBlock> s21_G00_58 = s21_G00_58From(b_50).iterator();
		            // A checked block with no S21.G00.58 child fails at once, and its date field
		            // is kept as the place to report.
		            if (!BuiltinFunctions.isPresent(s21_G00_58From(b_50))) {
		                result = false;
		                resRubAno = s21_G00_50_001From(b_50);
		                break;
		            }

		            while (s21_G00_58.hasNext()) {
		                IMessageBlock next58 = s21_G00_58.next();
		                // b_58_avec_03 is overwritten on each pass, but the loop breaks as soon as
		                // it is true, so afterwards it is true only if some child matched "03".
		                b_58_avec_03 = BuiltinFunctions.isPresent(s21_G00_58_003From(next58)) && Operators.eq(s21_G00_58_003From(next58), "03");
		                if (b_58_avec_03) {
		                    result = true;
		                    break;
		                }
		            }
		            if (!b_58_avec_03) {
		                result = false;
		                resRubAno = s21_G00_50_001From(b_50);
		                break;
		            }
		        }
		        // Stops at the first failing block so resRubAno keeps that block's date field.
		        if (!result) {
		            break;
		        }
		    }
		} else {
		    result = true;
		}
		if (result) {
		    ruleResult = SUCCESS;
		}
		else if (getSubject(block) == null) {
		    IMessageField<?> subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(block)));
		    ruleResult = new RuleFailure(this, subject, block, MESSAGE);
		}
		else {
		    IMessageField<?> subject = null;
		    Iterator<?> getSubjectExisting = getSubject(block).iterator();
		    subject = getSubjectExisting.hasNext() ? getSubject(block).iterator().next() : null;
		    if (subject == null) {
		        subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(block)));
		        ruleResult = new RuleFailure(this, subject, block, MESSAGE);
		    }
		    else {
		        ruleResult = new RuleFailure(this, resRubAno, block, MESSAGE);
		    }
		}
		return ruleResult;
	}

	/**
	 * Field 0 of the given block when it is a date field, else null, including when the block is
	 * null.
	 */
	private IMessageFieldDate s21_G00_50_001From(IMessageBlock ctxt) {
		IMessageFieldDate s21_G00_50_001 = null;
		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldDate> s21_G00_50_001Stream = ctxtStream.map(b -> b.getField(0))
		    .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
		    .filter(Objects::nonNull);
		s21_G00_50_001 = s21_G00_50_001Stream.findFirst().orElse(null);
		return s21_G00_50_001;
	}

	/**
	 * Children in block list 5, collected into a List so callers can test presence and iterate
	 * separately; the list is empty when the block is null.
	 */
	private Iterable<IMessageBlock> s21_G00_58From(IMessageBlock ctxt) {
		Iterable<IMessageBlock> s21_G00_58 = null;
		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> s21_G00_58Stream = (ctxtStream == null) ? Stream.empty() : ctxtStream.map(b -> b.getBlock(5)).flatMap(Collection::stream).filter(Objects::nonNull);
		s21_G00_58 = s21_G00_58Stream.collect(Collectors.toList());
		return s21_G00_58;
	}

	/**
	 * Field 2 of the given block when it is an alphanumeric field, else null.
	 */
	private IMessageFieldAlphanum s21_G00_58_003From(IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_58_003 = null;
		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_58_003Stream = ctxtStream.map(b -> b.getField(2))
		    .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
		    .filter(Objects::nonNull);
		s21_G00_58_003 = s21_G00_58_003Stream.findFirst().orElse(null);
		return s21_G00_58_003;
	}
}
