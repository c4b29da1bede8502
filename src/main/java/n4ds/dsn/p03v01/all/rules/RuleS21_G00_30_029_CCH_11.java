/*
 * Checks one S21.G00.30 block for a conditional requirement: when field S21.G00.30.014 holds "99"
 * and S21.G00.30.007 is missing, S21.G00.30.029 must be present. run reads the three fields out of
 * the block, evaluates that condition, and returns the shared SUCCESS result or a blocking
 * RuleFailure carrying the fixed MESSAGE text. The failure is attached to the subject field when
 * the block has it, otherwise to a placeholder field the factory builds at the block's first line.
 * The constructor resolves the block and field descriptions once from the accessor, so one
 * instance can be run against many blocks.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.dsl.runtime.BuiltinFunctions;
import fr.brisalor.saturne.validator.SequentialLocalizer;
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

public class RuleS21_G00_30_029_CCH_11 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    public static final int ID = 154;

    /**
     * Text reported on every failure of this rule; it names the three fields of the condition.
     */
    public static final String MESSAGE = "Vous avez renseigné la rubrique « Code département de naissance - S21.G00.30.014 » avec la valeur « 99 » sans renseigner la rubrique « Lieu de naissance - S21.G00.30.007 » ou la rubrique « Libellé du pays de naissance - S21.G00.30.029 ». Ceci n'est pas admis.";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    public RuleS21_G00_30_029_CCH_11(final StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.30");
        this.subject = modelAccessor.getFieldDescription("S21.G00.30.029");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");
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
     * Looks up the subject at position 24, the same slot run reads under the S21.G00.30.029 name.
     * Wrapping the block in a zero-or-one element stream makes a null block yield null instead of
     * throwing, and the isInstance filter means a field that exists but is not alphanumeric also
     * comes back as null.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock messageElementS21_G00_30) {
        IMessageBlock ctxt = messageElementS21_G00_30;
        IMessageFieldAlphanum s21_G00_30_029;
        s21_G00_30_029 = null;
        Stream < IMessageBlock > ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        Stream < IMessageFieldAlphanum > s21_G00_30_029Stream = ctxtStream.map(b -> b.getField(24)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_30_029 = s21_G00_30_029Stream.findFirst().orElse(null);
        return s21_G00_30_029;

    }

    /**
     * Position used for a synthesized subject field; it reads the block directly, so the block
     * must be non-null when this is called.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock messageElementS21_G00_30) {
        IMessageBlock ctxt = messageElementS21_G00_30;
        IMessageBlock root = ctxt;
        Stream < IMessageBlock > ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        // Each field is found by a fixed position in the block (13, then 6, then 24 below); a
        // missing field or one that is not alphanumeric ends up as null.
        Stream < IMessageFieldAlphanum > s21_G00_30_014Stream = ctxtStream.map(b -> b.getField(13)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_30_014 = s21_G00_30_014Stream.findFirst().orElse(null);
        // A stream can be consumed only once, so the block is wrapped again before each further
        // lookup; reusing the first stream would throw IllegalStateException.
        ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        Stream < IMessageFieldAlphanum > s21_G00_30_007Stream = ctxtStream.map(b -> b.getField(6)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_30_007 = s21_G00_30_007Stream.findFirst().orElse(null);
        ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        Stream < IMessageFieldAlphanum > s21_G00_30_029Stream = ctxtStream.map(b -> b.getField(24)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_30_029 = s21_G00_30_029Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        // Only the case 014 = "99" with 007 absent constrains 029, and every other combination
        // passes. Example: 014 "99", 007 absent, 029 absent gives false and a failure; 014 "75"
        // makes the condition false, so the result is true whatever 029 holds; 014 "99" with 007
        // present also gives true.
        result = ((BuiltinFunctions.isPresent(s21_G00_30_014) && Operators.eq((IMessageField) s21_G00_30_014, "99")) && BuiltinFunctions.isAbsent(s21_G00_30_007)) ? BuiltinFunctions.isPresent(s21_G00_30_029) : true;
        if (result) ruleResult = SUCCESS;
        else if (getSubject(messageElementS21_G00_30) == null) {
            IMessageField subject = (IMessageField) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(messageElementS21_G00_30)));
            ruleResult = new RuleFailure(this, subject, messageElementS21_G00_30, MESSAGE);
        } else ruleResult = new RuleFailure(this, getSubject(messageElementS21_G00_30), messageElementS21_G00_30, MESSAGE);
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.30.029/CCH-11";
    }

    /**
     * Callers get an UnsupportedOperationException here; the fields this rule reads are not
     * exposed through this method.
     */
    public List < FieldDescription > getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }
}
