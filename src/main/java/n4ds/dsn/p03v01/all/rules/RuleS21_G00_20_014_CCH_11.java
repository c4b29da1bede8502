/*
 * Checks one block: when its alphanumeric field at index 1 is present and equals "DGFIP_SATD", the
 * alphanumeric field at index 12 must also be present, and in every other case the rule passes.
 * The constructor resolves descriptions once from the StandardAccessor, and the IRuleWithId
 * getters only return them. run reads both fields from the given block, evaluates the implication,
 * and returns IRule.SUCCESS or a RuleFailure. On failure, the private getSubject lookup decides
 * whether to report the existing field or a placeholder created by the MessageElementFactory.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/*@rule(S21.G00.20.014/CCH-11,
 *  scope = (id S21.G00.20)
 * (
 *  S21.G00.20.002 = ("DGFIP_SATD") => (present S21.G00.20.014)
 *  )@*/
public class RuleS21_G00_20_014_CCH_11 implements IRuleWithId,StructureConstants {
	/**
	 * Set to BLOCKING in the constructor and returned unchanged by getCriticity.
	 */
	private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    /**
     * Built from the same accessor; run uses it only on the failure path, to create a placeholder
     * field when no field object exists at index 12.
     */
    private final MessageElementFactory messageElementFactory;

    /**
     * Numeric id returned by getUniqueId; the textual rule code comes from getCode instead.
     */
    public static final int ID = 123;
	public static final String MESSAGE = "Vous avez déclaré « DGFIP_SATD » dans la rubrique « Entité d'affectation des opérations - S21.G00.20.002 », sans avoir renseigné la rubrique « Identifiant du versement - S21.G00.20.014 ». Ceci n’est pas admis.";

    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;
    
    /**
     * All descriptions are looked up here once per instance, so run only reads message data.
     */
    public RuleS21_G00_20_014_CCH_11(final StandardAccessor modelAccessor){
        this.context = modelAccessor.getBlockDescription("S21.G00.20");
        this.subject = modelAccessor.getFieldDescription("S21.G00.20.014");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.20");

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
     * Re-reads the field at index 12 and returns null when the block is null, the field is absent,
     * or it is not an IMessageFieldAlphanum; run uses that null to choose between the two failure
     * forms.
     */
    private IMessageFieldAlphanum getSubject (final IMessageBlock context){
        final IMessageBlock root = context;
        IMessageFieldAlphanum s21_G00_20_014 = null;
            Stream<IMessageBlock> blockStream = root == null ? Stream.empty() : Stream.of(root);
            Stream<IMessageFieldAlphanum> s21_G00_20_014Stream = blockStream.map(v-> v.getField(12)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
            s21_G00_20_014 = s21_G00_20_014Stream.findFirst().orElse(null);

        return s21_G00_20_014;

    }

    /**
     * Only run's failure path calls this, to place the placeholder field on the block's first
     * line.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {
        return context.getFirstLine();
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public IRuleResult run(final IMessageBlock context) {
        final IMessageBlock root = context;
        // A Stream can be consumed only once, so each field lookup opens its own single-element
        // stream over the block; a null block gives an empty stream, and the lookup yields null.
        Stream<IMessageBlock> blockStream = root == null ? Stream.empty() : Stream.of(root);
        Stream<IMessageFieldAlphanum> s21_G00_20_002Stream = blockStream.map(v-> v.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_20_002 = s21_G00_20_002Stream.findFirst().orElse(null);
        Stream<IMessageBlock> blockStream1 = root == null ? Stream.empty() : Stream.of(root);
        Stream<IMessageFieldAlphanum> s21_G00_20_014Stream = blockStream1.map(v-> v.getField(12)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_20_014 = s21_G00_20_014Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
  
        Boolean result = false;
  // This reads as (present and equal) ? present(field 12) : true. Example: field 1 = "DGFIP_SATD"
  // and no field 12 gives false; field 1 = "OTHER" gives true whatever field 12 holds, and a
  // missing field 1 also gives true.
  result = BuiltinFunctions.isPresent(s21_G00_20_002) && Operators.eq(s21_G00_20_002,"DGFIP_SATD")? BuiltinFunctions.isPresent(s21_G00_20_014): true;

  if (result) {
      ruleResult = IRule.SUCCESS;
  } else {
      // With no field object at index 12, a field with a null value is built from the subject
      // description and placed at the block's first line, so the failure still has a location;
      // otherwise the existing field object is reported.
      if (getSubject(context)==null) {
      final IMessageField<?> subject = this.messageElementFactory.createMessageField(
              this.getSubject().getFullQualifiedId(), null,
              new SequentialLocalizer(getSubjectBestLineNumber(context)));
              ruleResult = new RuleFailure(this,subject,context,"Vous avez déclaré « DGFIP_SATD » dans la rubrique « Entité d'affectation des opérations - S21.G00.20.002 », sans avoir renseigné la rubrique « Identifiant du versement - S21.G00.20.014 ». Ceci n’est pas admis.")  ;
      
  } else {
      ruleResult = new RuleFailure(this,this.getSubject(context),context,"Vous avez déclaré « DGFIP_SATD » dans la rubrique « Entité d'affectation des opérations - S21.G00.20.002 », sans avoir renseigné la rubrique « Identifiant du versement - S21.G00.20.014 ». Ceci n’est pas admis.");
  }

      }
        return ruleResult;
    }

    @Override
    public RuleCriticity getCriticity() {return this.ruleCriticity;}

    @Override
    public String getCode() {
        // Code reported alongside the numeric ID 123.
        return "S21.G00.20.014/CCH-11";
    }

    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor(){
      return this.deepestAncestor;
    }

    

}
