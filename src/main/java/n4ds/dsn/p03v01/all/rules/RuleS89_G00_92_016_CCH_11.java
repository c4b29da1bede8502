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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

/**
* Regle de recalage S89-G00-92-016
* <ul>
* <li> Algorithme : CCH-11</li>
* <li> Verification N4DS : S89.G00.92.016</li>
* <li> Numero : 677</li>
* </ul>
*
* <p>Message d'erreur par défaut :<br/>
*"Si la rubrique « Code de base spécifique - S89.G00.92.002 » est valorisée avec la valeur « 50 - Assiette brute déplafonnée » et si la rubrique « Montant de la retenue à la source sur les revenus versés aux non-résidents fiscaux - S89.G00.92.018 » n’est pas renseignée, alors la rubrique « Montant net versé - S89.G00.92.016 » est obligatoire.".</p>
*
* @see fr.brisalor.saturne.validator.engine.IRule
* @see fr.brisalor.saturne.validator.engine.IRuleResult
*/

@SuppressWarnings("unused") // prevent warning when subject and block unused
public class RuleS89_G00_92_016_CCH_11 implements IRuleWithId, StructureConstants
{
    /** Criticite associee a la regle de recalage */
    private final RuleCriticity         ruleCriticity;

    /** Bloc correspondant au contexte de la regle  */
    private final BlockDescription      context;

    /** Donnee sujet de la regle  */
    private final FieldDescription      subject;

    /** MessageElementFactory utilise pour creer les donnees */
    private final MessageElementFactory messageElementFactory;

    /** Identifiant de la regle */
    public static final int             ID      = 677;

    /** Message associe a la regle */
    public static final String MESSAGE =
     "Si la rubrique \u00ab Code de base sp\u00e9cifique - S89.G00.92.002 \u00bb est valoris\u00e9e avec la valeur \u00ab 50 - Assiette brute d\u00e9plafonn\u00e9e \u00bb et si la rubrique \u00ab\u00a0Montant de la retenue \u00e0 la source sur les revenus vers\u00e9s aux non-r\u00e9sidents fiscaux - S89.G00.92.018\u00a0\u00bb n\u2019est pas renseign\u00e9e, alors la rubrique \u00ab Montant net vers\u00e9 - S89.G00.92.016 \u00bb est obligatoire.";

    /** deepest element described inside the rule */
    private final MessageElementDescription deepestAncestor;

    /** the model accessor used to build this validator */
    private final StandardAccessor modelAccessor;

    /**
     * Resolves the context block and the subject rubric 016 once. The deepest ancestor is the
     * context block itself.
     */
    public RuleS89_G00_92_016_CCH_11(StandardAccessor accessor)
    {
          context = accessor.getBlockDescription("S89.G00.92");
          subject = accessor.getFieldDescription("S89.G00.92.016");
          messageElementFactory = new MessageElementFactory(accessor);
          this.modelAccessor = accessor;
          // The same id as the context is looked up here as a field description. The rule reads
          // nothing above its own block.
          deepestAncestor = accessor.getFieldDescription("S89.G00.92");
        ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId()
    {
        return ID;
    }

    public BlockDescription getContext()
    {
        return context;
    }

    public FieldDescription getSubject()
    {
        return subject;
    }

    /**
     * Reads rubric 016 at index 15. Returns null for a null block, an empty slot, or a field that
     * is not numeric.
     */
    private IMessageFieldNum getSubject(IMessageBlock block)
    {
      Optional<IMessageFieldNum> result = null;
      result = ((block == null) ? Stream.<IMessageBlock>empty() : Stream.of(block))
        .map( it -> it.getField(15))
        .filter(IMessageFieldNum.class::isInstance)
        .map(IMessageFieldNum.class::cast)
        .filter(Objects::nonNull)
        .findFirst();
        return result.orElse(null);


    }

    /**
     * The block must be non-null because it is dereferenced directly. It gives the line where a
     * placeholder subject is reported.
     */
    private int getSubjectBestLineNumber(IMessageBlock block)
    {
      return block.getFirstLine() ;
    }

    @Override
    public IRuleResult run(IMessageBlock entryPoint)
    {
  /** dependency : S89.G00.92.018 , S89.G00.92.002 */


      IRuleResult result = null;
      Boolean ruleResult = false;
      IMessageFieldNum s89_G00_92_016 = null;
      IMessageFieldAlphanum s89_G00_92_002 = null;
      IMessageFieldNum s89_G00_92_018 = null;

      // Indexes are the rubric number minus one: 002 is read at 1 and 018 at 17. 002 is
      // alphanumeric, so it is compared with the text "50", not a number.
      s89_G00_92_002 = ((entryPoint == null) ? Stream.<IMessageBlock>empty() : Stream.of(entryPoint)).map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull).findFirst().orElse(null);
      s89_G00_92_018 = ((entryPoint == null) ? Stream.<IMessageBlock>empty() : Stream.of(entryPoint)).map(b -> b.getField(17)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull).findFirst().orElse(null);
      // Rubric 016 is read at index 15, the same slot getSubject uses.
      s89_G00_92_016 = ((entryPoint == null) ? Stream.<IMessageBlock>empty() : Stream.of(entryPoint)).map(b -> b.getField(15)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull).findFirst().orElse(null);
      // The rule applies only when 002 is present and equals "50" and 018 is absent; in that case
      // 016 must be present. Any other combination passes, for example 002 = "50" with 018 filled
      // and 016 missing.
      ruleResult =  (BuiltinFunctions.isPresent(s89_G00_92_002) && Operators.eq(s89_G00_92_002, "50")) && BuiltinFunctions.isAbsent(s89_G00_92_018) ? BuiltinFunctions.isPresent(s89_G00_92_016) : true;
      if (ruleResult)
      {
      result = IRule.SUCCESS;

      }
      else
      {
         // A failure means 016 is not present. When the block has no such field at all, a field
         // without value is created so the failure still points at rubric 016.
         if (getSubject(entryPoint) == null)
           {
             // sujet absent : creer un champ vide localise sur la premiere ligne du bloc
              IMessageField<?> k = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(entryPoint)));

             // The block itself is passed as the failing element alongside the subject.
             result = new RuleFailure(this, k, entryPoint, MESSAGE);
           }
         else
         {    result = new RuleFailure(this, getSubject(entryPoint), entryPoint, MESSAGE);
         }

      }
      return result;
    }

    public RuleCriticity getCriticity()
    {
        return ruleCriticity;
    }

    @Override
    public String getCode()
    {
        // Joins the subject rubric and the algorithm name. It must stay consistent with ID 677 and
        // the class name.
        return "S89.G00.92.016/CCH-11";
    }

    public List<FieldDescription> getUsedData()
    {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor()
    {
        return deepestAncestor;
    }
}
