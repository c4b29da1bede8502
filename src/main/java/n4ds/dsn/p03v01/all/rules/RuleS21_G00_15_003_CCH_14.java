/*
 * Checks one S21.G00.15 block and blocks the declaration when its field at index 2 holds a code
 * that is not in a second external reference list. The check applies only when the block's field
 * at index 1 passes three tests: it is in a first external list, it is nine characters long, and
 * ExternalFunctions.isCodeOrganismeNonFedere accepts it. run reads both fields and evaluates that
 * condition. It returns IRule.SUCCESS, or a RuleFailure that points at the checked field or, when
 * that field cannot be read, at a placeholder on the block's first line.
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

import n4ds.dsn.p03v01.common.ExternalFunctions;

public class RuleS21_G00_15_003_CCH_14 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 88;
    /**
     * French failure text attached unchanged to every RuleFailure this rule returns.
     */
    public static final String MESSAGE="Le code déclaré ne correspond pas à un délégataire de gestion d'un organisme complémentaire non fédéré par un membre du GIP-MDS (CTIP, FFA, FNMF). Il n'est pas présent dans le référentiel externe des codes des organismes complémentaires non fédérés par un membre du GIP-MDS.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    public RuleS21_G00_15_003_CCH_14(StandardAccessor modelAccessor) {
        // Descriptors are resolved once from the model by their dotted identifiers. The rule runs
        // once per S21.G00.15 block. The subject descriptor is reused later to build a placeholder
        // field when the real one is missing.
        this.context = modelAccessor.getBlockDescription("S21.G00.15");
        this.subject = modelAccessor.getFieldDescription("S21.G00.15.003");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // Looked up with getFieldDescription although the identifier is the context block's, and
        // exposed only through getDeepestAncestor.
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.15");
        // Failures of this rule stop the declaration.
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() {
        return ID;
    }

    public BlockDescription getContext() {
        return context;
    }

    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * Reads the field at index 2 the same way run does. The zero-or-one stream turns a null block
     * into null, and the instance filter makes a field of another type read as null too.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock _context) {
        IMessageBlock block = _context;
        IMessageFieldAlphanum s21_G00_15_003=null;
        Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
        var s21_G00_15_003Stream = blockStream.map(b -> b.getField(2))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        s21_G00_15_003 = s21_G00_15_003Stream.findFirst().orElse(null);

        return s21_G00_15_003;
    }

    /**
     * The block's first line serves as the location of a synthesized field, since there is no real
     * field to point at.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock block = context;
        IMessageBlock root = block;
        // Each field is read from a fresh single-element stream because a stream can be consumed
        // only once. Index 2 is the code under check, and index 1, read next, decides whether the
        // check applies at all.
        Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
        var s21_G00_15_003Stream = blockStream.map(b -> b.getField(2))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_15_003 = s21_G00_15_003Stream.findFirst().orElse(null);
        Stream<IMessageBlock> blockStream1 = block == null ? Stream.empty() : Stream.of(block);
        var s21_G00_15_002Stream = blockStream1.map(b -> b.getField(1))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_15_002 = s21_G00_15_002Stream.findFirst().orElse(null);

        IRuleResult ruleResult=null;
        Boolean result = (false);
        // The second list is consulted only when index 2 is present and index 1 is in the first
        // list, has a length equal to 9 and passes isCodeOrganismeNonFedere. In every other case
        // the result is true. For example, an 8-character value at index 1 passes whatever index 2
        // holds. The ==null?null: wrappers hand on the same value either way.
        result= ((BuiltinFunctions.isPresent((s21_G00_15_003)))? (((BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP27-OCI-P27V01#1", ((s21_G00_15_002==null?null:s21_G00_15_002)))))&&((Operators.eq((BuiltinFunctions.stringLength(((s21_G00_15_002==null?null:s21_G00_15_002)))), (BigDecimal.valueOf(9L)))))&&((ExternalFunctions.isCodeOrganismeNonFedere(((s21_G00_15_002==null?null:s21_G00_15_002)))))? ((BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP27-DLGOCI-P27V01#1", ((s21_G00_15_003==null?null:s21_G00_15_003))))):(true)):(true));
        if(result) {

            ruleResult = IRule.SUCCESS;
        }
        else {
            // When the field cannot be read, a null-valued field is built from the subject
            // descriptor at the block's first line, so the failure still carries a location.
            if(getSubject(context)==null) {
                IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this, subject,context,MESSAGE);
            }
            else {
                ruleResult = new RuleFailure(this, getSubject(context),context,MESSAGE);
            }
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.15.003/CCH-14";
    }

    /**
     * Throws UnsupportedOperationException on every call, so callers must not use it to learn
     * which fields the rule reads.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
