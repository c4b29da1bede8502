/*
 * Checks that the contract number field of an S21.G00.34 block, when it is filled in, matches an
 * allowed character pattern, and fails the block with a blocking result otherwise. The constructor
 * resolves the block and field descriptions once from the model accessor. run then reads the field
 * by position from the block passed in, applies the check, and returns either the shared success
 * result or a failure that carries the field, the block and the fixed message.
 * getSubject(IMessageBlock) repeats the field lookup so that the failure can point at the
 * offending field.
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

import java.util.List;
import java.util.Optional;

/**
 * Controles déclaratifs du contrat.
 * La rubrique "Numéro de contrat" du bloc "S21.G00.34", lorsqu'elle est renseignée,
 *     doit être conforme au modèle attendu.
 */
public class RuleS21_G00_34_002_CSL_11 implements IRuleWithId, StructureConstants {
  /**
   * Set to BLOCKING in the constructor and returned by getCriticity.
   */
  final private RuleCriticity ruleCriticity;
  final private BlockDescription context;
  final private FieldDescription subject;
  final private MessageElementFactory messageElementFactory;


  /**
   * Returned by getUniqueId; the three rules shown here use 177, 178 and 179.
   */
  public static final int ID = 177;
  public static final String MESSAGE = "Se reporter au paragraphe de l'éditorial traitant des contrôles appliqués sur les numéros de contrat.";


  final private MessageElementDescription deepestAncestor;

  final private StandardAccessor modelAccessor;

  public RuleS21_G00_34_002_CSL_11(final StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.34");
    this.subject = modelAccessor.getFieldDescription("S21.G00.34.002");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.34");
    this.ruleCriticity = RuleCriticity.BLOCKING;
  }

  @Override
  public int getUniqueId() {
    return ID;
  }

  @Override
  public BlockDescription getContext() {
    return this.context;
  }

  @Override
  public FieldDescription getSubject() {
    return this.subject;
  }

  /**
   * Takes the field at index 1 of the block and returns it only when it is alphanumeric. A null
   * block, an absent field or a field of another type all give null.
   */
  private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
    final IMessageBlock ctxt = context;
    IMessageFieldAlphanum s21_G00_34_002 = null;
    s21_G00_34_002 = Optional.ofNullable(ctxt)
    .map(b -> b.getField(1))
    .filter(IMessageFieldAlphanum.class::isInstance)
    .map(IMessageFieldAlphanum.class::cast).orElse(null); 
    return s21_G00_34_002;
  }

  /**
   * Only used to place a placeholder subject when the real field is unavailable.
   */
  private int getSubjectBestLineNumber(final IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(final IMessageBlock context) {
    final IMessageBlock ctxt = context;
    final IMessageBlock rootBlock = ctxt;
    IMessageFieldAlphanum s21_G00_34_002 = null;

    // Same lookup as getSubject(IMessageBlock); this copy feeds the pattern check itself.
    s21_G00_34_002 = Optional.ofNullable(ctxt)
    .map(b -> b.getField(1))
    .filter(IMessageFieldAlphanum.class::isInstance)
    .map(IMessageFieldAlphanum.class::cast).orElse(null); 
    IRuleResult ruleResult = null;
    Boolean result = false;
    // An absent field passes outright, so the pattern only constrains a number that is actually
    // filled in. A present field fails as soon as it holds a character outside the listed class.
    result = (BuiltinFunctions.isPresent(s21_G00_34_002)) ?
            BuiltinFunctions.matchesString(s21_G00_34_002, "[-a-zA-Z0-9.\\x40/_àéèêëïôç\\s]*")
             : true;
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else {
      // When no usable field exists, a field is created for the subject's qualified id with a null
      // value, located at the block's first line. This gives RuleFailure an element and a position
      // to report even without a real field.
      if (getSubject(context) == null) { 
        final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
        ruleResult = new RuleFailure(this,subject ,context, MESSAGE);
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
    return "S21.G00.34.002/CSL-11";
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
