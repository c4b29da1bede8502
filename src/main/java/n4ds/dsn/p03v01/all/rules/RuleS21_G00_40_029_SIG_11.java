/*
 * Checks that when the enclosing S21.G00.11 block has field 017 equal to "02" or "03", the
 * S21.G00.40 block carries field 029. run climbs two parents from the S21.G00.40 context, through
 * S21.G00.30, to reach S21.G00.11. It reads 017 there and 029 locally. It returns SUCCESS, or a
 * RuleFailure with MESSAGE on field 029, or on a placeholder for it.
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
import java.util.List;

public class RuleS21_G00_40_029_SIG_11 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	
	private final BlockDescription context;
	
	private final FieldDescription subject;
	
	
	private final MessageElementFactory messageElementFactory;

	public static final int ID = 216;

	public static final String MESSAGE = "Vous avez déclaré que l'établissement est de nature juridique publique ou qu'il s'agit d'un établissement privé à capitaux majoritaires publics sans indiquer le type de gestion de l'Assurance chômage. Ceci n'est pas admis.";

	private final MessageElementDescription deepestAncestor;
	
	private final StandardAccessor modelAccessor;
	
	public RuleS21_G00_40_029_SIG_11(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.40");
		this.subject = modelAccessor.getFieldDescription("S21.G00.40.029");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// Unlike the context, the deepest ancestor is the S21.G00.11 block that run reaches by
		// climbing two levels.
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.11");
		this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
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
	
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {		
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum s21_G00_40_029 = null;
		// Field 029 is read at position 27, and run reads the same position, so the two reads must
		// change together.
		s21_G00_40_029 = ctxt == null ? null :(IMessageFieldAlphanum) ctxt.getField(27);
		return s21_G00_40_029;
	}
	
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}
	
	@Override
	public IRuleResult run(IMessageBlock context) {
		@SuppressWarnings("unused")
		IMessageBlock ctxt = context; // for all left closure var, the context declaration
		@SuppressWarnings("unused")
		IMessageBlock root = ctxt;
		// The walk assumes the nesting S21.G00.11 > S21.G00.30 > S21.G00.40. ctxt and its parent
		// are dereferenced directly, so the context must be a non-null block that has a parent.
		IMessageBlock _s21_G00_30 = ctxt.getParent();
		@SuppressWarnings("unused")
		IMessageBlock _s21_G00_11 = _s21_G00_30.getParent();
		// Only the grandparent is null-checked; a missing S21.G00.11 leaves 017 null.
		IMessageFieldAlphanum s21_G00_11_017 = _s21_G00_11 == null ? null :(IMessageFieldAlphanum) _s21_G00_11.getField(11);
IMessageFieldAlphanum s21_G00_40_029 = ctxt == null ? null :(IMessageFieldAlphanum) ctxt.getField(27);
		IRuleResult ruleResult = null;	// first initialize ruleResult
		Boolean result = false;
// 017 "02" with 029 absent fails, and 017 "03" with 029 present passes. 017 "01" passes regardless
// of 029.
result = (Operators.in(s21_G00_11_017, Arrays.asList("02","03"))) ? BuiltinFunctions.isPresent(s21_G00_40_029) : true;
		
		if (result) { // rule success

		ruleResult = IRule.SUCCESS;
		} else {
			// rule failure

		if (getSubject(context) == null) {
		// A valueless 029 field is created at the block's first line, so the failure names the
		// field it concerns.
		IMessageField subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
			null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			 } else {
			  ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
		}
		}
		return ruleResult;
	}
	
	@Override
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.40.029/SIG-11";
	}
	
	@Override
	public List<FieldDescription> getUsedData() {
		// Always throws, so 017 and 029, the fields this rule reads, are visible only inside run.
		throw new UnsupportedOperationException("shouldn't be used");
	}	
	
	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
