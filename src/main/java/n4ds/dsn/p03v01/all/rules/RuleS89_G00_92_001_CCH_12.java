/*
 * Checks one S89.G00.91 block of a declaration message against a blocking rule that couples the
 * codes of its S89.G00.92 child blocks. `run` gathers the child blocks once, reads position 17 of
 * the parent block, and then tests every child against three conditions built from `Operators`
 * predicates. Children are read through the two `...From` helpers, one for position 0 and one for
 * position 1. When the test fails, the failure is anchored on the first child's position-0 field.
 * If no such field exists, a synthesized empty field at the parent block's first line is used
 * instead.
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
 * Fixed metadata (ID 661, code S89.G00.92.001/CCH-12, BLOCKING criticity) identifies the rule to
 * the engine, and `run` does the actual evaluation.
 */
public class RuleS89_G00_92_001_CCH_12 implements IRuleWithId, StructureConstants {
		/**
		 * Set only in the constructor, to `RuleCriticity.BLOCKING`, and returned unchanged by
		 * `getCriticity`.
		 */
		private final RuleCriticity ruleCriticity;

		/**
		 * Description of the S89.G00.91 block the rule is evaluated on, exposed through
		 * `getContext`.
		 */
		private final BlockDescription context;

		/**
		 * Description of field S89.G00.92.001, whose id is used to build a placeholder field when
		 * a failure has no real field to point at.
		 */
		private final FieldDescription subject;

		private final MessageElementFactory messageElementFactory;

		/**
		 * Returned by `getUniqueId`.
		 */
		public static final int ID = 661;

		/**
		 * Same text that `run` passes literally to each `RuleFailure`, so a wording change must be
		 * made in all four places.
		 */
		public final static String MESSAGE =
				"Vous avez déclaré une allocation de chômage pour les entreprises en auto-assurance chômage, une allocation de cessation anticipée d'activité Amiante ou une allocation de pré-retraite suite à rupture du contrat pour un statut catégoriel différent de \"10 - sans statut catégoriel\", sans avoir déclaré une base exceptionnelle Agirc Arrco et une base plafonnée exceptionnelle Agirc Arrco. Ceci n'est pas admis.";

		/**
		 * Looked up with `getFieldDescription` on the S89.G00.91 id and returned as is by
		 * `getDeepestAncestor`.
		 */
		private final MessageElementDescription deepestAncestor;

		private final StandardAccessor modelAccessor;

		public int getUniqueId() {
				return ID;
		}

		/**
		 * Resolves all descriptions once from the accessor, so lookups are not repeated on each
		 * `run`.
		 */
		public RuleS89_G00_92_001_CCH_12(final StandardAccessor modelAccessor) {
				this.context = modelAccessor.getBlockDescription("S89.G00.91");
				this.subject = modelAccessor.getFieldDescription("S89.G00.92.001");
				this.messageElementFactory = new MessageElementFactory(modelAccessor);
				this.modelAccessor = modelAccessor;
				this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.91");
				this.ruleCriticity = RuleCriticity.BLOCKING;
		}

		public BlockDescription getContext() {
				return this.context;
		}

		public FieldDescription getSubject() {
				return this.subject;
		}

		/**
		 * Gives the position-0 field of each non-null child block from `context.getBlock(0)`,
		 * keeping only alphanumeric fields.
		 */
		private Iterable<IMessageFieldAlphanum> getSubject(final IMessageBlock context) {
				Iterable<IMessageFieldAlphanum> s89_G00_92_001 = null;
				final IMessageBlock ctxt = context;
				Stream<IMessageBlock> ctxtStream =
						ctxt == null
						? Stream.empty()
						: Stream.of(ctxt);
				final Stream<IMessageBlock> _s89_G00_92Stream =
						ctxtStream == null
						? Stream.<IMessageBlock>empty()
						: ctxtStream
								.map(b -> {
										return b.getBlock(0);
								})
								.flatMap(c -> {
										return c.stream();
								})
								.filter(Objects::nonNull);
				final Stream<IMessageFieldAlphanum> s89_G00_92_001Stream =
						_s89_G00_92Stream
								.map(b -> {
										return b.getField(0);
								})
								.filter(IMessageFieldAlphanum.class::isInstance)
								.map(IMessageFieldAlphanum.class::cast)
								.filter(Objects::nonNull);
				// The Iterable wraps one stream, and `Stream.iterator` is a terminal operation. A
				// returned instance can therefore be iterated only once, and a second `iterator()`
				// call on it throws `IllegalStateException`. Callers call `getSubject` again for
				// each iteration.
				s89_G00_92_001 = s89_G00_92_001Stream::iterator;
				return s89_G00_92_001;
		}

		/**
		 * Returns the first line of the block itself, which locates a synthesized subject when no
		 * real field exists. The stream built here is not consulted.
		 */
		private int getSubjectBestLineNumber(final IMessageBlock context) {
				final IMessageBlock ctxt = context;
				int lineNumber = 0;
				Stream<IMessageBlock> ctxtStream =
						ctxt == null
						? Stream.empty()
						: Stream.of(ctxt);
				lineNumber = ctxt.getFirstLine();
				return lineNumber;
		}

		/**
		 * Returns the block's position-0 field when it is alphanumeric. A null block or a
		 * non-alphanumeric field yields null.
		 */
		private IMessageFieldAlphanum s89_G00_92_001From(final IMessageBlock ctxt) {
				IMessageFieldAlphanum s89_G00_92_001 = null;
				Stream<IMessageBlock> ctxtStream =
						ctxt == null
						? Stream.empty()
						: Stream.of(ctxt);
				final Stream<IMessageFieldAlphanum> s89_G00_92_001Stream =
						ctxtStream
								.map(b -> {
										return b.getField(0);
								})
								.filter(IMessageFieldAlphanum.class::isInstance)
								.map(IMessageFieldAlphanum.class::cast)
								.filter(Objects::nonNull);
				s89_G00_92_001 = s89_G00_92_001Stream.findFirst().orElse(null);
				return s89_G00_92_001;
		}

		/**
		 * Same lookup as `s89_G00_92_001From`, but at position 1; callers compare this code with
		 * "23" and "43".
		 */
		private IMessageFieldAlphanum s89_G00_92_002From(final IMessageBlock ctxt) {
				IMessageFieldAlphanum s89_G00_92_002 = null;
				Stream<IMessageBlock> ctxtStream =
						ctxt == null
						? Stream.empty()
						: Stream.of(ctxt);
				final Stream<IMessageFieldAlphanum> s89_G00_92_002Stream =
						ctxtStream
								.map(b -> {
										return b.getField(1);
								})
								.filter(IMessageFieldAlphanum.class::isInstance)
								.map(IMessageFieldAlphanum.class::cast)
								.filter(Objects::nonNull);
				s89_G00_92_002 = s89_G00_92_002Stream.findFirst().orElse(null);
				return s89_G00_92_002;
		}

		/**
		 * Returns `IRule.SUCCESS` when every child block passes the three conditions below, and a
		 * `RuleFailure` carrying the rule message otherwise.
		 */
		public IRuleResult run(final IMessageBlock context) {
				final IMessageBlock ctxt = context;
				final IMessageBlock root = ctxt;
				Stream<IMessageBlock> ctxtStream =
						ctxt == null
						? Stream.empty()
						: Stream.of(ctxt);
				final Stream<IMessageBlock> s89_G00_92Stream =
						ctxtStream == null
						? Stream.<IMessageBlock>empty()
						: ctxtStream
								.map(b -> {
										return b.getBlock(0);
								})
								.flatMap(c -> {
										return c.stream();
								})
								.filter(Objects::nonNull);
				// Collected into a List because the nested `every`/`some` predicates traverse the
				// same children many times, and a bare stream could only be traversed once.
				Iterable<IMessageBlock> s89_G00_92 = s89_G00_92Stream.collect(Collectors.<IMessageBlock>toList());
				ctxtStream =
						ctxt == null
						? Stream.empty()
						: Stream.of(ctxt);
				final Stream<IMessageBlock> _s89_G00_92Stream =
						ctxtStream == null
						? Stream.<IMessageBlock>empty()
						: ctxtStream
								.map(b -> {
										return b.getBlock(0);
								})
								.flatMap(c -> {
										return c.stream();
								})
								.filter(Objects::nonNull);
				final Stream<IMessageFieldAlphanum> s89_G00_92_001Stream =
						_s89_G00_92Stream
								.map(b -> {
										return b.getField(0);
								})
								.filter(IMessageFieldAlphanum.class::isInstance)
								.map(IMessageFieldAlphanum.class::cast)
								.filter(Objects::nonNull);
				Iterable<IMessageFieldAlphanum> s89_G00_92_001 = s89_G00_92_001Stream.collect(Collectors.<IMessageFieldAlphanum>toList());
				ctxtStream =
						ctxt == null
						? Stream.empty()
						: Stream.of(ctxt);
				final Stream<IMessageBlock> _s89_G00_92Stream0 =
						ctxtStream == null
						? Stream.<IMessageBlock>empty()
						: ctxtStream
								.map(b -> {
										return b.getBlock(0);
								})
								.flatMap(c -> {
										return c.stream();
								})
								.filter(Objects::nonNull);
				final Stream<IMessageFieldAlphanum> s89_G00_92_002Stream =
						_s89_G00_92Stream0
								.map(b -> {
										return b.getField(1);
								})
								.filter(IMessageFieldAlphanum.class::isInstance)
								.map(IMessageFieldAlphanum.class::cast)
								.filter(Objects::nonNull);
				Iterable<IMessageFieldAlphanum> s89_G00_92_002 = s89_G00_92_002Stream.collect(Collectors.<IMessageFieldAlphanum>toList());
				ctxtStream =
						ctxt == null
						? Stream.empty()
						: Stream.of(ctxt);
				final Stream<IMessageFieldAlphanum> s89_G00_91_018Stream =
						ctxtStream
								.map(b -> {
										return b.getField(17);
								})
								.filter(IMessageFieldAlphanum.class::isInstance)
								.map(IMessageFieldAlphanum.class::cast)
								.filter(Objects::nonNull);
				// Position 17 of the parent block, or null when it is missing or not alphanumeric.
				// Its presence and its comparison with "10" gate all three conditions.
				IMessageFieldAlphanum s89_G00_91_018 = s89_G00_91_018Stream.findFirst().orElse(null);
				IRuleResult ruleResult = null;
				Boolean result = false;
				// Worked example: with the position-17 value "20" and children A(001 "01", 002
				// "23") and B(001 "01", 002 "43"), each child finds the other with the matching
				// code, so the result is true. With A alone, the second condition finds no other
				// "43" and the result is false.
				result =
						Operators
								.every(s89_G00_92, new Predicate<IMessageBlock>() {
										public boolean test(final IMessageBlock current) {
												boolean result = false;
												// First condition, when position 0 of `current` is
												// in {01,02,03}, its position 1 is neither 23 nor
												// 43, and position 17 is present and not "10": two
												// other distinct children must exist, one with
												// position 1 = "23" and one with "43". For example,
												// child C(02, 10) passes only if both such siblings
												// exist.
												result =
														(
																!Operators.in(RuleS89_G00_92_001_CCH_12.this.s89_G00_92_001From(current), Arrays.<String>asList("01", "02", "03"))
																|| Operators.in(RuleS89_G00_92_001_CCH_12.this.s89_G00_92_002From(current), Arrays.<String>asList("23", "43"))
																|| !BuiltinFunctions.isPresent(s89_G00_91_018)
																|| !Operators.neq(s89_G00_91_018, "10")
																|| Operators
																		.some(s89_G00_92, new Predicate<IMessageBlock>() {
																				public boolean test(final IMessageBlock first) {
																						boolean result = false;
																						result =
																								Operators
																										.some(s89_G00_92, new Predicate<IMessageBlock>() {
																												public boolean test(final IMessageBlock second) {
																														boolean result = false;
																														// Identity comparisons keep the pair distinct from
																														// each other and from `current`, so one block cannot
																														// count twice.
																														result =
																																first != second
																																&& first != current
																																&& second != current
																																&& Operators.eq(RuleS89_G00_92_001_CCH_12.this.s89_G00_92_002From(first), "23")
																																&& Operators.eq(RuleS89_G00_92_001_CCH_12.this.s89_G00_92_002From(second), "43");
																														return result;
																												}
																										});
																						return result;
																				}
																		}))
														&& (
																!Operators.in(RuleS89_G00_92_001_CCH_12.this.s89_G00_92_001From(current), Arrays.<String>asList("01", "02", "03"))
																|| !Operators.eq(RuleS89_G00_92_001_CCH_12.this.s89_G00_92_002From(current), "23")
																|| !BuiltinFunctions.isPresent(s89_G00_91_018)
																|| !Operators.neq(s89_G00_91_018, "10")
																|| Operators
																		.some(s89_G00_92, new Predicate<IMessageBlock>() {
																				public boolean test(final IMessageBlock first) {
																						boolean result = false;
																						// Second condition, for a `current` whose position 1
																						// is "23": a different child must carry "43". This
																						// pair search accepts any second block distinct from
																						// the other two, so its outcome is covered by the
																						// single-block search that follows.
																						result =
																								Operators
																										.some(s89_G00_92, new Predicate<IMessageBlock>() {
																												public boolean test(final IMessageBlock second) {
																														boolean result = false;
																														result =
																																first != second
																																&& first != current
																																&& second != current
																																&& Operators.eq(RuleS89_G00_92_001_CCH_12.this.s89_G00_92_002From(first), "43");
																														return result;
																												}
																										});
																						return result;
																				}
																		})
																|| Operators
																		.some(s89_G00_92, new Predicate<IMessageBlock>() {
																				public boolean test(final IMessageBlock first) {
																						boolean result = false;
																						// Any child other than `current` whose position-1
																						// code is "43" satisfies the second condition.
																						result = first != current && Operators.eq(RuleS89_G00_92_001_CCH_12.this.s89_G00_92_002From(first), "43");
																						return result;
																				}
																		}))
														&& (
																!Operators.in(RuleS89_G00_92_001_CCH_12.this.s89_G00_92_001From(current), Arrays.<String>asList("01", "02", "03"))
																|| !Operators.eq(RuleS89_G00_92_001_CCH_12.this.s89_G00_92_002From(current), "43")
																|| !BuiltinFunctions.isPresent(s89_G00_91_018)
																|| !Operators.neq(s89_G00_91_018, "10")
																|| Operators
																		.some(s89_G00_92, new Predicate<IMessageBlock>() {
																				public boolean test(final IMessageBlock first) {
																						boolean result = false;
																						// Third condition mirrors the second, for a
																						// `current` whose position 1 is "43": a different
																						// child must carry "23", and this pair search is
																						// likewise covered by the single-block search.
																						result =
																								Operators
																										.some(s89_G00_92, new Predicate<IMessageBlock>() {
																												public boolean test(final IMessageBlock second) {
																														boolean result = false;
																														result =
																																first != second
																																&& first != current
																																&& second != current
																																&& Operators.eq(RuleS89_G00_92_001_CCH_12.this.s89_G00_92_002From(first), "23");
																														return result;
																												}
																										});
																						return result;
																				}
																		})
																|| Operators
																		.some(s89_G00_92, new Predicate<IMessageBlock>() {
																				public boolean test(final IMessageBlock first) {
																						boolean result = false;
																						// Any child other than `current` with position-1
																						// code "23" satisfies the third condition.
																						result = first != current && Operators.eq(RuleS89_G00_92_001_CCH_12.this.s89_G00_92_002From(first), "23");
																						return result;
																				}
																		}));
												return result;
										}
								});
				// On failure the rule points at a real field when one exists, so the error is
				// reported at the most specific location available.
				if(result) {
						ruleResult =
								IRule.SUCCESS;
				} else
						if(this.getSubject(context) == null) {
								IMessageField<?> subject = (IMessageField<?>) this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
								ruleResult = new RuleFailure(this, subject, context, "Vous avez déclaré une allocation de chômage pour les entreprises en auto-assurance chômage, une allocation de cessation anticipée d'activité Amiante ou une allocation de pré-retraite suite à rupture du contrat pour un statut catégoriel différent de \"10 - sans statut catégoriel\", sans avoir déclaré une base exceptionnelle Agirc Arrco et une base plafonnée exceptionnelle Agirc Arrco. Ceci n'est pas admis.");
						} else {
								// Each `getSubject` call builds a fresh stream, so the `hasNext`
								// and `next` calls read separate iterables. The result is the
								// position-0 field of the first child that has one.
								IMessageField<?> subject = this.getSubject(context).iterator().hasNext() ? this.getSubject(context).iterator().next() : null;
								if(subject == null) {
										// No child has an alphanumeric position-0 field, so an
										// empty field with the S89.G00.92.001 id is created at the
										// parent block's first line to carry the failure.
										subject = (IMessageField<?>) this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
										ruleResult = new RuleFailure(this, subject, context, "Vous avez déclaré une allocation de chômage pour les entreprises en auto-assurance chômage, une allocation de cessation anticipée d'activité Amiante ou une allocation de pré-retraite suite à rupture du contrat pour un statut catégoriel différent de \"10 - sans statut catégoriel\", sans avoir déclaré une base exceptionnelle Agirc Arrco et une base plafonnée exceptionnelle Agirc Arrco. Ceci n'est pas admis.");
								} else {
										ruleResult = new RuleFailure(this, subject, context, "Vous avez déclaré une allocation de chômage pour les entreprises en auto-assurance chômage, une allocation de cessation anticipée d'activité Amiante ou une allocation de pré-retraite suite à rupture du contrat pour un statut catégoriel différent de \"10 - sans statut catégoriel\", sans avoir déclaré une base exceptionnelle Agirc Arrco et une base plafonnée exceptionnelle Agirc Arrco. Ceci n'est pas admis.");
								}
						}
				return ruleResult;
		}

		public RuleCriticity getCriticity() {
				return this.ruleCriticity;
		}

		public String getCode() {
				// Rule code combining the subject field id with the rule label.
				return "S89.G00.92.001/CCH-12";
		}

		public List<FieldDescription> getUsedData() {
				// Callers must not rely on this method, because any call throws
				// `UnsupportedOperationException`.
				throw new UnsupportedOperationException("shouldn't be used");
		}

		public MessageElementDescription getDeepestAncestor() {
				return this.deepestAncestor;
		}
}
