/*
 * Forbids an alphanumeric field at index 12 in an S21.G00.85 block. run succeeds when
 * BuiltinFunctions.isAbsent holds for that field and otherwise returns a blocking RuleFailure
 * carrying MESSAGE. The field is found by the private getSubject(IMessageBlock) helper. The
 * block's first line is used when the failure must be reported on a placeholder field. The
 * descriptions exposed by the getters are fixed when the constructor reads them from the
 * StandardAccessor.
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

public class RuleS21_G00_85_910_CCH_11 implements IRuleWithId, StructureConstants {
     
    private final RuleCriticity     ruleCriticity;

    private final BlockDescription            context;

    private final FieldDescription            subject;

    private final MessageElementFactory       messageElementFactory;
    public static final int ID = 550;
    public static final String MESSAGE = "Rubrique interdite";

    private final MessageElementDescription      deepestAncestor;

    private final StandardAccessor modelAccessor;
    /**
     * Lookups run once at construction, leaving no per-block state, so one instance serves every
     * block it is given.
     */
    public RuleS21_G00_85_910_CCH_11(StandardAccessor modelAccessor) {
        super();

       this.context = modelAccessor.getBlockDescription("S21.G00.85");
       this.subject = modelAccessor.getFieldDescription("S21.G00.85.910");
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
     * Index 12 is read, and a non-alphanumeric field is treated like a missing one. A null block
     * yields null too, through the empty stream.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock scope = context;
        IMessageFieldAlphanum subjectField = null;
        Stream<IMessageBlock> scopeStream = (scope == null ? Stream.empty() : Stream.of(scope));
        Stream<IMessageFieldAlphanum> subjectFieldStream = scopeStream.map(multiBlockIterator -> multiBlockIterator.getField(12)).filter(IMessageFieldAlphanum.class::isInstance)
              .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
          subjectField = subjectFieldStream.findFirst().orElse(null);
        return subjectField;
    }

    /**
     * The block is dereferenced here, so it must be non-null.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    /**
     * Example: if isAbsent holds for the resolved index-12 field, the result is SUCCESS. A block
     * carrying an alphanumeric value there yields a RuleFailure on that field. getSubject(context)
     * is evaluated again at each call rather than cached.
     */
    @Override
    public IRuleResult run(IMessageBlock context) {
         IRuleResult ruleResult = null;
         Boolean result = false;
         result = BuiltinFunctions.isAbsent(getSubject(context));
         if (result) {
           ruleResult = IRule.SUCCESS;  
         } else {
           // With no field instance to attach to, a field with a null value is created from the
           // subject description at the block's first line, so the failure keeps a location.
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
        return "S21.G00.85.910/CCH-11";
    }

    /**
     * This method always throws UnsupportedOperationException, so callers must not depend on it.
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
