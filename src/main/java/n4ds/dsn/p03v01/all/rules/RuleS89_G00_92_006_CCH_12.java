/*
 * Enforces that the numeric field at index 5 of an S89.G00.92 block is present exactly when the
 * alphanumeric field at index 1 is present and equals "50", and reports a blocking failure
 * otherwise. run reads both fields through single-element streams that yield null for a null block
 * or a missing or differently typed field. It compares the two presence conditions for equality.
 * On failure it builds a RuleFailure pointing at the subject field, or at a placeholder created at
 * the block's first line when that field is absent.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS89_G00_92_006_CCH_12 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final fr.brisalor.saturne.api.model.access.BlockDescription context;
    private final fr.brisalor.saturne.api.model.access.FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Identifier returned by getUniqueId; it sits next to ID 666 of the date rule on the same
     * block.
     */
    public static final int ID = 667;
    public static final String MESSAGE = "Si la rubrique \"Code de base spécifique - S89.G00.92.002\" est valorisée avec la valeur \"50 - Assiette brute déplafonnée\", alors la rubrique \"Montant net fiscal du revenu versé - S89.G00.92.006\" est obligatoire. Dans le cas contraire, elle est interdite.";
    private final fr.brisalor.saturne.api.model.access.MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    public RuleS89_G00_92_006_CCH_12(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S89.G00.92");
        this.subject = modelAccessor.getFieldDescription("S89.G00.92.006");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // The deepest ancestor is the S89.G00.92 block itself, since both fields this rule reads
        // live in that block.
        this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.92");
        // BLOCKING makes a failure of this rule a blocking result.
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId(){
        return ID;
    }

    @Override
    public BlockDescription getContext() {
        return context;
    }

    @Override
    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * Returns the field at index 5 only if it is a numeric field, else null; the failure branch of
     * run uses the null case to decide whether a placeholder field is needed.
     */
    private IMessageFieldNum getSubject(IMessageBlock context){
        var ctxt = context;
        IMessageFieldNum s89_G00_92_006 = null;

        var ctxtStream = ctxt == null ? Stream.<IMessageBlock>empty() : Stream.of(ctxt);
        var s89_G00_92_006Stream = ctxtStream.map(b -> b.getField(5))
            .filter(IMessageFieldNum.class::isInstance)
            .<IMessageFieldNum>map(IMessageFieldNum.class::cast)
            .filter(Objects::nonNull);
        s89_G00_92_006 = s89_G00_92_006Stream.findFirst().orElse(null);

        return s89_G00_92_006;
    }

    /**
     * Needs a non-null context; its first line is where the placeholder field is localized.
     */
    private int getSubjectBestLineNumber(IMessageBlock context){
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        var ctxt = context;
        var root = ctxt;

        var ctxtStream = ctxt == null ? Stream.<IMessageBlock>empty() : Stream.of(ctxt);
        // Field index 1 is read as alphanumeric; a field of another type is filtered out and
        // treated as absent.
        var s89_G00_92_002Stream = ctxtStream.map(b -> b.getField(1))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .<IMessageFieldAlphanum>map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        var s89_G00_92_002 = s89_G00_92_002Stream.findFirst().orElse(null);

        var ctxtStream1 = ctxt == null ? Stream.<IMessageBlock>empty() : Stream.of(ctxt);
        var s89_G00_92_006Stream = ctxtStream1.map(b -> b.getField(5))
            .filter(IMessageFieldNum.class::isInstance)
            .<IMessageFieldNum>map(IMessageFieldNum.class::cast)
            .filter(Objects::nonNull);
        var s89_G00_92_006 = s89_G00_92_006Stream.findFirst().orElse(null);

            IRuleResult ruleResult = null;
            var result = false;

            // Equality of two booleans: code "50" with the amount present passes, and code "50"
            // without the amount fails. Any other or missing code with the amount present fails,
            // and any other or missing code without the amount passes.
            result = (BuiltinFunctions.isPresent(s89_G00_92_002) && Operators.eq(s89_G00_92_002, "50")) == BuiltinFunctions.isPresent(s89_G00_92_006);

            if (result){
                ruleResult = IRule.SUCCESS;
            } else {
                // The subject is absent exactly when the code is "50" but the amount is missing,
                // so a null-valued field is created from the subject description to carry the
                // failure.
                if (getSubject(context) == null){
                    var subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                    ruleResult = new RuleFailure(
                        this,
                        subject,
                        context,
                        MESSAGE
                    );
                } else {
                    // Here the amount is present while the code is not "50", so the failure points
                    // at that existing field.
                    ruleResult = new RuleFailure(
                        this,
                        getSubject(context),
                        context,
                        MESSAGE
                    );
                }
            }
            return ruleResult;
    }

    @Override
    public RuleCriticity getCriticity(){
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S89.G00.92.006/CCH-12";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        // Always throws UnsupportedOperationException, so this rule cannot report the fields it
        // reads through this method.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }
}
