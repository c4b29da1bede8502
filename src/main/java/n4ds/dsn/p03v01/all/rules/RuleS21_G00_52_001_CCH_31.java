/*
 * Checks one S21.G00.52 block as a blocking rule with code S21.G00.52.001/CCH-31. run reads the
 * block's alphanumeric field at position 0 (the subject) and its field at position 4. It then
 * climbs two parent levels and scans the child blocks found at index 2 there. The block fails when
 * the subject is "033" and any scanned block meets three conditions: its field 8 equals the
 * block's field 4, it has a child block at index 2, and that nested level's field 1 holds one of
 * the 21 listed codes. The private From helpers repeat these field and block lookups on each
 * scanned block inside the predicate.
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

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Descriptions are resolved once in the constructor, and run writes no field of its own, so each
 * call depends only on the block it is given.
 */
public class RuleS21_G00_52_001_CCH_31 implements IRuleWithId, StructureConstants{

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	/**
	 * Same number that getUniqueId returns as a literal.
	 */
	public static final int ID = 322;
	/**
	 * Attached to every RuleFailure built in run, whether the real subject field or a placeholder
	 * is reported.
	 */
	public static final String MESSAGE = "Vous avez déclaré une prime, gratification ou indemnité de type \"033 - Indemnité forfaitaire de conciliation prud’homale\" avec un motif de fin de contrat égale à \"011 - licenciement suite à liquidation judiciaire ou à redressement judiciaire\", \"012 - licenciement suite à fermeture définitive de l'établissement\", \"014 - licenciement pour motif économique\", \"015 - licenciement pour fin de chantier\", \"020 - licenciement pour autre motif\", \"025 - autre fin de contrat pour motif économique\", \"026 - rupture pour motif économique dans le cadre d’un contrat de sécurisation professionnelle CSP\", \"065 - décès de l'employeur ou internement / conduit à un licenciement autre motif\", \"082 - résiliation judiciaire du contrat de travail\", \"086 - licenciement convention CATS\", \"087 - licenciement pour faute grave\", \"088 - licenciement pour faute lourde\", \"089 - licenciement pour force majeure\", \"091 - licenciement pour inaptitude physique d'origine non professionnelle\", \"092 - licenciement pour inaptitude physique d'origine professionnelle\", \"093 - licenciement suite à décision d'une autorité administrative\", \"098 - retrait d'enfant\", \"099 - Annulation\", \"113 - licenciement pour motif spécifique\", \"114 - rupture d’un commun accord pour entrée en PAP\" ou \"115 - Licenciement au titre des articles 18 et 19 de la loi n° 2017-1339 du 15 septembre 2017\". Ceci n'est pas admis.";
	/**
	 * Resolved under "S21.G00.30" and only handed out through getDeepestAncestor.
	 */
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	/**
	 * Every description is looked up from the accessor here, so run does no lookup by code string.
	 */
	public RuleS21_G00_52_001_CCH_31 (final StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.52");
		this.subject = modelAccessor.getFieldDescription("S21.G00.52.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");
		// Fixed value; no constructor argument changes it.
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	public int getUniqueId() { return 322; }

	public BlockDescription getContext() { return this.context; }

	public FieldDescription getSubject() { return this.subject; }

	/**
	 * Returns the block's field at position 0 when it is alphanumeric. Returns null when the block
	 * is null, the field is missing or the field has another type. run relies on that null to
	 * decide whether a placeholder field must be built for the failure report.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum s21_G00_52_001 = null;
		Stream<IMessageBlock>  ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageFieldAlphanum> s21_G00_52_001Stream = ctxtStream
				.map(b -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		s21_G00_52_001 = s21_G00_52_001Stream.findFirst().orElse(null);
		return s21_G00_52_001;
	}

	/**
	 * run uses this line to place a placeholder subject; context must not be null, or getFirstLine
	 * throws a NullPointerException.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}
	/**
	 * Field 8 of one scanned block, or null when absent or not alphanumeric; the predicate
	 * compares it with field 4 of the block under check.
	 */
	private IMessageFieldAlphanum s21_G00_40_009From(final IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_40_009 = null;
		Stream<IMessageBlock>  ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = ctxtStream
				.map(b -> b.getField(8))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		s21_G00_40_009 = s21_G00_40_009Stream.findFirst().orElse(null);
		return s21_G00_40_009;
	}

	/**
	 * First non-null block in the child list at index 2, or null when there is none; the predicate
	 * only tests whether it is present.
	 */
	private IMessageBlock s21_G00_62From(final IMessageBlock ctxt) {
		IMessageBlock s21_G00_62 = null;
		Stream<IMessageBlock>  ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageBlock> s21_G00_62Stream = ctxtStream
				.map(b -> b.getBlock(2))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		s21_G00_62 = s21_G00_62Stream.findFirst().orElse(null);
		return s21_G00_62;
	}

	/**
	 * Walks all child blocks at index 2, not just the first, and returns the first alphanumeric
	 * field 1 found. With children [X lacking field 1, Y holding "014"] it yields Y's "014", while
	 * s21_G00_62From yields X.
	 */
	private IMessageFieldAlphanum s21_G00_62_002From(final IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_62_002 = null;
		Stream<IMessageBlock>  ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageBlock> _s21_G00_62Stream = ctxtStream
				.map(b -> b.getBlock(2))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		final Stream<IMessageFieldAlphanum> s21_G00_62_002Stream = _s21_G00_62Stream
				.map(b -> b.getField(1))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		s21_G00_62_002 = s21_G00_62_002Stream.findFirst().orElse(null);
		return s21_G00_62_002;
	}

	@Override
	public IRuleResult run(final IMessageBlock context) {
		// Each lookup below starts from a fresh one-element stream, because a Java stream can be
		// consumed only once; a null context gives empty streams and null or empty results.
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;
		Stream<IMessageFieldAlphanum> s21_G00_52_001Stream = null;
		Stream<IMessageBlock>  ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		s21_G00_52_001Stream = ctxtStream
				.map(b -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		// Subject value that decides whether the scan below happens at all.
		final IMessageFieldAlphanum s21_G00_52_001 = s21_G00_52_001Stream.findFirst().orElse(null);
		Stream<IMessageBlock> s21_G00_40Stream = null;
		Stream<IMessageBlock>  ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Two getParent steps climb from the checked block to its grandparent; a missing parent at
		// either step empties the stream instead of throwing.
		final Stream<IMessageBlock> _s21_G00_50Stream = ctxtStream1
				.map(b -> b.getParent())
				.filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_50Stream
				.map(b -> b.getParent())
				.filter(Objects::nonNull);
		s21_G00_40Stream = _s21_G00_30Stream
				.map(b -> b.getBlock(2))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		// Collected into a list so the predicate in some can scan every candidate block.
		final Iterable<IMessageBlock> s21_G00_40 = s21_G00_40Stream.collect(Collectors.toList());
		Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = null;
		Stream<IMessageBlock>  ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageBlock> _s21_G00_50Stream1 = ctxtStream2
				.map(b -> b.getParent())
				.filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_30Stream1 = _s21_G00_50Stream1
				.map(b -> b.getParent())
				.filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_40Stream = _s21_G00_30Stream1
				.map(b -> b.getBlock(2))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		s21_G00_40_009Stream = _s21_G00_40Stream
				.map(b -> b.getField(8))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		final Iterable<IMessageFieldAlphanum> s21_G00_40_009 = s21_G00_40_009Stream.collect(Collectors.toList());
		Stream<IMessageFieldAlphanum> s21_G00_52_006Stream = null;
		Stream<IMessageBlock>  ctxtStream3 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		s21_G00_52_006Stream = ctxtStream3
				.map(b -> b.getField(4))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		// The block's own field 4; a scanned block counts only when its field 8 equals this value.
		final IMessageFieldAlphanum s21_G00_52_006 = s21_G00_52_006Stream.findFirst().orElse(null);
		Stream<IMessageBlock> s21_G00_62Stream = null;
		Stream<IMessageBlock>  ctxtStream4 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageBlock> _s21_G00_50Stream2 = ctxtStream4
				.map(b -> b.getParent())
				.filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_30Stream2 = _s21_G00_50Stream2
				.map(b -> b.getParent())
				.filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_40Stream1 = _s21_G00_30Stream2
				.map(b -> b.getBlock(2))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		s21_G00_62Stream = _s21_G00_40Stream1
				.map(b -> b.getBlock(2))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		final Iterable<IMessageBlock> s21_G00_62 = s21_G00_62Stream.collect(Collectors.toList());
		Stream<IMessageFieldAlphanum> s21_G00_62_002Stream = null;
		Stream<IMessageBlock>  ctxtStream5 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageBlock> _s21_G00_50Stream3 = ctxtStream5
				.map(b -> b.getParent())
				.filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_30Stream3 = _s21_G00_50Stream3
				.map(b -> b.getParent())
				.filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_40Stream2 = _s21_G00_30Stream3
				.map(b -> b.getBlock(2))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_62Stream = _s21_G00_40Stream2
				.map(b -> b.getBlock(2))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		s21_G00_62_002Stream = _s21_G00_62Stream
				.map(b -> b.getField(1))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		final Iterable<IMessageFieldAlphanum> s21_G00_62_002 = s21_G00_62_002Stream.collect(Collectors.toList());
		IRuleResult ruleResult = null;
		// Starting value that the conditional below always overwrites.
		Boolean result = false;
		// Any subject value other than "033" passes at once, and the S21.G00.40 blocks are not
		// looked at. With "033", the block passes only when no S21.G00.40 block meets
		// the predicate below.
		result = Operators.in(s21_G00_52_001, Arrays.<String>asList("033")) ? !Operators.<IMessageBlock>some(s21_G00_40, ((Predicate<IMessageBlock>)new Predicate<IMessageBlock>() {

			@Override
			public boolean test(final IMessageBlock c) {
				// All three conditions must hold for a scanned block to count. Example: field 4 is
				// "A1", a scanned block has field 8 "A1", and its nested child has field 1 "014",
				// so some is true and the rule fails. With "010" there, or with field 8 "B2", that
				// block is not counted.
				final boolean result = Operators.eq(RuleS21_G00_52_001_CCH_31.this.s21_G00_40_009From(c), s21_G00_52_006) && BuiltinFunctions.isPresent(RuleS21_G00_52_001_CCH_31.this.s21_G00_62From(c)) && Operators.in(RuleS21_G00_52_001_CCH_31.this.s21_G00_62_002From(c), Arrays.<String>asList("011", "012", "014", "015", "020", "025", "026", "065", "082", "086", "087", "088", "089", "091", "092", "093", "098", "099", "113", "114", "115"));
				return result;
			}
		})) : true;
		if (result) {
			// Success returns the shared IRule.SUCCESS rather than a new result.
			ruleResult = IRule.SUCCESS;
		} else {
			// If the subject field is absent, a field is built with the subject's fully qualified
			// id, a null value and the block's first line. The failure can then still point to a
			// location.
			if (this.getSubject(context) == null) {
				final IMessageField<?> subject = (IMessageField<?>) this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			} else {
				ruleResult = new RuleFailure(this, this.getSubject(context), context, MESSAGE);
			}
		}
		return ruleResult;
	}

	/**
	 * Always BLOCKING, as set in the constructor.
	 */
	public RuleCriticity getCriticity() { return ruleCriticity; }

	/**
	 * Code string that identifies this rule, alongside the numeric id 322.
	 */
	@Override
	public String getCode() { return "S21.G00.52.001/CCH-31"; }

	/**
	 * Callers get an UnsupportedOperationException, so the used-data list cannot be read from this
	 * rule.
	 */
	public List<FieldDescription> getUsedData() { throw new UnsupportedOperationException("shouldn't be used"); }

	/**
	 * Returns the description resolved under "S21.G00.30" in the constructor.
	 */
	public MessageElementDescription getDeepestAncestor() { return deepestAncestor; }
}
