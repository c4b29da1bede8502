/*
 * Rejects an S21.G00.41 block that carries more than one modality field, meaning any field whose
 * fully qualified id appears in MODALITE_TYPE. Unlike the position-based rules, run walks every
 * field of the block and counts the matches. It then returns a blocking RuleFailure attached to
 * the field at position 0, or IRule.SUCCESS. The constructor only resolves descriptions and
 * creates the factory, so no state changes between calls to run.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_41_001_CCH_13 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	/**
	 * Numeric identifier returned by getUniqueId.
	 */
	public static final int ID = 14;
	public static final String MESSAGE = "Vous avez déclaré au sein d'un même bloc \"Changement contrat\" plusieurs rubriques de type modalité (se référer au principe (a) du paragraphe 4.4.14.2 : « Obligation de déclarer un bloc Changement par changement de modalité »). Ceci n'est pas admis.";

	private MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	/**
	 * Field ids listed for reference. getUsedData does not return them and throws instead.
	 */
	public static final String[] USED_DATA = { "S21.G00.41.001", "S21.G00.41" };


	/**
	 * Membership list that run checks with contains, so order does not matter and repeated entries
	 * change nothing. S21.G00.41.001 is not listed, so the modification-date field never counts
	 * toward the total.
	 */
	public static final ArrayList<String> MODALITE_TYPE = new ArrayList<>(
			Arrays.asList("S21.G00.41.002", "S21.G00.41.003", "S21.G00.41.004", "S21.G00.41.005", "S21.G00.41.006",
					"S21.G00.41.007", "S21.G00.41.008", "S21.G00.41.010", "S21.G00.41.011", "S21.G00.41.013",
					"S21.G00.41.016", "S21.G00.41.017", "S21.G00.41.018", "S21.G00.41.019", "S21.G00.41.020",
					"S21.G00.41.022", "S21.G00.41.023", "S21.G00.41.024", "S21.G00.41.025", "S21.G00.41.027",
					"S21.G00.41.029", "S21.G00.41.030", "S21.G00.41.016", "S21.G00.41.031", "S21.G00.41.032",
					"S21.G00.41.033", "S21.G00.41.034", "S21.G00.41.035", "S21.G00.41.036", "S21.G00.41.037",
					"S21.G00.41.038", "S21.G00.41.039", "S21.G00.41.040", "S21.G00.41.041", "S21.G00.41.042",
					"S21.G00.41.043", "S21.G00.41.016", "S21.G00.41.044", "S21.G00.41.045", "S21.G00.41.046",
					"S21.G00.41.047", "S21.G00.41.048", "S21.G00.41.049", "S21.G00.41.050", "S21.G00.41.051",
					"S21.G00.41.052", "S21.G00.41.053", "S21.G00.41.055", "S21.G00.41.056", "S21.G00.41.057",
					"S21.G00.41.058", "S21.G00.41.059", "S21.G00.41.060", "S21.G00.41.061", "S21.G00.41.062",
					"S21.G00.41.063", "S21.G00.41.064", "S21.G00.41.065", "S21.G00.41.066", "S21.G00.41.067",
					"S21.G00.41.068"));

	/**
	 * Resolves S21.G00.41 as the context block and S21.G00.41.001 as the subject. Criticity is
	 * fixed to BLOCKING.
	 */
	public RuleS21_G00_41_001_CCH_13(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.41");

		this.subject = modelAccessor.getFieldDescription("S21.G00.41.001");

		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.ruleCriticity = RuleCriticity.BLOCKING;

	}

	@Override
	public int getUniqueId() {
		return ID;
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Always throws, so callers cannot ask this rule for the list of its inputs.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return this.deepestAncestor;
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
		return "S21.G00.41.001/CCH-13";
	}

	@Override
	public FieldDescription getSubject() {
		return this.subject;
	}

	/**
	 * Returns the date field at position 0, or null when the block is null or the slot holds no
	 * date field.
	 */
	private IMessageFieldDate getSubject(IMessageBlock context) {
		IMessageBlock block = context;
		IMessageFieldDate s21_G00_41_001 = null;
		Stream<IMessageBlock> blockStream = (block == null) ? Stream.empty() : Stream.of(block);
		Stream<IMessageFieldDate> s21_G00_41_001Stream = blockStream
			.map(b -> b.<IMessageFieldDate>getField(0))
			.filter(IMessageFieldDate.class::isInstance)
			.map(IMessageFieldDate.class::cast)
			.filter(Objects::nonNull);
		s21_G00_41_001 = s21_G00_41_001Stream
			.findFirst()
			.orElse(null);
		return s21_G00_41_001;
	}

	/**
	 * Failure location for a missing field: the first line of the block.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	/**
	 * block must be non-null here, because getFields is called on it directly without the stream
	 * wrapping used elsewhere.
	 */
	@Override
	public IRuleResult run(IMessageBlock block) {
		
		// Counts the modality fields of the block; at most one is allowed
		int cpt = 0;
		// Each field occurrence is counted separately. A block with S21.G00.41.001, S21.G00.41.002
		// and S21.G00.41.010 gives cpt 2 and fails. A block with S21.G00.41.001 and S21.G00.41.002
		// only gives cpt 1 and passes.
		for (IMessageField<?> field : block.getFields()) {
			if(MODALITE_TYPE.contains(field.getStandardFieldDescription().getFullQualifiedId()))
				cpt += 1;
		}
		if(cpt > 1) {
			// The failure is attached to the field at position 0 rather than to any of the
			// modality fields that were counted.
			return new RuleFailure(this, block.<IMessageFieldDate>getField(0), block, MESSAGE);
		}
		else {
			return IRule.SUCCESS;
		}
		
	}
}
