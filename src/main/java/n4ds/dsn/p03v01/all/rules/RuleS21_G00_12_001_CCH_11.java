/*
 * Checks one S21.G00.12 block: when the block's field at index 0 equals "01", the field at index 0
 * of the block three parent levels above it must equal "08", and otherwise the rule fails with
 * MESSAGE. The constructor resolves the block and field descriptions once from the accessor and
 * keeps them in final fields. run climbs from the given block through getParent three times, reads
 * both fields and evaluates that implication. On failure the result points at the block's own
 * first field, or at a null-valued field built from the subject description and placed at the
 * block's first line when that field is absent.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_12_001_CCH_11 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Numeric identifier returned by getUniqueId; the companion rule on the same field uses 73.
     */
    public static final int ID = 72;
    public static final String MESSAGE = "Vous avez renseigné la rubrique \"Type d'usage - S21.G00.12.001\"  avec la valeur \"01 - Paiement aide ASP\"" +
        " alors que la rubrique \"Nature de la déclaration - S20.G00.05.001\" n'est pas valorisée avec la valeur \"08 - Signalement" +
        " Amorçage des données variables\". Ceci n'est pas admis.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * Builds this rule
     * @param modelAccessor standard accessor
     *
     */
    public RuleS21_G00_12_001_CCH_11(final StandardAccessor modelAccessor) {
        super();
        // The context description is the block type this rule runs on; the subject is the field a
        // failure points at.
        this.context = modelAccessor.getBlockDescription("S21.G00.12");
        this.subject = modelAccessor.getFieldDescription("S21.G00.12.001");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");

        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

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
     * Reads the block's field at index 0, keeping it only when it is alphanumeric, so a null
     * block, a missing field or a field of another type all give null.
     */
    private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum s21_G00_12_001 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_12_001Stream = ctxtStream.map(b -> b.getField(0))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        s21_G00_12_001 = s21_G00_12_001Stream.findFirst().orElse(null);
       return s21_G00_12_001;
    }

    private int getSubjectBestLineNumber(final IMessageBlock context) {
        // Requires a non-null block; it is reached only from the failure branch of run.
        return context.getFirstLine();
    }
    @Override
    public IRuleResult run(final IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
  		// Wrapping a possibly null block in an empty stream makes every later lookup yield null
  		// instead of throwing.
  		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
  		Stream<IMessageFieldAlphanum> s21_G00_12_001Stream = ctxtStream.map(b -> b.getField(0))
  		  .filter(IMessageFieldAlphanum.class::isInstance)
  		  .map(IMessageFieldAlphanum.class::cast)
  		  .filter(Objects::nonNull);
  		IMessageFieldAlphanum s21_G00_12_001 = s21_G00_12_001Stream.findFirst().orElse(null);
  		
  		Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
  		// Each hop takes the parent and drops a missing one, so a block with fewer than three
  		// ancestors leaves the ancestor field null.
  		Stream<IMessageBlock> _s21_G00_11Stream = ctxtStream1.map(b -> b.getParent()).filter(Objects::nonNull);
  		
  		Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull);
  		
  		Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent()).filter(Objects::nonNull);
  		
  		Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = _s20_G00_05Stream.map(b -> b.getField(0))
  		  .filter(IMessageFieldAlphanum.class::isInstance)
  		  .map(IMessageFieldAlphanum.class::cast)
  		  .filter(Objects::nonNull);
  		IMessageFieldAlphanum s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse(null);
  		IRuleResult ruleResult = null;
        Boolean result = false;
        // The rule passes when the subject is not "01"; when it is "01", it passes only if the
        // ancestor field equals "08". For example, subject "01" with ancestor "07" gives false and
        // a failure, while subject "02" passes whatever the ancestor holds.
        result = (Operators.eq((IMessageField) s21_G00_12_001, "01") ? Operators.eq((IMessageField) s20_G00_05_001, "08") : true
        );
  		if (result) {
  		  ruleResult = IRule.SUCCESS;
  		} else {
		  // A failure needs a field to attach to, so when the block has no alphanumeric first
		  // field, a field is built from the subject's qualified id with a null value. It is
		  // located at the block's first line so the report still points into the message.
		  if (getSubject(context) == null) {
            IMessageField<?> subject = (IMessageField) messageElementFactory.createMessageField(
                      getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                      ruleResult = new RuleFailure(this, (IMessageField) subject, context, MESSAGE);
          } else {
            ruleResult = new RuleFailure(this, (IMessageField) getSubject(context), context, MESSAGE);
          }
  		}
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.12.001/CCH-11";
    }

	public List<FieldDescription> getUsedData() {
	  throw new UnsupportedOperationException("shouldn't be used");
	}
	public MessageElementDescription getDeepestAncestor() {
	  return this.deepestAncestor;
	}

}
