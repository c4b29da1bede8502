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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

/**
* Regle de recalage S89-G00-92-015
* <ul>
* <li> Algorithme : CCH-11</li>
* <li> Verification N4DS : S89.G00.92.015</li>
* <li> Numero : 676</li>
* </ul>
*
* <p>Message d'erreur par défaut :<br/>
*"Vous avez renseigné un identifiant de CRM à l'origine d'une régularisation dans un bloc dont la période de rattachement n'est pas inférieure au mois principal déclaré. Ceci n'est pas admis.".</p>
*
* @see fr.brisalor.saturne.validator.engine.IRule
* @see fr.brisalor.saturne.validator.engine.IRuleResult
*/

@SuppressWarnings("unused") // prevent warning when subject and block unused
public class RuleS89_G00_92_015_CCH_11 implements IRuleWithId, StructureConstants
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
    public static final int             ID      = 676;

    /** Message associe a la regle */
    public static final String MESSAGE =
     "Vous avez renseign\u00e9 un identifiant de CRM \u00e0 l'origine d'une r\u00e9gularisation dans un bloc dont la p\u00e9riode de rattachement n'est pas inf\u00e9rieure au mois principal d\u00e9clar\u00e9. Ceci n'est pas admis.";

    /** deepest element described inside the rule */
    private final MessageElementDescription deepestAncestor;

    /** the model accessor used to build this validator */
    private final StandardAccessor modelAccessor;

    /**
     * Resolves the context block, the subject field and the grandparent element once, so each run
     * only reads the message.
     */
    public RuleS89_G00_92_015_CCH_11(StandardAccessor accessor)
    {
          context = accessor.getBlockDescription("S89.G00.92");
          subject = accessor.getFieldDescription("S89.G00.92.015");
          messageElementFactory = new MessageElementFactory(accessor);
          this.modelAccessor = accessor;
          // Names S20.G00.05, the grandparent that run climbs to for rubric 005. Unlike the
          // sibling rules, this is not the context block.
          deepestAncestor = accessor.getFieldDescription("S20.G00.05");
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
     * Reads rubric 015 at index 14 of the block. Returns null when the block is null, the slot is
     * empty, or the slot holds a field that is not alphanumeric.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock block)
    {
      Optional<IMessageFieldAlphanum> result = null;
      result = ((block == null) ? Stream.<IMessageBlock>empty() : Stream.of(block))
        .map( it -> it.getField(14))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast)
        .filter(Objects::nonNull)
        .findFirst();
        return result.orElse(null);


    }

    /**
     * The block must be non-null because it is dereferenced directly. The placeholder subject is
     * placed on the block's first line.
     */
    private int getSubjectBestLineNumber(IMessageBlock block)
    {
      return block.getFirstLine() ;
    }

    @Override
    public IRuleResult run(IMessageBlock entryPoint)
    {
  /** dependency : S89.G00.92.004 , S89.G00.92.005 */
  /** access : S20.G00.05.005 (bloc grand-parent) */

      IRuleResult result = null;
      Boolean ruleResult = false;
      IMessageFieldAlphanum s89_G00_92_015 = null;
      IMessageFieldDate s89_G00_92_004 = null;
      IMessageFieldDate s89_G00_92_005 = null;
      IMessageFieldDate s20_G00_05_005 = null;

      // Field indexes are the rubric number minus one: 015 is read at 14, 004 at 3 and 005 at 4. A
      // null block or a field of another type gives null rather than a cast failure.
      s89_G00_92_015 = ((entryPoint == null) ? Stream.<IMessageBlock>empty() : Stream.of(entryPoint)).map(b -> b.getField(14)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull).findFirst().orElse(null);
      s89_G00_92_004 = ((entryPoint == null) ? Stream.<IMessageBlock>empty() : Stream.of(entryPoint)).map(b -> b.getField(3)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull).findFirst().orElse(null);
      s89_G00_92_005 = ((entryPoint == null) ? Stream.<IMessageBlock>empty() : Stream.of(entryPoint)).map(b -> b.getField(4)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull).findFirst().orElse(null);
      // Climbs two parents to the grandparent and reads its rubric 005 at index 4. If either
      // parent is missing, the value stays null.
      s20_G00_05_005 = ((entryPoint == null) ? Stream.<IMessageBlock>empty() : Stream.of(entryPoint)).map(b -> b.getParent()).filter(Objects::nonNull).map(b -> b.getParent()).filter(Objects::nonNull).map(b -> b.getField(4)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull).findFirst().orElse(null);
      // The conditional operator binds after &&, so the guard is 015, 004 and 005 all present. If
      // any of them is absent, the rule passes. Otherwise both dates must be strictly earlier than
      // the grandparent date, so a 004 equal to it fails.
      ruleResult =  ((BuiltinFunctions.isPresent(s89_G00_92_015) && BuiltinFunctions.isPresent(s89_G00_92_004)) && BuiltinFunctions.isPresent(s89_G00_92_005) ? (Operators.lt(s89_G00_92_004, s20_G00_05_005)) && (Operators.lt(s89_G00_92_005, s20_G00_05_005)) : true);
      if (ruleResult)
      {
      result = IRule.SUCCESS;

      }
      else
      {
         // Reads the subject again instead of reusing s89_G00_92_015. Both use index 14 with the
         // same type filter, so they agree.
         if (getSubject(entryPoint) == null)
           {
             // sujet absent : creer un champ vide localise sur la premiere ligne du bloc
              IMessageField<?> k = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(entryPoint)));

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
        // Joins the subject rubric and the algorithm name. It must stay consistent with ID 676 and
        // the class name.
        return "S89.G00.92.015/CCH-11";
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
