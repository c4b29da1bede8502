/*
 * Checks, for one S89.G00.32 block, that fields 004, 005 and 006 are either all declared or all
 * left out, as a blocking rule with id 565. The run method reads the three alphanumeric fields
 * from the block it is given and evaluates the condition through BuiltinFunctions. It then returns
 * IRule.SUCCESS, or a RuleFailure carrying MESSAGE. A failure is always reported on field 006;
 * when that field is missing, a placeholder field is built from its description so that the
 * failure still has a line. The constructor sets the descriptions, criticity and factory once, and
 * the accessors only read them back.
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

//////////////////////////////////
// CONDITION	: (S89.G00.32.004 = P &amp; S89.G00.32.005 = P &amp; S89.G00.32.006 = P) | (S89.G00.32.004 = V &amp; S89.G00.32.005 = V &amp; S89.G00.32.006 = V)
// CRITICITE: BLOQUANT
//////////////////////////////////

public class RuleS89_G00_32_006_CCH_11 implements IRuleWithId, StructureConstants {
	// ------------------------------ ATTRIBUTS ------------------------------

	private final RuleCriticity ruleCriticity;
	/**
	 * Description of the S89.G00.32 block, returned by getContext.
	 */
	private final BlockDescription context;
	private final FieldDescription subject;
	/**
	 * Used only on the failure path, to build a placeholder field when 006 is missing from the
	 * block.
	 */
	private final MessageElementFactory messageElementFactory;
	/** l'identifiant de la règle (positif ou nul). */
	public static final int ID = 565;
	/** le message associé à la règle. */
	public static final String MESSAGE = "Vous n'avez pas déclaré simultanément le SIREN ,le NIC et la raison sociale du bénéficiaire des honoraires. Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	// ------------------------------ CONSTRUCTEURS ------------------------------

	/**
	 * Constructeur de la classe RuleS89_G00_32_006_CCH_11.
	 *
	 * @param modelAccessor
	 *               objet d'accès aux informations métier.
	 */
	public RuleS89_G00_32_006_CCH_11(final StandardAccessor modelAccessor) {
		// Every description is resolved from its dotted identifier through the accessor given to
		// the constructor.
		this.context = modelAccessor.getBlockDescription("S89.G00.32");
		this.subject = modelAccessor.getFieldDescription("S89.G00.32.006");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.32");
		// Fixed here, so getCriticity always reports BLOCKING.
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
	 * @param context
	 * @return le champ demandé parmi les fils de ce contexte
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum s89_G00_32_006 = null;
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// The index is one less than the numeric suffix, so 006 is read with getField(5). A null
		// block gives an empty stream, and a field that is not alphanumeric is filtered out, so
		// both cases return null rather than throwing.
		final Stream<IMessageFieldAlphanum> s89_G00_32_006Stream = ctxtStream.map(b -> b.getField(5))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		s89_G00_32_006 = s89_G00_32_006Stream.findFirst().orElse(null);
		return s89_G00_32_006;
	}

	/**
	 * @param context
	 * @return le bon numéro de ligne du champ à retourner
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		// Par défaut, retourner le premier déclaré (pas de contrainte spécifique)
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(final IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Field 004 is read at index 3 with the same null-tolerant pipeline as getSubject.
		final Stream<IMessageFieldAlphanum> s89_G00_32_004Stream = ctxtStream.map(b -> b.getField(3))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		final IMessageFieldAlphanum s89_G00_32_004 = s89_G00_32_004Stream.findFirst().orElse(null);
		// A Java stream can be consumed only once, so each field read needs a fresh stream over
		// the same block.
		final Stream<IMessageBlock> ctxtStreamB = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageFieldAlphanum> s89_G00_32_005Stream = ctxtStreamB.map(b -> b.getField(4))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		final IMessageFieldAlphanum s89_G00_32_005 = s89_G00_32_005Stream.findFirst().orElse(null);
		final Stream<IMessageBlock> ctxtStreamC = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageFieldAlphanum> s89_G00_32_006Stream = ctxtStreamC.map(b -> b.getField(5))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		final IMessageFieldAlphanum s89_G00_32_006 = s89_G00_32_006Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = Boolean.FALSE;

		// calcul du résultat de la regle
		result = ((BuiltinFunctions.isPresent(s89_G00_32_004) && BuiltinFunctions.isPresent(s89_G00_32_005)) && BuiltinFunctions.isPresent(s89_G00_32_006)) || ((BuiltinFunctions.isAbsent(s89_G00_32_004) && BuiltinFunctions.isAbsent(s89_G00_32_005)) && BuiltinFunctions.isAbsent(s89_G00_32_006));

		// The calculation above succeeds when all three fields pass isPresent or all three pass
		// isAbsent. For example, if 006 fails isPresent, the first conjunction is false, so
		// success then needs isAbsent to hold for 004, 005 and 006.
		if (result) {
			ruleResult = IRule.SUCCESS;
		}
		else {
			// s'il n'y a pas de champ remonté comme sujet de la règle, il faut créer un MessageField à partir du subject
			if (getSubject(context) == null) {
				// The placeholder has the full qualified id of 006 and a null value, and it is
				// located on the block's first line through getSubjectBestLineNumber.
				final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			}
			else {
				// The field actually present in the block is reported, so the failure points at
				// its own position.
				ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
			}
		}
		return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	@Override
	public String getCode() {
		// The code is a literal, matching the field and rule family in the class name.
		return "S89.G00.32.006/CCH-11";
	}

	public List<FieldDescription> getUsedData() {
		// Any call throws, so callers cannot obtain a used-data list from this rule.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		// Set once in the constructor from the S89.G00.32 identifier.
		return this.deepestAncestor;
	}
}
