/*
 * Enforces, with blocking criticity, a two-way dependency between two alphanumeric fields of one
 * S21.G00.65 block, index 0 and index 3. run reads each field through a one-element stream, so a
 * null block, a missing field or a field of another type becomes null. The verdict comes from
 * comparing two booleans, so a single failure path covers both a listed code lacking index 3 and
 * index 3 filled without a listed code. Failures are reported against the index-3 field, or
 * against a field built at the block's first line when index 3 is absent.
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
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_65_004_CCH_11 implements IRuleWithId , StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	/**
	 * Numeric identity returned by getUniqueId; getCode gives the textual code.
	 */
	public static final int ID = 459;
	/**
	 * Describes both directions of the mismatch, because the single boolean comparison in run
	 * cannot tell them apart.
	 */
	public static final String MESSAGE = "Vous n'avez pas renseigné de situation de détachement alors que vous avez renseigné un motif de suspension \"655 - [FP] Détachement conduisant à pension (ECP)\" ou \"674 - [FP] Détachement\u00a0ne conduisant pas à pension (ENCP)\", ou vous avez renseigné cette rubrique sans indiquer un de ces deux motifs de suspension. Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_65_004_CCH_11(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.65");
		this.subject = modelAccessor.getFieldDescription("S21.G00.65.004");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.65");
		// Fixed at construction and exposed by getCriticity, marking failures as BLOCKING.
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

  	@Override
	public int getUniqueId() {
		return ID;
	}
  
  	public BlockDescription getContext() {
		return context;
	}

  	public FieldDescription getSubject() {
		return subject;
	}

  /**
   * Reads field index 3, the field whose presence run tests, as the failure subject; null when
   * absent or not alphanumeric.
   */
  private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
IMessageFieldAlphanum situationField = null;
Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : (Stream<IMessageBlock>) Stream.of(ctxt);
Stream<IMessageFieldAlphanum> situationFieldStream = ctxtStream
.map(b -> b.getField(3))
.filter(IMessageFieldAlphanum.class::isInstance)
.map(IMessageFieldAlphanum.class::cast)
.filter(Objects::nonNull);
situationField = situationFieldStream.findFirst().orElse(null);
		return situationField;
	}

  /**
   * Dereferences context without a null check; it is reached only when building a failure.
   */
  private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

  	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock ctxt = context;
IMessageBlock var_root = ctxt;
Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : (Stream<IMessageBlock>) Stream.of(ctxt);
// Field index 0 is used only for the membership test against the two codes.
Stream<IMessageFieldAlphanum> reasonFieldStream = ctxtStream
.map(b -> b.getField(0))
.filter(IMessageFieldAlphanum.class::isInstance)
.map(IMessageFieldAlphanum.class::cast)
.filter(Objects::nonNull);
IMessageFieldAlphanum reasonField = reasonFieldStream.findFirst().orElse(null);
Stream<IMessageBlock> ctxtStream1 = (ctxt == null) ? Stream.empty() : (Stream<IMessageBlock>) Stream.of(ctxt);
Stream<IMessageFieldAlphanum> situationFieldStream = ctxtStream1
.map(b -> b.getField(3))
.filter(IMessageFieldAlphanum.class::isInstance)
.map(IMessageFieldAlphanum.class::cast)
.filter(Objects::nonNull);
// situationField is null when index 3 is missing or is not an IMessageFieldAlphanum.
IMessageFieldAlphanum situationField = situationFieldStream.findFirst().orElse(null);
IRuleResult ruleResult = null;
// Tracing the comparison below: "655" with index 3 absent gives true == false, a failure. Any
// other value with index 3 absent gives false == false, a pass. No index 0 but index 3 present
// gives false == true, a failure.
Boolean result = false;
// The situation field must be present exactly when the reason is 655 or 674
result = ((BuiltinFunctions.isPresent(reasonField) && Operators.in(reasonField, Arrays.asList("655", "674")))
== BuiltinFunctions.isPresent(situationField));
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// In the case of a listed code with index 3 missing, getSubject returns null. A field
			// with the subject's qualified id and a null value, placed at the block's first line,
			// then becomes the failure target.
			if (getSubject(context) == null) {
				IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			} else {
				ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
			}
		}
		return ruleResult;
	}

  	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

  	@Override
	public String getCode() {
		return "S21.G00.65.004/CCH-11";
	}
    
	@Override
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

  	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
  

}
