/*
 * Checks a declared code at field 7 of a block against an external reference, but only for blocks
 * whose field-0 type code starts with "P" and is five characters long. run reads both fields
 * through single-use streams, so an absent field or one of another type becomes null. The code is
 * looked up with BuiltinFunctions.isInExternalRef through the stored model accessor. A failure
 * carries MESSAGE at BLOCKING criticity and points at field 7, or at a null-valued field built
 * from the subject description when getSubject finds none.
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

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_20_008_CCH_11 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 109;
    public static final String MESSAGE = "Le code déclaré ne correspond pas à un délégataire de gestion d'une institution de prévoyance. Il n'est pas présent dans le référentiel externe des codes des institutions de prévoyance.";
    private final MessageElementDescription deepestAncestor;
    /**
     * Kept for run, which hands it to BuiltinFunctions.isInExternalRef for the reference lookup.
     */
    private final StandardAccessor modelAccessor;

    public RuleS21_G00_20_008_CCH_11(final StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.20");
        this.subject = modelAccessor.getFieldDescription("S21.G00.20.008");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.20");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() {
        return ID;
    }

    public BlockDescription getContext() {
        return this.context;
    }

    public FieldDescription getSubject() {
        return this.subject;
    }

    /**
     * Returns the alphanumeric field at index 7, the code that run checks, or null when the block
     * is null or that field is absent or of another type.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum found = null;
        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> foundStream = ctxtStream.map(b -> b.getField(7)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        found = foundStream.findFirst().orElse(null);
        return found;
    }

    /**
     * Gives the block's first line as the position for a subject field that had to be built
     * because field 7 was missing.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        // The declared code; only an alphanumeric field at index 7 is kept.
        Stream<IMessageFieldAlphanum> declaredCodeStream = ctxtStream.map(b -> b.getField(7)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum declaredCode = declaredCodeStream.findFirst().orElse(null);
        Stream<IMessageBlock> typeContextStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        // The type code at field 0 decides whether the reference check applies at all.
        Stream<IMessageFieldAlphanum> typeCodeStream = typeContextStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum typeCode = typeCodeStream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        // The rule passes when no code is declared, or when the type code does not both start with
        // "P" and have length 5. Otherwise the reference lookup decides. For example, with type
        // code "P1234" (starts with P, length 5) the lookup decides. With "P123" the length is 4,
        // so the second guard is true and the block passes whatever code is declared.
        result = !(BuiltinFunctions.isPresent(declaredCode)) || !(BuiltinFunctions.startsWith((typeCode == null) ? null : typeCode, "P") && Operators.eq(BuiltinFunctions.stringLength((typeCode == null) ? null : typeCode), BigDecimal.valueOf(5L))) || BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP27-DLGPREV-P27V01#1", (declaredCode == null) ? null : declaredCode);
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (this.getSubject(context) == null) {
            IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure(this, subject, context, MESSAGE);
        } else {
            // Otherwise the declared code field itself is reported as the offending value.
            ruleResult = new RuleFailure(this, this.getSubject(context), context, MESSAGE);
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.20.008/CCH-11";
    }

    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
