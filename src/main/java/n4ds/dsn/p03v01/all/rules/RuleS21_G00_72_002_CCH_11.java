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

/**
 * The Class RuleS21_G00_72_002_CCH_11.
 * Blocking
 */
@SuppressWarnings({"unused", "checkstyle:UnusedImports", "PMD"})
public class RuleS21_G00_72_002_CCH_11 implements IRuleWithId, StructureConstants {
  
    /** The rule criticity. */
    private final RuleCriticity ruleCriticity;

    /** The context. */
    private final BlockDescription context;

    /** The subject. */
    private final FieldDescription subject;

    /** The message element factory. */
    private final MessageElementFactory messageElementFactory;

    /** The id. */
    public static final int ID = 439;
    
    /** The message. */
    public static final String MESSAGE =
                    "Vous avez renseigné la même valeur dans les rubrique \"Référence adhésion employeur - S21.G00.71.003\" et "
                    + "\"Référence adhésion employeur déclarée à tort - S21.G00.72.002\". Ceci n'est pas admis.";

    /** The deepest ancestor. */
    private final MessageElementDescription deepestAncestor;

    /** The model accessor. */
    private final StandardAccessor modelAccessor;

    /**
     * Instantiates a new rule S21 G 00 72 002 CCH 11.
     *
     * @param modelAccessor the model accessor
     */
    public RuleS21_G00_72_002_CCH_11(StandardAccessor modelAccessor) {
        // The rule runs on each S21.G00.72 block but also reads a field of its parent S21.G00.71
        // block.
        this.context = modelAccessor.getBlockDescription("S21.G00.72");
        this.subject = modelAccessor.getFieldDescription("S21.G00.72.002");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // The deepest ancestor is S21.G00.71, the parent block the check reaches into.
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.71");
        // Failures of this rule are reported as blocking, in line with the class note.
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    /**
     * Gets the unique id.
     *
     * @return the unique id
     * @see fr.brisalor.saturne.validator.engine.IRule#getUniqueId()
     */
    @Override
    public int getUniqueId() {
        // Rule number 439. getUniqueId returns it as this rule's identity, so no other rule may
        // share it.
        return ID;
    }

    /**
     * Gets the context.
     *
     * @return the context
     * @see fr.brisalor.saturne.validator.engine.IRule#getContext()
     */
    @Override
    public BlockDescription getContext() {
        return context;
    }

    /**
     * Gets the subject.
     *
     * @return the subject
     */
    public FieldDescription getSubject() {
        return this.subject;
    }

    /**
     * Gets the subject value.
     * Subject = S21.G00.72.002
     *
     * @param iMessageBlock the context block (S21.G00.72)
     * @return the subject value if exists S21.G00.72.002, else null
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock iMessageBlock) {
        IMessageBlock ctxt = iMessageBlock;
        IMessageFieldAlphanum s21_G00_72_002 = null;
        // A null block gives an empty stream, so the field comes back as null instead of throwing.
        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        // Position 1 of the block is read as S21.G00.72.002. A field there of any other type is
        // dropped and treated as absent.
        Stream<IMessageFieldAlphanum> s21_G00_72_002Stream = ctxtStream
                                                             .map(b -> b.getField(1))
                                                             .filter(IMessageFieldAlphanum.class::isInstance)
                                                             .map(IMessageFieldAlphanum.class::cast)
                                                             .filter(Objects::nonNull);
        s21_G00_72_002 = s21_G00_72_002Stream.findFirst().orElse(null);
        return s21_G00_72_002;
    }

    /**
     * Gets the subject best line number.
     * Used to display the location of the subject in the file
     * Returns the first line number of the context block
     *
     * @param iMessageBlock the context block (S21.G00.72)
     * @return the subject best line number
     */
    private int getSubjectBestLineNumber(IMessageBlock iMessageBlock) {
        // An absent field has no line of its own, so failures are placed at the first line of the
        // enclosing block.
        return iMessageBlock.getFirstLine();
    }

    /**
     * Run the rule checks.
     * If one of the checks fails, a failure result is returned.
     * The subject of the rule is S21.G00.72.002
     *
     * @param iMessageBlock the context block (S21.G00.72)
     * @return the i rule result
     * @see fr.brisalor.saturne.validator.engine.IRule#run(fr.brisalor.saturne.validator.message.api.IMessageBlock)
     */
    @Override
    public IRuleResult run(IMessageBlock iMessageBlock) {
        // input parameters
        IMessageBlock ctxt = iMessageBlock;
        IMessageBlock root = ctxt;

        // local variables
        IMessageFieldAlphanum s21_G00_72_002;
        IMessageFieldAlphanum s21_G00_71_003;
        // Each branch below assigns this before it is returned.
        IRuleResult ruleResult = null;

        // extract data to test the rule
        // extract S21.G00.72.002
        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        // Position 1 of this block holds the subject, S21.G00.72.002, the same field getSubject
        // reads.
        Stream<IMessageFieldAlphanum> s21_G00_72_002Stream = ctxtStream
                                        .map(b -> b.getField(1))
                                        .filter(IMessageFieldAlphanum.class::isInstance)
                                        .map(IMessageFieldAlphanum.class::cast)
                                        .filter(Objects::nonNull);
        s21_G00_72_002 = s21_G00_72_002Stream.findFirst().orElse(null);

        // extract S21.G00.71.003
        Stream<IMessageBlock> ctxtStreamForParent = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        // S21.G00.71.003 lives in the parent block, so the parent is taken first. A block with no
        // parent leaves the value null.
        Stream<IMessageBlock> parentStream = ctxtStreamForParent
                                        .map(b -> b.getParent())
                                        .filter(Objects::nonNull);
        // Position 1 of the parent block holds S21.G00.71.003.
        Stream<IMessageFieldAlphanum> s21_G00_71_003Stream = parentStream
                                        .map(b -> b.getField(1))
                                        .filter(IMessageFieldAlphanum.class::isInstance)
                                        .map(IMessageFieldAlphanum.class::cast)
                                        .filter(Objects::nonNull);
        s21_G00_71_003 = s21_G00_71_003Stream.findFirst().orElse(null);

        // Rule : S21.G00.72.002/CCH-11
        Boolean result = false;
        // The two references must differ only when both are present. If either is absent, the
        // check passes. For example, "A1" in both fields fails, while "A1" and "B2" pass. "A1"
        // with no parent reference also passes.
        result = ((BuiltinFunctions.isPresent(s21_G00_72_002) && BuiltinFunctions.isPresent(s21_G00_71_003))
                    ? Operators.neq(s21_G00_72_002, s21_G00_71_003)
                : true);
        if(result) {
            ruleResult = IRule.SUCCESS;
        }
        else {
            // ensure that the expected structure of the context block is respected
            if(getSubject(iMessageBlock) == null) {
                // Subject is absent: create an empty subject of the right type
                IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
                                                                            null,
                                                                            new SequentialLocalizer(getSubjectBestLineNumber(iMessageBlock)));
                // With no subject field in the block, a placeholder of the subject's type is built
                // with a null value at the block's first line. The failure can then still name
                // S21.G00.72.002 and a location.
                ruleResult = new RuleFailure(this, subject, iMessageBlock, MESSAGE);
            }
            else {
                // The subject exists, so the failure is attached to the field found in the block.
                ruleResult = new RuleFailure(this, getSubject(iMessageBlock), iMessageBlock, MESSAGE);
            }
        }

        return ruleResult;
    }

    /**
     * Gets the criticity.
     *
     * @return the criticity
     * @see fr.brisalor.saturne.validator.engine.IRule#getCriticity()
     */
    @Override
    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    /**
     * Gets the short rule description.
     *
     * @return the short rule description
     * @see fr.brisalor.saturne.validator.engine.IRule#getCode()
     */
    @Override
    public String getCode() {
        // The reported code is "S21.G00.72.002/CCH-11", the subject field plus the rule label.
        return "S21.G00.72.002" + "/CCH-11";
    }

    /**
     * Gets the used data.
     *
     * @return the used data
     * @see fr.brisalor.saturne.validator.engine.IRule#getUsedData()
     */
    public List<FieldDescription> getUsedData() {
        // Every call throws, so callers must not rely on this method for the list of fields the
        // rule reads.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    /**
     * Gets the deepest ancestor.
     *
     * @return the deepest ancestor
     * @see fr.brisalor.saturne.validator.engine.IRule#getDeepestAncestor()
     */
    @Override
    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }
}
