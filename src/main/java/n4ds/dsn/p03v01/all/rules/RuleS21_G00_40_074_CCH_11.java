/*
 * Blocking validation rule for an S21.G00.40 block that ties one code field to a workplace
 * identifier. When the field read with getField(69) equals "03", the field read with getField(17)
 * must differ from a concatenation of two ancestor fields. Those are the first field of each of
 * two ancestor blocks, reached by walking up the parent chain from the block. run gathers all four
 * fields, evaluates that single condition, and returns IRule.SUCCESS or a RuleFailure with the
 * code field, the block and the fixed message.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Nature de la mise à disposition de cet individu
 */
public class RuleS21_G00_40_074_CCH_11 implements IRuleWithId, StructureConstants {
	
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 281;
	public static final String MESSAGE = "Vous avez renseigné un cas de mise à disposition externe d'un individu de l'établissement avec la valeur \"03 - Individu d'une entreprise adaptée mis à disposition\" et un \"Identifiant du lieu de travail - S21.G00.40.019\" avec le SIRET de l'établissement d'affectation. Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	
	public RuleS21_G00_40_074_CCH_11(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.40");
		this.subject = modelAccessor.getFieldDescription("S21.G00.40.074");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// Matches the highest level run reads, three parents above the S21.G00.40 block.
		deepestAncestor = modelAccessor.getFieldDescription("S21.G00.06");
		ruleCriticity = RuleCriticity.BLOCKING;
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
	 * Re-reads the code field at getField(69) for the failure branches. It is null when the block
	 * is null, the field is missing, or it is not an IMessageFieldAlphanum.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock s21_G00_40 = context;
		IMessageFieldAlphanum s21_G00_40_074 = null;
		Stream<IMessageBlock> s21_G00_40Stream = (s21_G00_40 == null) ? Stream.empty() : Stream.of(s21_G00_40);
		s21_G00_40_074 = s21_G00_40Stream.map(b -> b.getField(69))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull).findFirst().orElse(null);
		return s21_G00_40_074;
	} 
	
	/**
	 * Requires a non-null block. Its first line locates a field created when the code field is
	 * missing.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}
	
	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock s21_G00_40 = context;
		IMessageBlock root = s21_G00_40;
		// Champ(s) utilisé(s)
		IMessageFieldAlphanum s21_G00_40_074 = null;
		Stream<IMessageBlock> s21_G00_40Stream = (s21_G00_40 == null) ? Stream.empty() : Stream.of(s21_G00_40);
		s21_G00_40_074 = s21_G00_40Stream.map(b -> b.getField(69))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull).findFirst().orElse(null);
		// Champ(s) utilisé(s)
		IMessageFieldAlphanum s21_G00_40_019 = null;
		// A fresh stream is built for each field because a Java stream can be consumed only once.
		Stream<IMessageBlock> s21_G00_40Stream1 = (s21_G00_40 == null) ? Stream.empty() : Stream.of(s21_G00_40);
		s21_G00_40_019 = s21_G00_40Stream1.map(b -> b.getField(17))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull).findFirst().orElse(null);
		// Champ(s) utilisé(s)
		IMessageFieldAlphanum s21_G00_06_001 = null;
		// Walks three parents up, and each step leaves null as soon as a link is missing. A null
		// end yields an empty stream, so the field read with getField(0) becomes null instead of
		// throwing.
		@SuppressWarnings("unchecked")
		IMessageBlock _s21_G00_30 = ((s21_G00_40 == null) ? null : (IMessageBlock) s21_G00_40.getParent());
		@SuppressWarnings("unchecked")
		IMessageBlock _s21_G00_11 = ((_s21_G00_30 == null) ? null : (IMessageBlock) _s21_G00_30.getParent());
		@SuppressWarnings("unchecked")
		IMessageBlock _s21_G00_06 = ((_s21_G00_11 == null) ? null : (IMessageBlock) _s21_G00_11.getParent());
		Stream<IMessageBlock> _s21_G00_06Stream = (_s21_G00_06 == null) ? Stream.empty() : Stream.of(_s21_G00_06);
		s21_G00_06_001 = _s21_G00_06Stream.map(b -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull).findFirst().orElse(null);
		// Champ(s) utilisé(s)
		IMessageFieldAlphanum s21_G00_11_001 = null;
		// This second walk stops two parents up. The first field of that block becomes the second
		// half of the concatenation.
		@SuppressWarnings("unchecked")
		IMessageBlock _s21_G00_301 = ((s21_G00_40 == null) ? null : (IMessageBlock) s21_G00_40.getParent());
		@SuppressWarnings("unchecked")
		IMessageBlock _s21_G00_111 = ((_s21_G00_301 == null) ? null : (IMessageBlock) _s21_G00_301.getParent());
		Stream<IMessageBlock> _s21_G00_11Stream = (_s21_G00_111 == null) ? Stream.empty() : Stream.of(_s21_G00_111);
		s21_G00_11_001 = _s21_G00_11Stream.map(b -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull).findFirst().orElse(null);
		// Rule body
		IRuleResult analyseResult = null;
		Boolean result = false;
		// Only the value "03" triggers the comparison; any other value passes. For example, if the
		// block three levels up has "ABC" as its first field and the one two levels up has "DE",
		// concat yields "ABCDE". The rule then fails when the field read with getField(17) holds
		// exactly "ABCDE".
		result = Operators.eq(s21_G00_40_074, "03") ? Operators.neq(s21_G00_40_019, BuiltinFunctions.concat(s21_G00_06_001, s21_G00_11_001)) : true;
		if (result) {
			analyseResult = IRule.SUCCESS;
		} else if (getSubject(context) == null) {
			// The created field takes the subject's fully qualified id with a null value. The
			// failure then still names the code field and points at the block's first line.
			IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			analyseResult = new RuleFailure(this, subject, context, "Vous avez renseigné un cas de mise à disposition externe d'un individu de l'établissement avec la valeur \"03 - Individu d'une entreprise adaptée mis à disposition\" et un \"Identifiant du lieu de travail - S21.G00.40.019\" avec le SIRET de l'établissement d'affectation. Ceci n'est pas admis.");
		} else {
			// The failure is attached to the code field, not to the workplace identifier that was
			// compared.
			analyseResult = new RuleFailure(this, getSubject(context), context, "Vous avez renseigné un cas de mise à disposition externe d'un individu de l'établissement avec la valeur \"03 - Individu d'une entreprise adaptée mis à disposition\" et un \"Identifiant du lieu de travail - S21.G00.40.019\" avec le SIRET de l'établissement d'affectation. Ceci n'est pas admis.");
		}
		return analyseResult;
	}
	
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}
	
	@Override
	public String getCode() {
		return "S21.G00.40.074/CCH-11";
	}

	/**
	 * Always throws UnsupportedOperationException; the four fields that run reads are not reported
	 * through this method.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
