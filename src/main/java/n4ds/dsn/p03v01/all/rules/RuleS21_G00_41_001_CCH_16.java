/*
 * Checks one block (resolved from "S21.G00.41") and returns either success or a blocking failure
 * that carries a fixed French message. run reads 60 typed fields from the block by position, each
 * through its own one-element stream. It then tests two groups. If isPresent reports none of
 * s21_G00_41_014, s21_G00_41_012, s21_G00_41_021 and s21_G00_41_054, the block passes. Otherwise
 * it passes only when isAbsent holds for every other field read. A failure is attached to the date
 * field at position 0 when there is one; when there is none, it goes to a field the factory builds
 * at the block's first line.
 */
package n4ds.dsn.p03v01.all.rules;

import static fr.brisalor.saturne.dsl.runtime.BuiltinFunctions.isAbsent;
import static fr.brisalor.saturne.dsl.runtime.BuiltinFunctions.isPresent;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.validator.SequentialLocalizer;
import fr.brisalor.saturne.validator.engine.IRule;
import fr.brisalor.saturne.validator.engine.IRuleResult;
import fr.brisalor.saturne.validator.engine.IRuleWithId;
import fr.brisalor.saturne.validator.engine.RuleFailure;
import fr.brisalor.saturne.validator.message.MessageElementFactory;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Every field is final and set in the constructor, and run and the private getSubject keep all
 * per-block data in locals. One instance therefore carries no state from one run call to the next.
 */
public class RuleS21_G00_41_001_CCH_16 implements IRuleWithId, StructureConstants{

	/**
	 * Severity returned by getCriticity. The constructor assigns BLOCKING, and the final modifier
	 * keeps it from changing afterwards.
	 */
	private final RuleCriticity ruleCriticity;
	/**
	 * Description of the block this rule applies to. It is looked up once by the id "S21.G00.41"
	 * and returned as is by getContext.
	 */
	private final fr.brisalor.saturne.api.model.access.BlockDescription context;
	/**
	 * Field description looked up by "S21.G00.41.001". getSubject() returns it. run uses its full
	 * qualified id when a failing block has no date at position 0 and a subject field must be
	 * built.
	 */
	private final fr.brisalor.saturne.api.model.access.FieldDescription subject;

	/**
	 * Built from the same accessor as the descriptions. run uses it only on the failure path where
	 * getSubject(context) finds no date field.
	 */
	private final MessageElementFactory messageElementFactory;

	/**
	 * Numeric identifier returned by getUniqueId. Because it is public and static, it can be read
	 * without creating a rule instance.
	 */
	public static final int ID =  295 ;

	/**
	 * Text passed to every RuleFailure this rule creates, in both failure branches. In French, it
	 * says that one "S21.G00.41" block declares both identifying data and contract modality data.
	 * It contains escaped quotes, so any edit must keep the Java escapes valid.
	 */
	public static final String MESSAGE = "Vous avez déclaré au sein d\'un même bloc \"Changements contrat - S21.G00.41\" des donnés identifiantes et des données de modalités de contrat (se référer au principe (b) du paragraphe 4.4.14.2 : « Interdiction de déclarer dans un même bloc le changement d’une donnée identifiante et le changement d’une modalité »). Ceci n\'est pas admis." ;

	/**
	 * deepest level of the subject field
	 **/
	private final MessageElementDescription deepestAncestor ;

	/** model accessor **/
	private final StandardAccessor modelAccessor;

	/**
	 * Rule constructor
	 */
	public RuleS21_G00_41_001_CCH_16(final StandardAccessor  modelAccessor) {
		// Descriptions are resolved here once per instance, not once per run. Each id string must
		// exist in the model, because the result is stored as returned and handed out later
		// without further lookup.
		this.context = modelAccessor.getBlockDescription("S21.G00.41");
		// The subject description. On the failure branch, run takes its full qualified id to name
		// the field it creates.
		this.subject = modelAccessor.getFieldDescription("S21.G00.41.001");
		// Factory bound to the same accessor as the descriptions. It is kept for the single place
		// in run that creates a message field.
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// Fetched with getFieldDescription using the block id "S21.G00.41", the same string the
		// context uses with getBlockDescription. getDeepestAncestor returns it unchanged.
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.41");
		// Fixed severity, so every RuleFailure from this rule is reported as BLOCKING through
		// getCriticity.
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	/**
	 * Engine identity for this rule. It returns ID, so every instance reports 295.
	 */
	@Override
	public int getUniqueId() {
		return ID;
	}

	/**
	 * Returns the block description resolved in the constructor. Each call gives back the same
	 * object.
	 */
	@Override
	public BlockDescription getContext() {
		return this.context;

	}

	/**
	 * Interface version with no argument, returning the field description. The private overload
	 * below takes a block and returns the actual date field found in it.
	 */
	@Override
	public FieldDescription getSubject() {
		return this.subject;
	}

	/**
	 * @param context the block to apply the rule to
	 * @return the subject of the rule.
	 */
	private IMessageFieldDate getSubject(final IMessageBlock context){
		// Finds the subject value in a block. Only position 0 is read, and it is kept only if it
		// is an IMessageFieldDate. A null block, a missing field or a field of another type all
		// give null. Example: if getField(0) returns an alphanumeric field, the isInstance filter
		// drops it and the method returns null, which sends run into the branch that builds a
		// subject field.
		final IMessageBlock ctxt = context;
		IMessageFieldDate s21_G00_41_001 = null;

		// Wrapping the block in a stream of zero or one element lets the null case pass through
		// the same map and filter chain, with no separate if and no call on a null block.
		final Stream<IMessageBlock> ctxtStream =
				ctxt == null ?
						Stream.empty() :
							Stream.of(ctxt);

						// isInstance runs before the cast, so the cast never throws. A field of
						// any other type simply disappears from the stream.
						final Stream<IMessageFieldDate> s21_G00_41_001Stream =
								ctxtStream.map( b -> b.getField(0))
								.filter(IMessageFieldDate.class::isInstance)
								.map(IMessageFieldDate.class::cast)
								.filter(Objects::nonNull);
						// With at most one element, findFirst yields that element or nothing.
						// orElse(null) turns nothing into null, which is the value run compares
						// against.
						s21_G00_41_001 =
								s21_G00_41_001Stream
								.findFirst()
								.orElse(null);
						return s21_G00_41_001;
	}

	/**
	 * @param context the block to apply the rule to
	 * @return the best line number for the subject
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		// Gives the line for the SequentialLocalizer when run has to build a subject field. It
		// calls getFirstLine on the block, so it needs a non-null block.
		return context.getFirstLine();
	}

	/**
	 * Works in three stages. First it reads 60 fields by position into locals. Then it computes
	 * one boolean from two groups of presence tests. Last, it maps that boolean to IRule.SUCCESS
	 * or a RuleFailure. All fields are fetched before any test, even when the trigger group alone
	 * decides the result.
	 */
	@Override
	public IRuleResult run(final IMessageBlock context){

		// ctxt is only an alias of the argument. When it is null, every stream below is empty and
		// every field local ends up null, instead of getField being called on null.
		final IMessageBlock ctxt = context;

		final IMessageBlock root = ctxt;

		// A Java stream can be consumed only once. That is why each field below gets its own fresh
		// ctxtStreamN over the same block; reusing one already consumed by findFirst would throw
		// IllegalStateException.
		final Stream<IMessageBlock> ctxtStream =
				ctxt == null ?
						Stream.empty() :
							Stream.of(ctxt);

						// First of the four trigger fields: position 12, kept only as
						// IMessageFieldAlphanum. Positions are not derived from the names. Here
						// the suffix 014 and position 12 differ by two, and that gap changes
						// further down the list.
						final Stream<IMessageFieldAlphanum> s21_G00_41_014Stream =
								ctxtStream.map( b -> b.getField(12))
								.filter(IMessageFieldAlphanum.class::isInstance)
								.map(IMessageFieldAlphanum.class::cast)
								.filter(Objects::nonNull);
						// One of the four values that decide whether the strict isAbsent check is
						// evaluated at all. It is null when position 12 is missing or not
						// alphanumeric.
						final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_014 =
								s21_G00_41_014Stream
								.findFirst()
								.orElse(null);

						// New stream over the same block, since ctxtStream was consumed above. The
						// same pattern repeats for every field that follows.
						final Stream<IMessageBlock> ctxtStream1 =
								ctxt == null ?
										Stream.empty() :
											Stream.of(ctxt);

										// Second trigger field, read from position 10 as
										// alphanumeric. Suffix 012 against position 10 is again a
										// gap of two.
										final Stream<IMessageFieldAlphanum> s21_G00_41_012Stream =
												ctxtStream1.map( b -> b.getField(10))
												.filter(IMessageFieldAlphanum.class::isInstance)
												.map(IMessageFieldAlphanum.class::cast)
												.filter(Objects::nonNull);
										// Passed to isPresent in the first part of the condition.
										// On its own it is enough to switch the block into the
										// strict check.
										final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_012 =
												s21_G00_41_012Stream
												.findFirst()
												.orElse(null);

										final Stream<IMessageBlock> ctxtStream2 =
												ctxt == null ?
														Stream.empty() :
															Stream.of(ctxt);

														// Third trigger field, and the only date-typed field
														// read in run. Position 18 is kept only as
														// IMessageFieldDate, so an alphanumeric field there
														// leaves this local null.
														final Stream<IMessageFieldDate> s21_G00_41_021Stream =
																ctxtStream2.map( b -> b.getField(18))
																.filter(IMessageFieldDate.class::isInstance)
																.map(IMessageFieldDate.class::cast)
																.filter(Objects::nonNull);
														// Here suffix and position differ by three (021
														// against 18). Comparing with the earlier fields
														// shows that indices cannot be computed from names.
														final fr.brisalor.saturne.validator.message.api.IMessageFieldDate s21_G00_41_021 =
																s21_G00_41_021Stream
																.findFirst()
																.orElse(null);

														final Stream<IMessageBlock> ctxtStream3 =
																ctxt == null ?
																		Stream.empty() :
																			Stream.of(ctxt);

																		// Last trigger field, read from position 50 as
																		// alphanumeric. It is fetched early, out of name
																		// order, because it belongs to the trigger group.
																		// Position 50 is not read again by the later fields.
																		final Stream<IMessageFieldAlphanum> s21_G00_41_054Stream =
																				ctxtStream3.map( b -> b.getField(50))
																				.filter(IMessageFieldAlphanum.class::isInstance)
																				.map(IMessageFieldAlphanum.class::cast)
																				.filter(Objects::nonNull);
																		// Completes the trigger group. If isPresent reports
																		// none of this and the three trigger locals above,
																		// run returns SUCCESS without looking at any other
																		// field.
																		final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_054 =
																				s21_G00_41_054Stream
																				.findFirst()
																				.orElse(null);

																		// From here on, each field read belongs to the group
																		// that must all be absent once a trigger field is
																		// present. They follow ascending positions starting
																		// at 1.
																		final Stream<IMessageBlock> ctxtStream4 =
																				ctxt == null ?
																						Stream.empty() :
																							Stream.of(ctxt);

																						// Position 1, alphanumeric. It is the lowest
																						// position run reads, since position 0 is read only
																						// by getSubject to choose the failure subject.
																						final Stream<IMessageFieldAlphanum> s21_G00_41_002Stream =
																								ctxtStream4.map( b -> b.getField(1))
																								.filter(IMessageFieldAlphanum.class::isInstance)
																								.map(IMessageFieldAlphanum.class::cast)
																								.filter(Objects::nonNull);
																						// First term of the isAbsent chain. Because &&
																						// short-circuits, the chain stops at the first false
																						// term, so the order of terms affects how many
																						// isAbsent calls are made but not the result.
																						final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_002 =
																								s21_G00_41_002Stream
																								.findFirst()
																								.orElse(null);

																						final Stream<IMessageBlock> ctxtStream5 =
																								ctxt == null ?
																										Stream.empty() :
																											Stream.of(ctxt);

																										// Position 2, kept as IMessageFieldAlphanum. Any
																										// other field type at this position leaves the local
																										// null.
																										final Stream<IMessageFieldAlphanum> s21_G00_41_003Stream =
																												ctxtStream5.map( b -> b.getField(2))
																												.filter(IMessageFieldAlphanum.class::isInstance)
																												.map(IMessageFieldAlphanum.class::cast)
																												.filter(Objects::nonNull);
																										// Goes into the isAbsent chain. If a trigger field
																										// is present and isAbsent is false for this one,
																										// result becomes false and the block fails.
																										final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_003 =
																												s21_G00_41_003Stream
																												.findFirst()
																												.orElse(null);

																										final Stream<IMessageBlock> ctxtStream6 =
																												ctxt == null ?
																														Stream.empty() :
																															Stream.of(ctxt);

																														// Position 3, alphanumeric, read through the same
																														// single-element pipeline as the fields above.
																														final Stream<IMessageFieldAlphanum> s21_G00_41_004Stream =
																																ctxtStream6.map( b -> b.getField(3))
																																.filter(IMessageFieldAlphanum.class::isInstance)
																																.map(IMessageFieldAlphanum.class::cast)
																																.filter(Objects::nonNull);
																														// Second-group value. isAbsent is applied to it only
																														// when the trigger test is false, that is when some
																														// trigger field is present.
																														final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_004 =
																																s21_G00_41_004Stream
																																.findFirst()
																																.orElse(null);

																														final Stream<IMessageBlock> ctxtStream7 =
																																ctxt == null ?
																																		Stream.empty() :
																																			Stream.of(ctxt);

																																		// Position 4, cast to IMessageFieldAlphanum only
																																		// after the isInstance filter has confirmed the
																																		// type.
																																		final Stream<IMessageFieldAlphanum> s21_G00_41_005Stream =
																																				ctxtStream7.map( b -> b.getField(4))
																																				.filter(IMessageFieldAlphanum.class::isInstance)
																																				.map(IMessageFieldAlphanum.class::cast)
																																				.filter(Objects::nonNull);
																																		// Null when the block has no alphanumeric field at
																																		// position 4. It still takes part in the isAbsent
																																		// chain like every other local.
																																		final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_005 =
																																				s21_G00_41_005Stream
																																				.findFirst()
																																				.orElse(null);

																																		final Stream<IMessageBlock> ctxtStream8 =
																																				ctxt == null ?
																																						Stream.empty() :
																																							Stream.of(ctxt);

																																						// Position 5, alphanumeric. Positions 1 to 5 hold
																																						// suffixes 002 to 006, a steady gap of one.
																																						final Stream<IMessageFieldAlphanum> s21_G00_41_006Stream =
																																								ctxtStream8.map( b -> b.getField(5))
																																								.filter(IMessageFieldAlphanum.class::isInstance)
																																								.map(IMessageFieldAlphanum.class::cast)
																																								.filter(Objects::nonNull);
																																						// Worked case: if isPresent reports s21_G00_41_012
																																						// and isAbsent is false for this field, the ternary
																																						// takes its second branch, the chain reaches
																																						// isAbsent(s21_G00_41_006) as false, and result
																																						// becomes false.
																																						final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_006 =
																																								s21_G00_41_006Stream
																																								.findFirst()
																																								.orElse(null);

																																						final Stream<IMessageBlock> ctxtStream9 =
																																								ctxt == null ?
																																										Stream.empty() :
																																											Stream.of(ctxt);

																																										// Position 6 is the first numeric field read. Only
																																										// an IMessageFieldNum passes the filter, so an
																																										// alphanumeric field at position 6 leaves the local
																																										// null.
																																										final Stream<IMessageFieldNum> s21_G00_41_007Stream =
																																												ctxtStream9.map( b -> b.getField(6))
																																												.filter(IMessageFieldNum.class::isInstance)
																																												.map(IMessageFieldNum.class::cast)
																																												.filter(Objects::nonNull);
																																										// Typed as IMessageFieldNum, but the rule passes it
																																										// only to isAbsent, so its numeric value is never
																																										// compared to anything.
																																										final fr.brisalor.saturne.validator.message.api.IMessageFieldNum s21_G00_41_007 =
																																												s21_G00_41_007Stream
																																												.findFirst()
																																												.orElse(null);

																																										final Stream<IMessageBlock> ctxtStream10 =
																																												ctxt == null ?
																																														Stream.empty() :
																																															Stream.of(ctxt);

																																														// Position 7, alphanumeric. It is the last field
																																														// where suffix and position differ by one (008
																																														// against 7).
																																														final Stream<IMessageFieldAlphanum> s21_G00_41_008Stream =
																																																ctxtStream10.map( b -> b.getField(7))
																																																.filter(IMessageFieldAlphanum.class::isInstance)
																																																.map(IMessageFieldAlphanum.class::cast)
																																																.filter(Objects::nonNull);
																																														// Value for the isAbsent chain. A block fails when
																																														// this is present together with any trigger field.
																																														final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_008 =
																																																s21_G00_41_008Stream
																																																.findFirst()
																																																.orElse(null);

																																														final Stream<IMessageBlock> ctxtStream11 =
																																																ctxt == null ?
																																																		Stream.empty() :
																																																			Stream.of(ctxt);

																																																		// Position 8, alphanumeric. The suffix now runs two
																																																		// ahead (010 at 8), and no local with suffix 009 is
																																																		// read.
																																																		final Stream<IMessageFieldAlphanum> s21_G00_41_010Stream =
																																																				ctxtStream11.map( b -> b.getField(8))
																																																				.filter(IMessageFieldAlphanum.class::isInstance)
																																																				.map(IMessageFieldAlphanum.class::cast)
																																																				.filter(Objects::nonNull);
																																																		// Second-group value. It is null if position 8 is
																																																		// missing or holds a non-alphanumeric field.
																																																		final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_010 =
																																																				s21_G00_41_010Stream
																																																				.findFirst()
																																																				.orElse(null);

																																																		final Stream<IMessageBlock> ctxtStream12 =
																																																				ctxt == null ?
																																																						Stream.empty() :
																																																							Stream.of(ctxt);

																																																						// Position 9, alphanumeric. The next position read
																																																						// in this ordered part is 11, since position 10 was
																																																						// already taken by the trigger s21_G00_41_012.
																																																						final Stream<IMessageFieldAlphanum> s21_G00_41_011Stream =
																																																								ctxtStream12.map( b -> b.getField(9))
																																																								.filter(IMessageFieldAlphanum.class::isInstance)
																																																								.map(IMessageFieldAlphanum.class::cast)
																																																								.filter(Objects::nonNull);
																																																						// Passed to isAbsent in the strict part of the
																																																						// condition only.
																																																						final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_011 =
																																																								s21_G00_41_011Stream
																																																								.findFirst()
																																																								.orElse(null);

																																																						final Stream<IMessageBlock> ctxtStream13 =
																																																								ctxt == null ?
																																																										Stream.empty() :
																																																											Stream.of(ctxt);

																																																										// Position 11, alphanumeric. It sits between the
																																																										// trigger positions 10 and 12, yet belongs to the
																																																										// group that must be absent when either of them is
																																																										// present.
																																																										final Stream<IMessageFieldAlphanum> s21_G00_41_013Stream =
																																																												ctxtStream13.map( b -> b.getField(11))
																																																												.filter(IMessageFieldAlphanum.class::isInstance)
																																																												.map(IMessageFieldAlphanum.class::cast)
																																																												.filter(Objects::nonNull);
																																																										// Null when the block lacks an alphanumeric field at
																																																										// position 11. Like the others, it is tested only
																																																										// after the trigger check fails.
																																																										final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_013 =
																																																												s21_G00_41_013Stream
																																																												.findFirst()
																																																												.orElse(null);

																																																										final Stream<IMessageBlock> ctxtStream14 =
																																																												ctxt == null ?
																																																														Stream.empty() :
																																																															Stream.of(ctxt);

																																																														// Position 13, alphanumeric. The suffix now runs
																																																														// three ahead (016 at 13), since position 12 belongs
																																																														// to s21_G00_41_014 and no local with suffix 015 is
																																																														// read.
																																																														final Stream<IMessageFieldAlphanum> s21_G00_41_016Stream =
																																																																ctxtStream14.map( b -> b.getField(13))
																																																																.filter(IMessageFieldAlphanum.class::isInstance)
																																																																.map(IMessageFieldAlphanum.class::cast)
																																																																.filter(Objects::nonNull);
																																																														// Value for the isAbsent chain.
																																																														final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_016 =
																																																																s21_G00_41_016Stream
																																																																.findFirst()
																																																																.orElse(null);

																																																														final Stream<IMessageBlock> ctxtStream15 =
																																																																ctxt == null ?
																																																																		Stream.empty() :
																																																																			Stream.of(ctxt);

																																																																		// Position 14 must hold an IMessageFieldNum. This is
																																																																		// the second numeric field in the list.
																																																																		final Stream<IMessageFieldNum> s21_G00_41_017Stream =
																																																																				ctxtStream15.map( b -> b.getField(14))
																																																																				.filter(IMessageFieldNum.class::isInstance)
																																																																				.map(IMessageFieldNum.class::cast)
																																																																				.filter(Objects::nonNull);
																																																																		// Numeric local used only for presence. A numeric
																																																																		// field with any value makes isAbsent decide on it
																																																																		// like the alphanumeric ones.
																																																																		final fr.brisalor.saturne.validator.message.api.IMessageFieldNum s21_G00_41_017 =
																																																																				s21_G00_41_017Stream
																																																																				.findFirst()
																																																																				.orElse(null);

																																																																		final Stream<IMessageBlock> ctxtStream16 =
																																																																				ctxt == null ?
																																																																						Stream.empty() :
																																																																							Stream.of(ctxt);

																																																																						// Position 15, alphanumeric, through a fresh
																																																																						// one-element stream.
																																																																						final Stream<IMessageFieldAlphanum> s21_G00_41_018Stream =
																																																																								ctxtStream16.map( b -> b.getField(15))
																																																																								.filter(IMessageFieldAlphanum.class::isInstance)
																																																																								.map(IMessageFieldAlphanum.class::cast)
																																																																								.filter(Objects::nonNull);
																																																																						// Second-group value. A block with a trigger field
																																																																						// and this field both reported present fails.
																																																																						final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_018 =
																																																																								s21_G00_41_018Stream
																																																																								.findFirst()
																																																																								.orElse(null);

																																																																						final Stream<IMessageBlock> ctxtStream17 =
																																																																								ctxt == null ?
																																																																										Stream.empty() :
																																																																											Stream.of(ctxt);

																																																																										// Position 16, alphanumeric.
																																																																										final Stream<IMessageFieldAlphanum> s21_G00_41_019Stream =
																																																																												ctxtStream17.map( b -> b.getField(16))
																																																																												.filter(IMessageFieldAlphanum.class::isInstance)
																																																																												.map(IMessageFieldAlphanum.class::cast)
																																																																												.filter(Objects::nonNull);
																																																																										// Null if position 16 is missing or of another type.
																																																																										// Otherwise it is the field object, and isAbsent
																																																																										// decides on it.
																																																																										final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_019 =
																																																																												s21_G00_41_019Stream
																																																																												.findFirst()
																																																																												.orElse(null);

																																																																										final Stream<IMessageBlock> ctxtStream18 =
																																																																												ctxt == null ?
																																																																														Stream.empty() :
																																																																															Stream.of(ctxt);

																																																																														// Position 17, alphanumeric. It is the last field
																																																																														// before the trigger date at position 18.
																																																																														final Stream<IMessageFieldAlphanum> s21_G00_41_020Stream =
																																																																																ctxtStream18.map( b -> b.getField(17))
																																																																																.filter(IMessageFieldAlphanum.class::isInstance)
																																																																																.map(IMessageFieldAlphanum.class::cast)
																																																																																.filter(Objects::nonNull);
																																																																														// Second-group value for isAbsent.
																																																																														final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_020 =
																																																																																s21_G00_41_020Stream
																																																																																.findFirst()
																																																																																.orElse(null);

																																																																														final Stream<IMessageBlock> ctxtStream19 =
																																																																																ctxt == null ?
																																																																																		Stream.empty() :
																																																																																			Stream.of(ctxt);

																																																																																		// Position 19, numeric. It follows the trigger date
																																																																																		// at position 18, which is why the names jump from
																																																																																		// suffix 020 to 022.
																																																																																		final Stream<IMessageFieldNum> s21_G00_41_022Stream =
																																																																																				ctxtStream19.map( b -> b.getField(19))
																																																																																				.filter(IMessageFieldNum.class::isInstance)
																																																																																				.map(IMessageFieldNum.class::cast)
																																																																																				.filter(Objects::nonNull);
																																																																																		// Numeric local that only takes part in the absence
																																																																																		// chain.
																																																																																		final fr.brisalor.saturne.validator.message.api.IMessageFieldNum s21_G00_41_022 =
																																																																																				s21_G00_41_022Stream
																																																																																				.findFirst()
																																																																																				.orElse(null);

																																																																																		final Stream<IMessageBlock> ctxtStream20 =
																																																																																				ctxt == null ?
																																																																																						Stream.empty() :
																																																																																							Stream.of(ctxt);

																																																																																						// Position 20, alphanumeric. Suffix and position
																																																																																						// keep the gap of three (023 at 20).
																																																																																						final Stream<IMessageFieldAlphanum> s21_G00_41_023Stream =
																																																																																								ctxtStream20.map( b -> b.getField(20))
																																																																																								.filter(IMessageFieldAlphanum.class::isInstance)
																																																																																								.map(IMessageFieldAlphanum.class::cast)
																																																																																								.filter(Objects::nonNull);
																																																																																						// Second-group value. It is null if no alphanumeric
																																																																																						// field stands at position 20.
																																																																																						final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_023 =
																																																																																								s21_G00_41_023Stream
																																																																																								.findFirst()
																																																																																								.orElse(null);

																																																																																						final Stream<IMessageBlock> ctxtStream21 =
																																																																																								ctxt == null ?
																																																																																										Stream.empty() :
																																																																																											Stream.of(ctxt);

																																																																																										// Position 21, alphanumeric.
																																																																																										final Stream<IMessageFieldAlphanum> s21_G00_41_024Stream =
																																																																																												ctxtStream21.map( b -> b.getField(21))
																																																																																												.filter(IMessageFieldAlphanum.class::isInstance)
																																																																																												.map(IMessageFieldAlphanum.class::cast)
																																																																																												.filter(Objects::nonNull);
																																																																																										// Passed to isAbsent. Presence together with a
																																																																																										// trigger field gives a failure.
																																																																																										final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_024 =
																																																																																												s21_G00_41_024Stream
																																																																																												.findFirst()
																																																																																												.orElse(null);

																																																																																										final Stream<IMessageBlock> ctxtStream22 =
																																																																																												ctxt == null ?
																																																																																														Stream.empty() :
																																																																																															Stream.of(ctxt);

																																																																																														// Position 22, alphanumeric.
																																																																																														final Stream<IMessageFieldAlphanum> s21_G00_41_025Stream =
																																																																																																ctxtStream22.map( b -> b.getField(22))
																																																																																																.filter(IMessageFieldAlphanum.class::isInstance)
																																																																																																.map(IMessageFieldAlphanum.class::cast)
																																																																																																.filter(Objects::nonNull);
																																																																																														// Value for the isAbsent chain.
																																																																																														final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_025 =
																																																																																																s21_G00_41_025Stream
																																																																																																.findFirst()
																																																																																																.orElse(null);

																																																																																														final Stream<IMessageBlock> ctxtStream23 =
																																																																																																ctxt == null ?
																																																																																																		Stream.empty() :
																																																																																																			Stream.of(ctxt);

																																																																																																		// Position 23, alphanumeric. The next position read
																																																																																																		// after this one is 25.
																																																																																																		final Stream<IMessageFieldAlphanum> s21_G00_41_027Stream =
																																																																																																				ctxtStream23.map( b -> b.getField(23))
																																																																																																				.filter(IMessageFieldAlphanum.class::isInstance)
																																																																																																				.map(IMessageFieldAlphanum.class::cast)
																																																																																																				.filter(Objects::nonNull);
																																																																																																		// Second-group value. The gap between suffix and
																																																																																																		// position grows to four from the next field on (029
																																																																																																		// at 25).
																																																																																																		final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_027 =
																																																																																																				s21_G00_41_027Stream
																																																																																																				.findFirst()
																																																																																																				.orElse(null);

																																																																																																		final Stream<IMessageBlock> ctxtStream24 =
																																																																																																				ctxt == null ?
																																																																																																						Stream.empty() :
																																																																																																							Stream.of(ctxt);

																																																																																																						// Position 25, alphanumeric. Suffix 029 stands four
																																																																																																						// ahead of its position, and no local with suffix
																																																																																																						// 028 is read.
																																																																																																						final Stream<IMessageFieldAlphanum> s21_G00_41_029Stream =
																																																																																																								ctxtStream24.map( b -> b.getField(25))
																																																																																																								.filter(IMessageFieldAlphanum.class::isInstance)
																																																																																																								.map(IMessageFieldAlphanum.class::cast)
																																																																																																								.filter(Objects::nonNull);
																																																																																																						// Checked by isAbsent only once a trigger field is
																																																																																																						// present.
																																																																																																						final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_029 =
																																																																																																								s21_G00_41_029Stream
																																																																																																								.findFirst()
																																																																																																								.orElse(null);

																																																																																																						final Stream<IMessageBlock> ctxtStream25 =
																																																																																																								ctxt == null ?
																																																																																																										Stream.empty() :
																																																																																																											Stream.of(ctxt);

																																																																																																										// Position 26, alphanumeric.
																																																																																																										final Stream<IMessageFieldAlphanum> s21_G00_41_030Stream =
																																																																																																												ctxtStream25.map( b -> b.getField(26))
																																																																																																												.filter(IMessageFieldAlphanum.class::isInstance)
																																																																																																												.map(IMessageFieldAlphanum.class::cast)
																																																																																																												.filter(Objects::nonNull);
																																																																																																										// Second-group value. It is null when position 26 is
																																																																																																										// missing or not alphanumeric.
																																																																																																										final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_030 =
																																																																																																												s21_G00_41_030Stream
																																																																																																												.findFirst()
																																																																																																												.orElse(null);

																																																																																																										final Stream<IMessageBlock> ctxtStream26 =
																																																																																																												ctxt == null ?
																																																																																																														Stream.empty() :
																																																																																																															Stream.of(ctxt);

																																																																																																														// Position 27, numeric. Positions 27 and 28 are
																																																																																																														// consecutive numeric fields.
																																																																																																														final Stream<IMessageFieldNum> s21_G00_41_031Stream =
																																																																																																																ctxtStream26.map( b -> b.getField(27))
																																																																																																																.filter(IMessageFieldNum.class::isInstance)
																																																																																																																.map(IMessageFieldNum.class::cast)
																																																																																																																.filter(Objects::nonNull);
																																																																																														// Numeric local. Only its presence matters, since it
																																																																																														// is passed to isAbsent and nowhere else.
																																																																																														final fr.brisalor.saturne.validator.message.api.IMessageFieldNum s21_G00_41_031 =
																																																																																																s21_G00_41_031Stream
																																																																																																.findFirst()
																																																																																																.orElse(null);

																																																																																														final Stream<IMessageBlock> ctxtStream27 =
																																																																																																ctxt == null ?
																																																																																																		Stream.empty() :
																																																																																																			Stream.of(ctxt);

																																																																																																		// Position 28, numeric. The filter drops an
																																																																																																		// alphanumeric field here, leaving the local null.
																																																																																																		final Stream<IMessageFieldNum> s21_G00_41_032Stream =
																																																																																																				ctxtStream27.map( b -> b.getField(28))
																																																																																																				.filter(IMessageFieldNum.class::isInstance)
																																																																																																				.map(IMessageFieldNum.class::cast)
																																																																																																				.filter(Objects::nonNull);
																																																																																																		// Second numeric value of the pair, checked in the
																																																																																																		// absence chain.
																																																																																																		final fr.brisalor.saturne.validator.message.api.IMessageFieldNum s21_G00_41_032 =
																																																																																																				s21_G00_41_032Stream
																																																																																																				.findFirst()
																																																																																																				.orElse(null);

																																																																																																		final Stream<IMessageBlock> ctxtStream28 =
																																																																																																				ctxt == null ?
																																																																																																						Stream.empty() :
																																																																																																							Stream.of(ctxt);

																																																																																																						// Position 29, alphanumeric.
																																																																																																						final Stream<IMessageFieldAlphanum> s21_G00_41_033Stream =
																																																																																																								ctxtStream28.map( b -> b.getField(29))
																																																																																																								.filter(IMessageFieldAlphanum.class::isInstance)
																																																																																																								.map(IMessageFieldAlphanum.class::cast)
																																																																																																								.filter(Objects::nonNull);
																																																																																																						// Value for the isAbsent chain.
																																																																																																						final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_033 =
																																																																																																								s21_G00_41_033Stream
																																																																																																								.findFirst()
																																																																																																								.orElse(null);

																																																																																																						final Stream<IMessageBlock> ctxtStream29 =
																																																																																																								ctxt == null ?
																																																																																																										Stream.empty() :
																																																																																																											Stream.of(ctxt);

																																																																																																										// Position 30, alphanumeric. The next two positions,
																																																																																																										// 31 and 32, are read as numeric.
																																																																																																										final Stream<IMessageFieldAlphanum> s21_G00_41_034Stream =
																																																																																																												ctxtStream29.map( b -> b.getField(30))
																																																																																																												.filter(IMessageFieldAlphanum.class::isInstance)
																																																																																																												.map(IMessageFieldAlphanum.class::cast)
																																																																																																												.filter(Objects::nonNull);
																																																																																																										// Second-group value. If isAbsent is false for it
																																																																																																										// while s21_G00_41_054 is present, the block fails.
																																																																																																										final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_034 =
																																																																																																												s21_G00_41_034Stream
																																																																																																												.findFirst()
																																																																																																												.orElse(null);

																																																																																																										final Stream<IMessageBlock> ctxtStream30 =
																																																																																																												ctxt == null ?
																																																																																																														Stream.empty() :
																																																																																																															Stream.of(ctxt);

																																																																																																														// Position 31, numeric.
																																																																																																														final Stream<IMessageFieldNum> s21_G00_41_035Stream =
																																																																																																																ctxtStream30.map( b -> b.getField(31))
																																																																																																																.filter(IMessageFieldNum.class::isInstance)
																																																																																																																.map(IMessageFieldNum.class::cast)
																																																																																																																.filter(Objects::nonNull);
																																																																																														// Numeric local that takes part in the strict check
																																																																																														// only.
																																																																																														final fr.brisalor.saturne.validator.message.api.IMessageFieldNum s21_G00_41_035 =
																																																																																																s21_G00_41_035Stream
																																																																																																.findFirst()
																																																																																																.orElse(null);

																																																																																														final Stream<IMessageBlock> ctxtStream31 =
																																																																																																ctxt == null ?
																																																																																																		Stream.empty() :
																																																																																																			Stream.of(ctxt);

																																																																																																		// Position 32, numeric. A field here of any type
																																																																																																		// other than IMessageFieldNum is filtered out.
																																																																																																		final Stream<IMessageFieldNum> s21_G00_41_036Stream =
																																																																																																				ctxtStream31.map( b -> b.getField(32))
																																																																																																				.filter(IMessageFieldNum.class::isInstance)
																																																																																																				.map(IMessageFieldNum.class::cast)
																																																																																																				.filter(Objects::nonNull);
																																																																																																		// Second-group numeric value.
																																																																																																		final fr.brisalor.saturne.validator.message.api.IMessageFieldNum s21_G00_41_036 =
																																																																																																				s21_G00_41_036Stream
																																																																																																				.findFirst()
																																																																																																				.orElse(null);

																																																																																																		final Stream<IMessageBlock> ctxtStream32 =
																																																																																																				ctxt == null ?
																																																																																																						Stream.empty() :
																																																																																																							Stream.of(ctxt);

																																																																																																						// Position 33, alphanumeric. It starts a run of
																																																																																																						// alphanumeric fields up to position 38.
																																																																																																						final Stream<IMessageFieldAlphanum> s21_G00_41_037Stream =
																																																																																																								ctxtStream32.map( b -> b.getField(33))
																																																																																																								.filter(IMessageFieldAlphanum.class::isInstance)
																																																																																																								.map(IMessageFieldAlphanum.class::cast)
																																																																																																								.filter(Objects::nonNull);
																																																																																																						// Value for isAbsent.
																																																																																																						final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_037 =
																																																																																																								s21_G00_41_037Stream
																																																																																																								.findFirst()
																																																																																																								.orElse(null);

																																																																																																						final Stream<IMessageBlock> ctxtStream33 =
																																																																																																								ctxt == null ?
																																																																																																										Stream.empty() :
																																																																																																											Stream.of(ctxt);

																																																																																																										// Position 34, alphanumeric.
																																																																																																										final Stream<IMessageFieldAlphanum> s21_G00_41_038Stream =
																																																																																																												ctxtStream33.map( b -> b.getField(34))
																																																																																																												.filter(IMessageFieldAlphanum.class::isInstance)
																																																																																																												.map(IMessageFieldAlphanum.class::cast)
																																																																																																												.filter(Objects::nonNull);
																																																																																																										// Second-group value. It is null if position 34 is
																																																																																																										// missing or not alphanumeric.
																																																																																																										final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_038 =
																																																																																																												s21_G00_41_038Stream
																																																																																																												.findFirst()
																																																																																																												.orElse(null);

																																																																																																										final Stream<IMessageBlock> ctxtStream34 =
																																																																																																												ctxt == null ?
																																																																																																														Stream.empty() :
																																																																																																															Stream.of(ctxt);

																																																																																																														// Position 35, alphanumeric.
																																																																																																														final Stream<IMessageFieldAlphanum> s21_G00_41_039Stream =
																																																																																																																ctxtStream34.map( b -> b.getField(35))
																																																																																																																.filter(IMessageFieldAlphanum.class::isInstance)
																																																																																																																.map(IMessageFieldAlphanum.class::cast)
																																																																																																																.filter(Objects::nonNull);
																																																																																														// Value for the isAbsent chain.
																																																																																														final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_039 =
																																																																																																s21_G00_41_039Stream
																																																																																																.findFirst()
																																																																																																.orElse(null);

																																																																																														final Stream<IMessageBlock> ctxtStream35 =
																																																																																																ctxt == null ?
																																																																																																		Stream.empty() :
																																																																																																			Stream.of(ctxt);

																																																																																																		// Position 36, alphanumeric.
																																																																																																		final Stream<IMessageFieldAlphanum> s21_G00_41_040Stream =
																																																																																																				ctxtStream35.map( b -> b.getField(36))
																																																																																																				.filter(IMessageFieldAlphanum.class::isInstance)
																																																																																																				.map(IMessageFieldAlphanum.class::cast)
																																																																																																				.filter(Objects::nonNull);
																																																																																																		// Second-group value. Like the rest, it only matters
																																																																																																		// once a trigger field is reported present.
																																																																																																		final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_040 =
																																																																																																				s21_G00_41_040Stream
																																																																																																				.findFirst()
																																																																																																				.orElse(null);

																																																																																																		final Stream<IMessageBlock> ctxtStream36 =
																																																																																																				ctxt == null ?
																																																																																																						Stream.empty() :
																																																																																																							Stream.of(ctxt);

																																																																																																						// Position 37, alphanumeric.
																																																																																																						final Stream<IMessageFieldAlphanum> s21_G00_41_041Stream =
																																																																																																								ctxtStream36.map( b -> b.getField(37))
																																																																																																								.filter(IMessageFieldAlphanum.class::isInstance)
																																																																																																								.map(IMessageFieldAlphanum.class::cast)
																																																																																																								.filter(Objects::nonNull);
																																																																																																						// Value for isAbsent.
																																																																																																						final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_041 =
																																																																																																								s21_G00_41_041Stream
																																																																																																								.findFirst()
																																																																																																								.orElse(null);

																																																																																																						final Stream<IMessageBlock> ctxtStream37 =
																																																																																																								ctxt == null ?
																																																																																																										Stream.empty() :
																																																																																																											Stream.of(ctxt);

																																																																																																										// Position 38, alphanumeric. It is the last of the
																																																																																																										// run before the numeric field at 39.
																																																																																																										final Stream<IMessageFieldAlphanum> s21_G00_41_042Stream =
																																																																																																												ctxtStream37.map( b -> b.getField(38))
																																																																																																												.filter(IMessageFieldAlphanum.class::isInstance)
																																																																																																												.map(IMessageFieldAlphanum.class::cast)
																																																																																																												.filter(Objects::nonNull);
																																																																																																										// Second-group value.
																																																																																																										final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_042 =
																																																																																																												s21_G00_41_042Stream
																																																																																																												.findFirst()
																																																																																																												.orElse(null);

																																																																																																										final Stream<IMessageBlock> ctxtStream38 =
																																																																																																												ctxt == null ?
																																																																																																														Stream.empty() :
																																																																																																															Stream.of(ctxt);

																																																																																																														// Position 39, numeric. Only an IMessageFieldNum
																																																																																																														// passes.
																																																																																																														final Stream<IMessageFieldNum> s21_G00_41_043Stream =
																																																																																																																ctxtStream38.map( b -> b.getField(39))
																																																																																																																.filter(IMessageFieldNum.class::isInstance)
																																																																																																																.map(IMessageFieldNum.class::cast)
																																																																																																																.filter(Objects::nonNull);
																																																																																														// Numeric local used only for its presence in the
																																																																																														// absence chain.
																																																																																														final fr.brisalor.saturne.validator.message.api.IMessageFieldNum s21_G00_41_043 =
																																																																																																s21_G00_41_043Stream
																																																																																																.findFirst()
																																																																																																.orElse(null);

																																																																																														final Stream<IMessageBlock> ctxtStream39 =
																																																																																																ctxt == null ?
																																																																																																		Stream.empty() :
																																																																																																			Stream.of(ctxt);

																																																																																																		// Position 40, alphanumeric. It opens a run of
																																																																																																		// alphanumeric fields through position 46.
																																																																																																		final Stream<IMessageFieldAlphanum> s21_G00_41_044Stream =
																																																																																																				ctxtStream39.map( b -> b.getField(40))
																																																																																																				.filter(IMessageFieldAlphanum.class::isInstance)
																																																																																																				.map(IMessageFieldAlphanum.class::cast)
																																																																																																				.filter(Objects::nonNull);
																																																																																																		// Value for the isAbsent chain.
																																																																																																		final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_044 =
																																																																																																				s21_G00_41_044Stream
																																																																																																				.findFirst()
																																																																																																				.orElse(null);

																																																																																																		final Stream<IMessageBlock> ctxtStream40 =
																																																																																																				ctxt == null ?
																																																																																																						Stream.empty() :
																																																																																																							Stream.of(ctxt);

																																																																																																						// Position 41, alphanumeric.
																																																																																																						final Stream<IMessageFieldAlphanum> s21_G00_41_045Stream =
																																																																																																								ctxtStream40.map( b -> b.getField(41))
																																																																																																								.filter(IMessageFieldAlphanum.class::isInstance)
																																																																																																								.map(IMessageFieldAlphanum.class::cast)
																																																																																																								.filter(Objects::nonNull);
																																																																																																						// Second-group value. It is null if position 41 is
																																																																																																						// missing or of another type.
																																																																																																						final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_045 =
																																																																																																								s21_G00_41_045Stream
																																																																																																								.findFirst()
																																																																																																								.orElse(null);

																																																																																																						final Stream<IMessageBlock> ctxtStream41 =
																																																																																																								ctxt == null ?
																																																																																																										Stream.empty() :
																																																																																																											Stream.of(ctxt);

																																																																																																										// Position 42, alphanumeric.
																																																																																																										final Stream<IMessageFieldAlphanum> s21_G00_41_046Stream =
																																																																																																												ctxtStream41.map( b -> b.getField(42))
																																																																																																												.filter(IMessageFieldAlphanum.class::isInstance)
																																																																																																												.map(IMessageFieldAlphanum.class::cast)
																																																																																																												.filter(Objects::nonNull);
																																																																																																										// Value for isAbsent.
																																																																																																										final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_046 =
																																																																																																												s21_G00_41_046Stream
																																																																																																												.findFirst()
																																																																																																												.orElse(null);

																																																																																																										final Stream<IMessageBlock> ctxtStream42 =
																																																																																																												ctxt == null ?
																																																																																																														Stream.empty() :
																																																																																																															Stream.of(ctxt);

																																																																																																														// Position 43, alphanumeric.
																																																																																																														final Stream<IMessageFieldAlphanum> s21_G00_41_047Stream =
																																																																																																																ctxtStream42.map( b -> b.getField(43))
																																																																																																																.filter(IMessageFieldAlphanum.class::isInstance)
																																																																																																																.map(IMessageFieldAlphanum.class::cast)
																																																																																																																.filter(Objects::nonNull);
																																																																																														// Second-group value. If a trigger is present and
																																																																																														// isAbsent is false here, the result is false.
																																																																																														final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_047 =
																																																																																																s21_G00_41_047Stream
																																																																																																.findFirst()
																																																																																																.orElse(null);

																																																																																														final Stream<IMessageBlock> ctxtStream43 =
																																																																																																ctxt == null ?
																																																																																																		Stream.empty() :
																																																																																																			Stream.of(ctxt);

																																																																																																		// Position 44, alphanumeric.
																																																																																																		final Stream<IMessageFieldAlphanum> s21_G00_41_048Stream =
																																																																																																				ctxtStream43.map( b -> b.getField(44))
																																																																																																				.filter(IMessageFieldAlphanum.class::isInstance)
																																																																																																				.map(IMessageFieldAlphanum.class::cast)
																																																																																																				.filter(Objects::nonNull);
																																																																																																		// Value for the isAbsent chain.
																																																																																																		final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_048 =
																																																																																																				s21_G00_41_048Stream
																																																																																																				.findFirst()
																																																																																																				.orElse(null);

																																																																																																		final Stream<IMessageBlock> ctxtStream44 =
																																																																																																				ctxt == null ?
																																																																																																						Stream.empty() :
																																																																																																							Stream.of(ctxt);

																																																																																																						// Position 45, alphanumeric.
																																																																																																						final Stream<IMessageFieldAlphanum> s21_G00_41_049Stream =
																																																																																																								ctxtStream44.map( b -> b.getField(45))
																																																																																																								.filter(IMessageFieldAlphanum.class::isInstance)
																																																																																																								.map(IMessageFieldAlphanum.class::cast)
																																																																																																								.filter(Objects::nonNull);
																																																																																																						// Second-group value.
																																																																																																						final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_049 =
																																																																																																								s21_G00_41_049Stream
																																																																																																								.findFirst()
																																																																																																								.orElse(null);

																																																																																																						final Stream<IMessageBlock> ctxtStream45 =
																																																																																																								ctxt == null ?
																																																																																																										Stream.empty() :
																																																																																																											Stream.of(ctxt);

																																																																																																										// Position 46, alphanumeric.
																																																																																																										final Stream<IMessageFieldAlphanum> s21_G00_41_050Stream =
																																																																																																												ctxtStream45.map( b -> b.getField(46))
																																																																																																												.filter(IMessageFieldAlphanum.class::isInstance)
																																																																																																												.map(IMessageFieldAlphanum.class::cast)
																																																																																																												.filter(Objects::nonNull);
																																																																																																										// Value for isAbsent. It is null when position 46
																																																																																																										// holds no alphanumeric field.
																																																																																																										final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_050 =
																																																																																																												s21_G00_41_050Stream
																																																																																																												.findFirst()
																																																																																																												.orElse(null);

																																																																																																										final Stream<IMessageBlock> ctxtStream46 =
																																																																																																												ctxt == null ?
																																																																																																														Stream.empty() :
																																																																																																															Stream.of(ctxt);

																																																																																																														// Position 47, numeric.
																																																																																																														final Stream<IMessageFieldNum> s21_G00_41_051Stream =
																																																																																																																ctxtStream46.map( b -> b.getField(47))
																																																																																																																.filter(IMessageFieldNum.class::isInstance)
																																																																																																																.map(IMessageFieldNum.class::cast)
																																																																																																																.filter(Objects::nonNull);
																																																																																														// Numeric local, passed only to isAbsent.
																																																																																														final fr.brisalor.saturne.validator.message.api.IMessageFieldNum s21_G00_41_051 =
																																																																																																s21_G00_41_051Stream
																																																																																																.findFirst()
																																																																																																.orElse(null);

																																																																																														final Stream<IMessageBlock> ctxtStream47 =
																																																																																																ctxt == null ?
																																																																																																		Stream.empty() :
																																																																																																			Stream.of(ctxt);

																																																																																																		// Position 48, alphanumeric.
																																																																																																		final Stream<IMessageFieldAlphanum> s21_G00_41_052Stream =
																																																																																																				ctxtStream47.map( b -> b.getField(48))
																																																																																																				.filter(IMessageFieldAlphanum.class::isInstance)
																																																																																																				.map(IMessageFieldAlphanum.class::cast)
																																																																																																				.filter(Objects::nonNull);
																																																																																																		// Second-group value.
																																																																																																		final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_052 =
																																																																																																				s21_G00_41_052Stream
																																																																																																				.findFirst()
																																																																																																				.orElse(null);

																																																																																																		final Stream<IMessageBlock> ctxtStream48 =
																																																																																																				ctxt == null ?
																																																																																																						Stream.empty() :
																																																																																																							Stream.of(ctxt);

																																																																																																						// Position 49, alphanumeric. The following position,
																																																																																																						// 50, was already read as the trigger
																																																																																																						// s21_G00_41_054, so the list continues at 51.
																																																																																																						final Stream<IMessageFieldAlphanum> s21_G00_41_053Stream =
																																																																																																								ctxtStream48.map( b -> b.getField(49))
																																																																																																								.filter(IMessageFieldAlphanum.class::isInstance)
																																																																																																								.map(IMessageFieldAlphanum.class::cast)
																																																																																																								.filter(Objects::nonNull);
																																																																																																						// Value for the isAbsent chain.
																																																																																																						final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_053 =
																																																																																																								s21_G00_41_053Stream
																																																																																																								.findFirst()
																																																																																																								.orElse(null);

																																																																																																						final Stream<IMessageBlock> ctxtStream49 =
																																																																																																								ctxt == null ?
																																																																																																										Stream.empty() :
																																																																																																											Stream.of(ctxt);

																																																																																																										// Position 51, alphanumeric. Suffix 055 keeps the
																																																																																																										// gap of four with its position.
																																																																																																										final Stream<IMessageFieldAlphanum> s21_G00_41_055Stream =
																																																																																																												ctxtStream49.map( b -> b.getField(51))
																																																																																																												.filter(IMessageFieldAlphanum.class::isInstance)
																																																																																																												.map(IMessageFieldAlphanum.class::cast)
																																																																																																												.filter(Objects::nonNull);
																																																																																																										// Second-group value. It sits right after the
																																																																																																										// trigger position 50 but belongs to the group that
																																																																																																										// must be absent.
																																																																																																										final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_055 =
																																																																																																												s21_G00_41_055Stream
																																																																																																												.findFirst()
																																																																																																												.orElse(null);

																																																																																																										final Stream<IMessageBlock> ctxtStream50 =
																																																																																																												ctxt == null ?
																																																																																																														Stream.empty() :
																																																																																																															Stream.of(ctxt);

																																																																																																														// Position 52, alphanumeric.
																																																																																																														final Stream<IMessageFieldAlphanum> s21_G00_41_056Stream =
																																																																																																																ctxtStream50.map( b -> b.getField(52))
																																																																																																																.filter(IMessageFieldAlphanum.class::isInstance)
																																																																																																																.map(IMessageFieldAlphanum.class::cast)
																																																																																																																.filter(Objects::nonNull);
																																																																																														// Value for isAbsent.
																																																																																														final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_056 =
																																																																																																s21_G00_41_056Stream
																																																																																																.findFirst()
																																																																																																.orElse(null);

																																																																																														final Stream<IMessageBlock> ctxtStream51 =
																																																																																																ctxt == null ?
																																																																																																		Stream.empty() :
																																																																																																			Stream.of(ctxt);

																																																																																																		// Position 53, alphanumeric.
																																																																																																		final Stream<IMessageFieldAlphanum> s21_G00_41_057Stream =
																																																																																																				ctxtStream51.map( b -> b.getField(53))
																																																																																																				.filter(IMessageFieldAlphanum.class::isInstance)
																																																																																																				.map(IMessageFieldAlphanum.class::cast)
																																																																																																				.filter(Objects::nonNull);
																																																																																																		// Second-group value. The chain passes it to
																																																																																																		// isAbsent twice in a row, and the result is the
																																																																																																		// same as with a single call.
																																																																																																		final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_057 =
																																																																																																				s21_G00_41_057Stream
																																																																																																				.findFirst()
																																																																																																				.orElse(null);

																																																																																																		final Stream<IMessageBlock> ctxtStream52 =
																																																																																																				ctxt == null ?
																																																																																																						Stream.empty() :
																																																																																																							Stream.of(ctxt);

																																																																																																						// Position 54, alphanumeric.
																																																																																																						final Stream<IMessageFieldAlphanum> s21_G00_41_058Stream =
																																																																																																								ctxtStream52.map( b -> b.getField(54))
																																																																																																								.filter(IMessageFieldAlphanum.class::isInstance)
																																																																																																								.map(IMessageFieldAlphanum.class::cast)
																																																																																																								.filter(Objects::nonNull);
																																																																																																						// Value for isAbsent.
																																																																																																						final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_058 =
																																																																																																								s21_G00_41_058Stream
																																																																																																								.findFirst()
																																																																																																								.orElse(null);

																																																																																																						final Stream<IMessageBlock> ctxtStream53 =
																																																																																																								ctxt == null ?
																																																																																																										Stream.empty() :
																																																																																																											Stream.of(ctxt);

																																																																																																										// Position 55, alphanumeric.
																																																																																																										final Stream<IMessageFieldAlphanum> s21_G00_41_059Stream =
																																																																																																												ctxtStream53.map( b -> b.getField(55))
																																																																																																												.filter(IMessageFieldAlphanum.class::isInstance)
																																																																																																												.map(IMessageFieldAlphanum.class::cast)
																																																																																																												.filter(Objects::nonNull);
																																																																																																										// Second-group value.
																																																																																																										final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_059 =
																																																																																																												s21_G00_41_059Stream
																																																																																																												.findFirst()
																																																																																																												.orElse(null);

																																																																																																										final Stream<IMessageBlock> ctxtStream54 =
																																																																																																												ctxt == null ?
																																																																																																														Stream.empty() :
																																																																																																															Stream.of(ctxt);

																																																																																																														// Position 56, alphanumeric.
																																																																																																														final Stream<IMessageFieldAlphanum> s21_G00_41_060Stream =
																																																																																																																ctxtStream54.map( b -> b.getField(56))
																																																																																																																.filter(IMessageFieldAlphanum.class::isInstance)
																																																																																																																.map(IMessageFieldAlphanum.class::cast)
																																																																																																																.filter(Objects::nonNull);
																																																																																														// Value for the isAbsent chain.
																																																																																														final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_060 =
																																																																																																s21_G00_41_060Stream
																																																																																																.findFirst()
																																																																																																.orElse(null);

																																																																																														final Stream<IMessageBlock> ctxtStream55 =
																																																																																																ctxt == null ?
																																																																																																		Stream.empty() :
																																																																																																			Stream.of(ctxt);

																																																																																																		// Position 57, alphanumeric.
																																																																																																		final Stream<IMessageFieldAlphanum> s21_G00_41_061Stream =
																																																																																																				ctxtStream55.map( b -> b.getField(57))
																																																																																																				.filter(IMessageFieldAlphanum.class::isInstance)
																																																																																																				.map(IMessageFieldAlphanum.class::cast)
																																																																																																				.filter(Objects::nonNull);
																																																																																																		// Second-group value.
																																																																																																		final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_061 =
																																																																																																				s21_G00_41_061Stream
																																																																																																				.findFirst()
																																																																																																				.orElse(null);

																																																																																																		final Stream<IMessageBlock> ctxtStream56 =
																																																																																																				ctxt == null ?
																																																																																																						Stream.empty() :
																																																																																																							Stream.of(ctxt);

																																																																																																						// Position 58, alphanumeric.
																																																																																																						final Stream<IMessageFieldAlphanum> s21_G00_41_062Stream =
																																																																																																								ctxtStream56.map( b -> b.getField(58))
																																																																																																								.filter(IMessageFieldAlphanum.class::isInstance)
																																																																																																								.map(IMessageFieldAlphanum.class::cast)
																																																																																																								.filter(Objects::nonNull);
																																																																																																						// Value for isAbsent.
																																																																																																						final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_062 =
																																																																																																								s21_G00_41_062Stream
																																																																																																								.findFirst()
																																																																																																								.orElse(null);

																																																																																																						final Stream<IMessageBlock> ctxtStream57 =
																																																																																																								ctxt == null ?
																																																																																																										Stream.empty() :
																																																																																																											Stream.of(ctxt);

																																																																																																										// Position 59, alphanumeric.
																																																																																																										final Stream<IMessageFieldAlphanum> s21_G00_41_063Stream =
																																																																																																												ctxtStream57.map( b -> b.getField(59))
																																																																																																												.filter(IMessageFieldAlphanum.class::isInstance)
																																																																																																												.map(IMessageFieldAlphanum.class::cast)
																																																																																																												.filter(Objects::nonNull);
																																																																																																										// Second-group value.
																																																																																																										final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_063 =
																																																																																																												s21_G00_41_063Stream
																																																																																																												.findFirst()
																																																																																																												.orElse(null);

																																																																																																										final Stream<IMessageBlock> ctxtStream58 =
																																																																																																												ctxt == null ?
																																																																																																														Stream.empty() :
																																																																																																															Stream.of(ctxt);

																																																																																																														// Position 60, numeric. It is the last numeric field
																																																																																																														// read.
																																																																																																														final Stream<IMessageFieldNum> s21_G00_41_064Stream =
																																																																																																																ctxtStream58.map( b -> b.getField(60))
																																																																																																																.filter(IMessageFieldNum.class::isInstance)
																																																																																																																.map(IMessageFieldNum.class::cast)
																																																																																																																.filter(Objects::nonNull);
																																																																																														// Numeric local checked only in the absence chain.
																																																																																														final fr.brisalor.saturne.validator.message.api.IMessageFieldNum s21_G00_41_064 =
																																																																																																s21_G00_41_064Stream
																																																																																																.findFirst()
																																																																																																.orElse(null);

																																																																																														final Stream<IMessageBlock> ctxtStream59 =
																																																																																																ctxt == null ?
																																																																																																		Stream.empty() :
																																																																																																			Stream.of(ctxt);

																																																																																																		// Position 61, alphanumeric. This is the highest
																																																																																																		// position run reads.
																																																																																																		final Stream<IMessageFieldAlphanum> s21_G00_41_065Stream =
																																																																																																				ctxtStream59.map( b -> b.getField(61))
																																																																																																				.filter(IMessageFieldAlphanum.class::isInstance)
																																																																																																				.map(IMessageFieldAlphanum.class::cast)
																																																																																																				.filter(Objects::nonNull);
																																																																																																		// Last second-group value. With it, all 60 locals
																																																																																																		// are ready before any test is evaluated.
																																																																																																		final fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_41_065 =
																																																																																																				s21_G00_41_065Stream
																																																																																																				.findFirst()
																																																																																																				.orElse(null);

																																																																																																		// Starts null and is assigned in exactly one branch
																																																																																																		// of the if/else below before it is returned.
																																																																																																		IRuleResult ruleResult = null;

																																																																																																		// Boxed Boolean, but the ternary below always
																																																																																																		// produces a primitive result, so it is never null
																																																																																																		// when tested.
																																																																																																		Boolean result = false;

																																																																																																		// First example: 014 is present and 002 is present,
																																																																																																		// so the first test is false, isAbsent(002) is
																																																																																																		// false, result is false, and a RuleFailure is
																																																																																																		// built. Second example: only 021 is present, so
																																																																																																		// every isAbsent is true, result is true, and
																																																																																																		// SUCCESS is returned. In general, if isPresent is
																																																																																																		// false for all four trigger locals the result is
																																																																																																		// true and the chain is skipped; otherwise the
																																																																																																		// result is the && of isAbsent over every other
																																																																																																		// local.
																																																																																																		result = !isPresent(s21_G00_41_014) && !isPresent(s21_G00_41_012) && !isPresent(s21_G00_41_021) && !isPresent(s21_G00_41_054)?
																																																																																																				true :
																																																																																																					isAbsent(s21_G00_41_002) && isAbsent(s21_G00_41_003) && isAbsent(s21_G00_41_004) && isAbsent(s21_G00_41_005) && isAbsent(s21_G00_41_006) && isAbsent(s21_G00_41_007) && isAbsent(s21_G00_41_008) && isAbsent(s21_G00_41_010) && isAbsent(s21_G00_41_011) && isAbsent(s21_G00_41_013) && isAbsent(s21_G00_41_016) && isAbsent(s21_G00_41_017) && isAbsent(s21_G00_41_018) && isAbsent(s21_G00_41_019) && isAbsent(s21_G00_41_020) && isAbsent(s21_G00_41_022) && isAbsent(s21_G00_41_023) && isAbsent(s21_G00_41_024) && isAbsent(s21_G00_41_025) && isAbsent(s21_G00_41_027) && isAbsent(s21_G00_41_029) && isAbsent(s21_G00_41_030) && isAbsent(s21_G00_41_031) && isAbsent(s21_G00_41_032) && isAbsent(s21_G00_41_033) && isAbsent(s21_G00_41_034) && isAbsent(s21_G00_41_035) && isAbsent(s21_G00_41_036) && isAbsent(s21_G00_41_037) && isAbsent(s21_G00_41_038) && isAbsent(s21_G00_41_039) && isAbsent(s21_G00_41_040) && isAbsent(s21_G00_41_041) && isAbsent(s21_G00_41_042) && isAbsent(s21_G00_41_043) && isAbsent(s21_G00_41_044) && isAbsent(s21_G00_41_045) && isAbsent(s21_G00_41_046) && isAbsent(s21_G00_41_047) && isAbsent(s21_G00_41_048) && isAbsent(s21_G00_41_049) && isAbsent(s21_G00_41_050) && isAbsent(s21_G00_41_051) && isAbsent(s21_G00_41_052) && isAbsent(s21_G00_41_053) && isAbsent(s21_G00_41_055) && isAbsent(s21_G00_41_056) && isAbsent(s21_G00_41_057) && isAbsent(s21_G00_41_057) && isAbsent(s21_G00_41_058) && isAbsent(s21_G00_41_059) && isAbsent(s21_G00_41_060) && isAbsent(s21_G00_41_061) && isAbsent(s21_G00_41_062) && isAbsent(s21_G00_41_063) && isAbsent(s21_G00_41_064) && isAbsent(s21_G00_41_065) ;

																																																																																																		// A true result returns IRule.SUCCESS without
																																																																																																		// looking for any subject field.
																																																																																																		if (result) {

																																																																																																			// Shared success value from the IRule interface,
																																																																																																			// used for every passing block.
																																																																																																			ruleResult = IRule.SUCCESS;

																																																																																																		} else if (this.getSubject(context)==null) {

																																																																																																			// Failure branch for a block with no date at
																																																																																																			// position 0. A field is created from the subject
																																																																																																			// description's full qualified id with a null value
																																																																																																			// and a SequentialLocalizer at the block's first
																																																																																																			// line, so the report still has a field and a line.
																																																																																																			final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
																																																																																																			// Same message and context as the other failure
																																																																																																			// branch. Only the subject differs.
																																																																																																			ruleResult = new RuleFailure(this, subject, context,
																																																																																																					MESSAGE
																																																																																																					);
																																																																																																		} else {
																																																																																																			// Here the date found at position 0 becomes the
																																																																																																			// subject. getSubject(context) is evaluated a second
																																																																																																			// time, reading the block again instead of reusing
																																																																																																			// the value from the test above.
																																																																																																			ruleResult =
																																																																																																					new RuleFailure(
																																																																																																							this,
																																																																																																							this.getSubject(context),
																																																																																																							context,
																																																																																																							MESSAGE
																																																																																																							);
																																																																																																		}

																																																																																																		// Each branch assigns ruleResult, so the method
																																																																																																		// returns either SUCCESS or a RuleFailure and never
																																																																																																		// the initial null.
																																																																																																		return ruleResult;
	}

	/**
	 * Returns the severity set in the constructor, BLOCKING for every instance.
	 */
	@Override
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	/**
	 * Code string reported for this rule. It is a literal separate from ID and from the subject
	 * field id, so changing one does not change the others.
	 */
	@Override
	public String getCode(){
		return "S21.G00.41.001/CCH-16";
	}

	/**
	 * Any call throws UnsupportedOperationException, so a caller cannot use it to list the fields
	 * that run reads.
	 */
	@Override
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	/**
	 * Returns the description fetched in the constructor by the id "S21.G00.41".
	 */
	@Override
	public MessageElementDescription getDeepestAncestor() {
		return this.deepestAncestor ;
	}

}
