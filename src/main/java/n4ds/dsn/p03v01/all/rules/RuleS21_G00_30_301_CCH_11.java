/*
 * Forbids field S21.G00.30.301 in an S21.G00.30 block. run passes only when that field, read at
 * position 27, is absent, and otherwise returns a blocking RuleFailure with the MESSAGE text. The
 * failure is attached to the field found in the block or, when that lookup yields null, to a
 * placeholder field the factory creates at the block's first line. The block and subject
 * descriptions are resolved once in the constructor, so the instance can be reused across blocks.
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
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_30_301_CCH_11 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    public static final int ID = 156;

    public static final String MESSAGE = "Rubrique interdite";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    public RuleS21_G00_30_301_CCH_11(final StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.30");
        this.subject = modelAccessor.getFieldDescription("S21.G00.30.301");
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
     * Looks up the field at position 27. A null block, a missing field and a non-alphanumeric
     * field all give null, which run then replaces with a synthesized field when it reports a
     * failure.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock messageElementS21_G00_30) {
        IMessageBlock ctxt = messageElementS21_G00_30;
        IMessageFieldAlphanum s21_G00_30_301;
        s21_G00_30_301 = null;
        Stream < IMessageBlock > ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        Stream < IMessageFieldAlphanum > s21_G00_30_301Stream = ctxtStream.map(b -> b.getField(27)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_30_301 = s21_G00_30_301Stream.findFirst().orElse(null);
        return s21_G00_30_301;

    }

    /**
     * Where a synthesized subject is placed; it reads the block's first line, so the block cannot
     * be null here.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock messageElementS21_G00_30) {
        IMessageBlock ctxt = messageElementS21_G00_30;
        IMessageBlock root = ctxt;
        Stream < IMessageBlock > ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        // Position 27 is the slot this class reads as S21.G00.30.301. The isInstance filter drops
        // fields of other types, so such a field is treated the same as a missing one.
        Stream < IMessageFieldAlphanum > s21_G00_30_301Stream = ctxtStream.map(b -> b.getField(27)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_30_301 = s21_G00_30_301Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        // Only absence passes; the content is not checked. For example, a block whose position 27
        // holds any alphanumeric value gives false, and run builds a failure.
        result = BuiltinFunctions.isAbsent(s21_G00_30_301);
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
        return "S21.G00.30.301/CCH-11";
    }

    /**
     * Callers get an UnsupportedOperationException; this method does not list the data the rule
     * reads.
     */
    public List < FieldDescription > getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }
}
