/*
 * Validates one field of an S21.G00.85 block: if the alphanumeric field at index 10 is present,
 * its value must appear in an external CSV reference, and if it is absent the block passes. The
 * engine hands run a block; run finds the field through the private getSubject(IMessageBlock)
 * helper, tests it with BuiltinFunctions and returns either IRule.SUCCESS or a blocking
 * RuleFailure carrying MESSAGE. The constructor resolves the descriptions once from the
 * StandardAccessor, and the getters return them unchanged.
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

public class RuleS21_G00_85_011_CRE_11 implements IRuleWithId, StructureConstants {
     
    private final RuleCriticity     ruleCriticity;

    private final BlockDescription            context;

    private final FieldDescription            subject;

    private final MessageElementFactory       messageElementFactory;
    public static final int ID = 548;
    public static final String MESSAGE = "La valeur renseignée n'est pas présente dans la table des codes officiels géographiques de l'INSEE. Ceci n'est pas admis.";

    private final MessageElementDescription      deepestAncestor;

    private final StandardAccessor modelAccessor;
    /**
     * All model lookups happen here, so one instance can be run on many blocks. The accessor is
     * also stored because the reference check in run needs it.
     */
    public RuleS21_G00_85_011_CRE_11(StandardAccessor modelAccessor) {
        super();

       this.context = modelAccessor.getBlockDescription("S21.G00.85");
       this.subject = modelAccessor.getFieldDescription("S21.G00.85.011");
       this.messageElementFactory = new MessageElementFactory(modelAccessor);
       this.modelAccessor =  modelAccessor;
       this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.85");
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
     * Returns the block's field at index 10 only when it is alphanumeric. A null block, a missing
     * field or a field of another type all give null.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock scope = context;
        IMessageFieldAlphanum subjectField = null;
        Stream<IMessageBlock> scopeStream = (scope == null ? Stream.empty() : Stream.of(scope));
        Stream<IMessageFieldAlphanum> subjectFieldStream = scopeStream.map(multiBlockIterator -> multiBlockIterator.getField(10)).filter(IMessageFieldAlphanum.class::isInstance)
              .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
          subjectField = subjectFieldStream.findFirst().orElse(null);
        return subjectField;
    }

    /**
     * Gives the line for a failure that has no field instance to point at. The block must not be
     * null, because it is dereferenced here.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    /**
     * Example: a block whose index-10 field holds a value found in the reference returns SUCCESS.
     * A value missing from the reference returns a RuleFailure on that field. A block with no such
     * field returns SUCCESS without the reference being queried.
     */
    @Override
    public IRuleResult run(IMessageBlock context) {
         IRuleResult ruleResult = null;
         Boolean result = false;
         // The ternary queries the reference only when isPresent holds. getSubject(context) is not
         // cached, so it is evaluated again at each call.
         result = BuiltinFunctions.isPresent(getSubject(context)) ? BuiltinFunctions.isInExternalRef(this.modelAccessor, "csv://NEODESP27-INSEE-P27V01#1", getSubject(context)) : true;
         if (result) {
           ruleResult = IRule.SUCCESS;  
         } else {
           // With no field instance, a field with a null value is built from the subject
           // description, so the failure still has an element and a line to point at.
           if (getSubject(context) == null) {
               // No field in the block: report on a placeholder field located at the block's first line
               IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context))); 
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
        return "S21.G00.85.011/CRE-11";
    }

    /**
     * Callers must not rely on this method, because it always throws
     * UnsupportedOperationException.
     */
    @Override
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
         return this.deepestAncestor;
    }

}
