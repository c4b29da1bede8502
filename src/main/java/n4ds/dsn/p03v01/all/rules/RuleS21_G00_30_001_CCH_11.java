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
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;

public class RuleS21_G00_30_001_CCH_11 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;

    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Identifier returned by getUniqueId; the other rules shown here use 135 and 38, so this value
     * must stay distinct from theirs.
     */
    public static final int ID = 134;
    public static final String MESSAGE = "Le département de naissance mentionné dans le NIR du salarié n'existait pas au moment où le salarié est né. Se reporter au cahier technique, rubrique S21.G00.30.001 pour plus de précisions." ;

    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;



    public RuleS21_G00_30_001_CCH_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.30");
        this.subject = modelAccessor.getFieldDescription("S21.G00.30.001");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");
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
    public FieldDescription getSubject() { return this.subject; }

    /**
     * Returns the field at index 0 only when it is an IMessageFieldAlphanum, and null when the
     * block is null, the field is missing or it has another type. The stream holds at most one
     * element, so findFirst just unwraps it. run calls this only on failure, to decide where the
     * failure is located.
     */
    private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
        IMessageBlock block = context;
        IMessageFieldAlphanum nirField = null;

         
        Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);

        Stream<IMessageFieldAlphanum> nirFieldStream = blockStream
            .map(b -> b.getField(0))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);

        nirField = (IMessageFieldAlphanum) nirFieldStream
            .findFirst()
            .orElse(null);

        return nirField;
    }

    private int getSubjectBestLineNumber(final IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(final IMessageBlock context) {
        IMessageBlock block = context;
        IMessageBlock root = block;

        
        Stream<IMessageBlock> blockStream;
        
        
        blockStream = block == null ? Stream.empty() : Stream.of(block);
        

        // Same extraction as getSubject; the NIR is null when the block or a suitable field 0 is
        // absent.
        Stream<IMessageFieldAlphanum> nirFieldStream = blockStream
            .map(b -> b.getField(0))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);

        IMessageFieldAlphanum nirField = (IMessageFieldAlphanum) nirFieldStream
            .findFirst()
            .orElse(null);

        
        Stream<IMessageBlock> birthDateBlockStream;
        
        
        birthDateBlockStream = block == null ? Stream.empty() : Stream.of(block);
        

        // The birth date comes from the field at index 5 and gets the same null handling as the
        // NIR, so birthDate may be null even when the NIR is present.
        Stream<IMessageFieldAlphanum> birthDateStream = birthDateBlockStream
            .map(b -> b.getField(5))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);

        IMessageFieldAlphanum birthDate = (IMessageFieldAlphanum) birthDateStream
            .findFirst()
            .orElse(null);
        IRuleResult ruleResult = null;

        // The body below treats an absent NIR as success. Otherwise it binds dept to two
        // characters of the NIR taken by BuiltinFunctions.substring at offset 6, and binds year to
        // four digits of the birth date taken by digitStr at offset 5, then checks the three
        // clauses.
        Boolean result = false;

        // Corps de la règle
        result =
        BuiltinFunctions.isPresent(nirField) ? Operators.let(BuiltinFunctions.substring(nirField == null ? null : (IMessageFieldAlphanum<? extends Comparable<?>>) nirField, BigDecimal.valueOf(6L), BigDecimal.valueOf(2L)), new Function<String, Boolean>() {          @Override
            public Boolean apply(String dept) { return Operators.let(BuiltinFunctions.digitStr(birthDate == null ? null : (IMessageFieldAlphanum<? extends Comparable<?>>) birthDate, BigDecimal.valueOf(5L), BigDecimal.valueOf(4L)), new Function<BigDecimal, Boolean>() {          @Override
            public Boolean apply(BigDecimal year) {
            // All three implications must hold. Codes 2A and 2B need year >= 1976, code 20 needs
            // year < 1976, and code 96 needs year < 1968. For example, dept 2A with year 1970
            // fails the first clause, dept 20 with 1980 fails the second, and dept 96 with 1968
            // fails the third because 1968 is not below 1968. Any other code such as 75 passes all
            // three clauses for every year.
            return (!( Operators.in(dept, Arrays.asList("2A", "2B")) ) || ( Operators.ge(year, BigDecimal.valueOf(1976L)) )) && ( (!( Operators.eq(dept, "20") ) || ( Operators.lt(year, BigDecimal.valueOf(1976L)) )) && (!( Operators.eq(dept, "96") ) || ( Operators.lt(year, BigDecimal.valueOf(1968L)) )) ) ; }}); }}) : true;

        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
             
            // With no selectable NIR field, the factory builds a field with the subject's
            // qualified id and a null value, located at the block's first line, so the failure
            // still points to a line of the message.
            if (getSubject(context) == null) {
                // The object is null, so it is impossible to access to it with a selection in the message
                // Select a new object which exists in the message
                // instead of the subject
                IMessageField<?> subject = messageElementFactory.createMessageField(
                    getSubject().getFullQualifiedId(),
                    null,
                    new SequentialLocalizer(getSubjectBestLineNumber(context)));

                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else {
                ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
            }
        }

        return ruleResult;
    }

    @Override
    public RuleCriticity getCriticity() { return ruleCriticity; }

    @Override
    public String getCode() {  // NOPMD
    return "S21.G00.30.001/CCH-11";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        // Throws on every call, so callers must not use this method for this rule.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }
}
