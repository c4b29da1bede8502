/*
 * Checks one block: when its alphanumeric field at index 0 is present, its value must be found in
 * an external reference resolved through the StandardAccessor; when it is absent, the rule passes.
 * The constructor resolves descriptions and keeps the accessor, because run needs the accessor for
 * the reference lookup on each call. run reads the field, evaluates the lookup, and returns
 * IRule.SUCCESS or a RuleFailure. A failure reports the existing field, or a placeholder field on
 * the block's first line when no field object exists.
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
import java.util.Objects;
import java.util.stream.Stream;

/*@rule(S21.G00.22.001/CRE-11,
 *  scope = (id S21.G00.22)
 * (
 *  present S21.G00.22.001 => externalRef("csv://NEODESP27-IBC-P27V01#1",S21.G00.22.001)
 *  )@*/
public class RuleS21_G00_22_001_CRE_11 implements IRuleWithId,StructureConstants {
	/**
	 * Fixed to BLOCKING in the constructor; getCriticity returns it.
	 */
	private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    /**
     * Used only when the rule fails and no field object exists, to build a placeholder field.
     */
    private final MessageElementFactory messageElementFactory;

    /**
     * Numeric id for getUniqueId; the textual rule code is returned by getCode.
     */
    public static final int ID = 124;
	public static final String MESSAGE = "Vous avez renseigné un code qui n'est pas présent dans les tables des Organismes de Protection Sociale.";

    private final MessageElementDescription deepestAncestor;
    /**
     * Kept for run, which passes it to BuiltinFunctions.isInExternalRef on every evaluation.
     */
    private final StandardAccessor modelAccessor;
    
    public RuleS21_G00_22_001_CRE_11(final StandardAccessor modelAccessor){
        this.context = modelAccessor.getBlockDescription("S21.G00.22");
        this.subject = modelAccessor.getFieldDescription("S21.G00.22.001");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.22");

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
     * Returns the alphanumeric field at index 0, or null for a null block, an absent field or a
     * field of another type; run uses the null to pick the failure form.
     */
    private IMessageFieldAlphanum getSubject (final IMessageBlock context){
        final IMessageBlock root = context;
        IMessageFieldAlphanum s21_G00_22_001 = null;
            Stream<IMessageBlock> blockStream = root == null ? Stream.empty() : Stream.of(root);
            Stream<IMessageFieldAlphanum> s21_G00_22_001Stream = blockStream.map(v-> v.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
            s21_G00_22_001 = s21_G00_22_001Stream.findFirst().orElse(null);

        return s21_G00_22_001;

    }

    /**
     * Gives the line at which a placeholder field is localized; only the failure path calls it.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {
        return context.getFirstLine();
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public IRuleResult run(final IMessageBlock context) {
        final IMessageBlock root = context;
        // Single-element stream over the block; a null block yields an empty stream, so the field
        // lookup returns null.
        Stream<IMessageBlock> blockStream = root == null ? Stream.empty() : Stream.of(root);
        Stream<IMessageFieldAlphanum> s21_G00_22_001Stream = blockStream.map(v-> v.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_22_001 = s21_G00_22_001Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
  
        Boolean result = false;
  // The external lookup runs only when the field is present, so an absent field never reaches the
  // reference table and passes. Example: a present code that the reference does not contain gives
  // false and leads to a failure.
  result = BuiltinFunctions.isPresent(s21_G00_22_001)?  BuiltinFunctions.isInExternalRef(this.modelAccessor,"csv://NEODESP27-IBC-P27V01#1",s21_G00_22_001) :  true ;

  if (result) {
      ruleResult = IRule.SUCCESS;
  } else {
      // With no field object at index 0, a null-valued field is created from the subject
      // description and placed at the block's first line; otherwise the existing field is
      // reported.
      if (getSubject(context)==null) {
      final IMessageField<?> subject = this.messageElementFactory.createMessageField(
              this.getSubject().getFullQualifiedId(), null,
              new SequentialLocalizer(getSubjectBestLineNumber(context)));
              ruleResult = new RuleFailure(this,subject,context,"Vous avez renseigné un code qui n'est pas présent dans les tables des Organismes de Protection Sociale.")  ;
      
  } else {
      ruleResult = new RuleFailure(this,this.getSubject(context),context,"Vous avez renseigné un code qui n'est pas présent dans les tables des Organismes de Protection Sociale.");
  }

      }
        return ruleResult;
    }

    @Override
    public RuleCriticity getCriticity() {return this.ruleCriticity;}

    @Override
    public String getCode() {
        // Code reported alongside the numeric ID 124.
        return "S21.G00.22.001/CRE-11";
    }

    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor(){
      return this.deepestAncestor;
    }

    

}
