/*
 * Enforces a two-way link inside one S21.G00.40 block: the date at index 28 (S21.G00.40.030) must
 * be present exactly when the alphanumeric field at index 27 (S21.G00.40.029) is present and holds
 * "03" or "04". run reads both fields from the block through single-element streams that tolerate
 * a null block. It compares two presence tests and returns IRule.SUCCESS or a BLOCKING
 * RuleFailure. The failure's subject is the date field, or a synthesized one when the block has no
 * date field.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_40_030_CCH_11 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    
    private final BlockDescription context;
    
    private final FieldDescription subject;
    
    private final MessageElementFactory messageElementFactory;
    
    public static final int ID = 240;
    
    /**
     * run passes its own literal copy of this text, so editing MESSAGE alone does not change the
     * reported text. The wording covers only the missing-date case, while the check also fails in
     * the opposite case.
     */
    public static final String MESSAGE = "Vous n'avez pas renseigné la rubrique \"Date d'adhésion - S21.G00.40.030\" alors que la rubrique \"Type de gestion de l'Assurance chômage - S21.G00.40.029\" est valorisée à \"03 - employeur ayant adhéré au régime d'Assurance chômage (adhésion révocable)\" ou \"04 - employeur ayant adhéré au régime d'Assurance chômage (adhésion non révocable)\". Ceci n'est pas admis.";
    
    private final MessageElementDescription deepestAncestor;
    
    private final StandardAccessor modelAccessor;
    
    /**
     * Criticity is fixed as BLOCKING. deepestAncestor names the context block itself, because run
     * reads nothing above S21.G00.40.
     */
    public RuleS21_G00_40_030_CCH_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.40");
        this.subject = modelAccessor.getFieldDescription("S21.G00.40.030");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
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
     * Repeats the index-28 lookup for the failure branches. It returns null when context is null
     * or when that slot holds no date field, and run then builds a field to report.
     */
    private IMessageFieldDate getSubject(IMessageBlock context) {
        IMessageFieldDate s21_G00_40_030 = null;
        Stream<IMessageBlock> ctxtStream = context == null ? Stream.empty() : Stream.of(context);
        s21_G00_40_030 = ctxtStream.map(b -> b.getField(28))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull)
                .findFirst().orElse(null);
        return s21_G00_40_030;
    }
    
    /**
     * A synthesized field has no position, so the failure is located at the block's first line.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }
    
    @Override
    public fr.brisalor.saturne.validator.engine.IRuleResult run(IMessageBlock context) {
        IMessageBlock root = context;
        IMessageFieldDate s21_G00_40_030 = null;
        Stream<IMessageBlock> ctxtStream = context == null ? Stream.empty() : Stream.of(context);
        // Only a field that is an IMessageFieldDate survives the isInstance filter. Anything else
        // at index 28 leaves s21_G00_40_030 null.
        s21_G00_40_030 = ctxtStream.map(b -> b.getField(28))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull)
                .findFirst().orElse(null);
        IMessageFieldAlphanum s21_G00_40_029 = null;
        Stream<IMessageBlock> ctxtStream1 = context == null ? Stream.empty() : Stream.of(context);
        // Reads 029 from the same block. A non-alphanumeric field at index 27 becomes null here.
        s21_G00_40_029 = ctxtStream1.map(b -> b.getField(27))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull)
                .findFirst().orElse(null);
        fr.brisalor.saturne.validator.engine.IRuleResult ruleResult = null;
        
        Boolean result = false;
        
        // Equality of two booleans makes this an "if and only if". Three traces show it: 029 =
        // "03" with the date absent gives false == true, a failure; 029 = "01" with the date
        // present gives true == false, also a failure; 029 = "02" with no date gives false ==
        // false, a pass.
        result = 
            (BuiltinFunctions.isPresent(s21_G00_40_030) == (  
            
            BuiltinFunctions.isPresent(s21_G00_40_029) &&
            
            (Operators.in(s21_G00_40_029 ,Arrays.asList("03", "04")))
            
            ));
        
        if(result) ruleResult = IRule.SUCCESS;
        else if(getSubject(context) == null) {
           IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField( 
                this.getSubject().getFullQualifiedId(), 
                null, 
                new SequentialLocalizer(getSubjectBestLineNumber(context))
            );
            ruleResult = new RuleFailure(
                this,
                subject,
                context,
                "Vous n'avez pas renseigné la rubrique \"Date d'adhésion - S21.G00.40.030\" alors que la rubrique \"Type de gestion de l'Assurance chômage - S21.G00.40.029\" est valorisée à \"03 - employeur ayant adhéré au régime d'Assurance chômage (adhésion révocable)\" ou \"04 - employeur ayant adhéré au régime d'Assurance chômage (adhésion non révocable)\". Ceci n'est pas admis."
            );
        }
        else {
            // Reports the block's own date field when it exists. This happens, for example, when a
            // date is given but 029 is not "03" or "04".
            ruleResult = new RuleFailure(
                this,
                getSubject(context),
                context,
                "Vous n'avez pas renseigné la rubrique \"Date d'adhésion - S21.G00.40.030\" alors que la rubrique \"Type de gestion de l'Assurance chômage - S21.G00.40.029\" est valorisée à \"03 - employeur ayant adhéré au régime d'Assurance chômage (adhésion révocable)\" ou \"04 - employeur ayant adhéré au régime d'Assurance chômage (adhésion non révocable)\". Ceci n'est pas admis."
            );
        }
        return ruleResult;
    }
    
    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }
    
    @Override
    public String getCode() {
        return "S21.G00.40.030/CCH-11";
    }
    
    /**
     * Always throws UnsupportedOperationException, so this rule cannot supply the list of data it
     * reads.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }
    
    /**
     * Returns the S21.G00.40 description that the constructor resolved, the same level as the
     * context.
     */
    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }
}
