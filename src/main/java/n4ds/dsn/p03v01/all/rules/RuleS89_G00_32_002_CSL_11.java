/*
 * Applies the blocking check S89.G00.32.002/CSL-11 to one S89.G00.32 block. It checks the value at
 * field index 1 on its own and, when field index 2 also has a value, checks the two values as a
 * pair. The constructor resolves the block and field descriptions once from the StandardAccessor.
 * run reads both fields, passes the first to a name checker and the pair to a couple checker, and
 * merges the couple checker's outcome and messages into the name checker, so one RuleFailure
 * carries every message.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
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

/**
 * [Rule]
 * Unique Id: 51
 * Code: S89.G00.32.002/CSL-11
 * Error message: 'Se reporter au paragraphe de l\'éditorial traitant des identités.'
 * Criticity: Blocking
 * 
 * Conditions:
 *   CONTROLE_NOM_FAMILLE(S89.G00.32.002) ET CONTROLE_COUPLE_NOM_PRENOM_FAMILLE(S89.G00.32.002, S89.G00.32.003)
 * 
 * Checked Fields:
 *   S89.G00.32.002
 * 
 * Unchecked Fields:
 *   S89.G00.32.003
 */
public class RuleS89_G00_32_002_CSL_11 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 51;
    public static final String MESSAGE = "Se reporter au paragraphe de l'éditorial traitant des identités.";
    private MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

    /**
     * Field ids this rule reads, kept as constants; run itself reaches them by block indexes 1 and
     * 2.
     */
    public final static String[] USED_DATA = { "S89.G00.32.002", "S89.G00.32.003" };

    /**
     * Resolves the block and .002 field descriptions once per instance, so run does no model
     * lookups; criticity is fixed to BLOCKING.
     */
    public RuleS89_G00_32_002_CSL_11(
    		StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S89.G00.32");
        this.subject = modelAccessor.getFieldDescription("S89.G00.32.002");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.ruleCriticity = RuleCriticity.BLOCKING;

    }

    @Override
    public int getUniqueId() {
        return ID;
    }
    
    /**
     * Throws UnsupportedOperationException on every call, so callers must not rely on it for the
     * list of fields read.
     */
    @Override
    public List<FieldDescription> getUsedData () {
        throw new UnsupportedOperationException( "shouldn't be used" );
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
    	return deepestAncestor;
    }

    @Override
    public BlockDescription getContext() {
        return this.context;
    }

    @Override
    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S89.G00.32.002/CSL-11";
    }

    public FieldDescription getSubject() {
        return this.subject;
    }

    /**
     * Wraps the block in a zero-or-one element stream, so a null block gives null instead of
     * throwing, then returns field index 1 only when it is an IMessageFieldAlphanum; any other
     * field type also gives null.
     */
    private IMessageFieldAlphanum getSubject( final IMessageBlock context ) {
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum __s89_G00_32_002 = null;

			Stream< IMessageBlock > ctxtStream = ( ctxt == null ) ? Stream.empty()
                    : Stream.of(ctxt);
			Stream< IMessageFieldAlphanum > s89_G00_32_002Stream = ctxtStream
                    .map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance)
                    .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);


        __s89_G00_32_002 = s89_G00_32_002Stream.findFirst().orElse(null);
        return __s89_G00_32_002;
    }

    private int getSubjectBestLineNumber(final IMessageBlock context) {
        return context.getFirstLine();
    }

    /**
     * Expects a non-null block, since both field lookups dereference it directly.
     */
    @Override
    public IRuleResult run( final IMessageBlock context ) {

        IMessageField<?> nomFamilleTraite = context.getField(1);
        IMessageField<?> prenomTraite = context.getField(2);
        NomControleurUtil nomControleur = new NomControleurUtil();
        CoupleNomPrenomControleurUtil coupleControleur = new CoupleNomPrenomControleurUtil();

        // Nothing to check when field 1 is absent or holds no value, so the rule passes without
        // running either checker.
        if ( nomFamilleTraite == null || nomFamilleTraite.getValueAsString() == null)
            return IRule.SUCCESS;

        final String nom = nomFamilleTraite.getValueAsString();
        // Runs the standalone name check first; its result and messages are read back from
        // nomControleur below.
        nomControleur.controleNom(nom);
        // The pair check needs both values, so it is skipped when field 2 is absent or holds no
        // value.
        if (!(prenomTraite == null) && !(prenomTraite.getValueAsString() == null)) {
            final String prenom = prenomTraite.getValueAsString();
            coupleControleur.controleCoupleNomPrenom(nom, prenom);
            // On a pair failure the name checker is marked failed and given the pair messages, so
            // the single failure built below reports both sets.
            if (!coupleControleur.getResultatRetourControle()) {
                nomControleur.setResultatRetourControle(false);
                for (final String msg : coupleControleur.getMessagesRetourControle()) {
                    nomControleur.getMessagesRetourControle().add(msg);
                }
            }
        }

        // Non-short-circuit OR evaluates both results; the nomControleur side already includes any
        // pair failure merged above. The failure points at field 1 and carries the joined
        // messages.
        if (!nomControleur.getResultatRetourControle() | !coupleControleur.getResultatRetourControle()) {
            return new RuleFailure(this, nomFamilleTraite,context,nomControleur.messagesRetourControleToString());
        } else {
            return IRule.SUCCESS;
        }
    }

}
