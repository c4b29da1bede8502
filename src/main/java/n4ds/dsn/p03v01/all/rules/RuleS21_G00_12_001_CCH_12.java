/*
 * Checks one S21.G00.12 block: when the block's field at index 0 equals "01", the field at index
 * 10 of the block three parent levels above it must equal "01", and otherwise the rule fails with
 * MESSAGE. run climbs the parent chain twice: once to keep the ancestor block itself, and once to
 * read that ancestor's field. It then evaluates the implication inside a nested Operators.every
 * over the ancestor block. On failure the result points at the block's own first field, or at a
 * null-valued field placed at the block's first line when that field is absent.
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
import java.util.function.Predicate;
import java.util.stream.Stream;

public class RuleS21_G00_12_001_CCH_12 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Numeric identifier returned by getUniqueId; the companion rule on the same field uses 72.
     */
    public static final int ID = 73;
    public static final String MESSAGE = "Vous avez renseigné la rubrique \"Type d'usage - S21.G00.12.001 »  avec la valeur \"01 - Paiement aide ASP\" alors que la rubrique" +
        " \"Nature de l’événement déclencheur du signalement - S20.G00.05.011\" n'est pas valorisée avec la valeur \"01 - Embauche effective" +
        " de l'individu\". Ceci n'est pas admis.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * Builds this rule
     * @param modelAccessor standard accessor
     *
     */
    public RuleS21_G00_12_001_CCH_12(final StandardAccessor modelAccessor) {
        super();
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

    /**
     * Requires a non-null block; it is reached only from the failure branch of run.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {
        return context.getFirstLine();
    }
    @Override
    public IRuleResult run(final IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
  		// A null block becomes an empty stream, so every lookup below yields null instead of
  		// throwing.
  		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
  		Stream<IMessageBlock> _s21_G00_11Stream = ctxtStream.map(b -> b.getParent()).filter(Objects::nonNull);
  		
  		Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull);
  		
  		Stream<IMessageBlock> s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent()).filter(Objects::nonNull);
  		// The ancestor block three levels up, or null when the chain is shorter, becomes the
  		// argument to both Operators.every calls.
  		IMessageBlock s20_G00_05 = s20_G00_05Stream.findFirst().orElse(null);
  		// A stream can be consumed only once, so each lookup starts a fresh stream from the same
  		// block.
  		Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
  		Stream<IMessageFieldAlphanum> s21_G00_12_001Stream = ctxtStream1.map(b -> b.getField(0))
  		  .filter(IMessageFieldAlphanum.class::isInstance)
  		  .map(IMessageFieldAlphanum.class::cast)
  		  .filter(Objects::nonNull);
  		IMessageFieldAlphanum s21_G00_12_001 = s21_G00_12_001Stream.findFirst().orElse(null);
  		
  		Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
  		// A second climb up the same three parents, this time to read the ancestor's field at
  		// index 10 instead of keeping the block.
  		Stream<IMessageBlock> _s21_G00_11Stream2 = ctxtStream2.map(b -> b.getParent()).filter(Objects::nonNull);
  		
  		Stream<IMessageBlock> _s21_G00_06Stream2 = _s21_G00_11Stream2.map(b -> b.getParent()).filter(Objects::nonNull);
  		
  		Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream2.map(b -> b.getParent()).filter(Objects::nonNull);
  		
  		Stream<IMessageFieldAlphanum> s20_G00_05_011Stream = _s20_G00_05Stream.map(b -> b.getField(10))
  		  .filter(IMessageFieldAlphanum.class::isInstance)
  		  .map(IMessageFieldAlphanum.class::cast)
  		  .filter(Objects::nonNull);
  		IMessageFieldAlphanum s20_G00_05_011 = s20_G00_05_011Stream.findFirst().orElse(null);
  		IRuleResult ruleResult = null;
        Boolean result = false;

        // The two predicates compare the outer and inner blocks by reference. Only a block paired
        // with itself evaluates the implication, and every other pair yields true. The captured
        // fields do not depend on either block, so each self-pairing gives the same answer.
        result = ( Operators.every(s20_G00_05, new Predicate<IMessageBlock>() {

                @Override
                public boolean test(IMessageBlock outerBlock) {
                    final boolean result = Operators.every(s20_G00_05, new Predicate<IMessageBlock>() {

                            @Override
                            public boolean test(IMessageBlock innerBlock) {
                                final boolean result = outerBlock == innerBlock ?
                            		  Operators.eq((IMessageField) s21_G00_12_001, "01") ? Operators.eq((IMessageField) s20_G00_05_011, "01") : true : true;
                                return result;
                            }
                    });
                    return result;
                }
            }
        ));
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
        return "S21.G00.12.001/CCH-12";
    }

	public List<FieldDescription> getUsedData() {
	  throw new UnsupportedOperationException("shouldn't be used");
	}
	public MessageElementDescription getDeepestAncestor() {
	  return this.deepestAncestor;
	}

}
