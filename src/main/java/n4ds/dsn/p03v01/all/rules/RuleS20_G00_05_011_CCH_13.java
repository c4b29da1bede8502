/*
 * Validates one context block by reading its alphanumeric field at index 10. When that field holds
 * "06" or "07", two sets of blocks must both be empty: those reached through the child path 3 → 1
 * → 1, and the direct children at index 4. run gathers the subject and both block collections from
 * separate one-element streams over the context, tests the condition and returns IRule.SUCCESS or
 * a blocking RuleFailure with the fixed message. When the block holds no readable subject, a
 * substitute field is created through the MessageElementFactory, placed at the block's first line,
 * so the failure still names a field.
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
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * {@link IRule} checking that, when {@code S20.G00.05.011} is in {@code ["06","07"]},
 * neither {@code S21.G00.15} nor {@code S21.G00.85} blocks are declared.
 */
public class RuleS20_G00_05_011_CCH_13 implements IRuleWithId, StructureConstants {
	/**
	 * The {@link RuleCriticity} of the {@link IRule}
	 */
	private final RuleCriticity ruleCriticity;
	
	/**
	 * The {@link BlockDescription} on which the context should be gathered
	 */
	private final BlockDescription context;
	
	/**
	 * The {@link FieldDescription} which is the subject of the rule. It doesn't mean that the rule validates the instances of this type of field
	 * but rather that the rule uses this field as a pivot.
	 */
	private final FieldDescription subject;	
	/**
	 * The {@link MessageElementFactory} used to create message fields not specified in the message
	 */
	private final MessageElementFactory messageElementFactory;	
	
	/**
	 * The id of the rule.
	 */
	public static final int ID = 37;
	
	/**
	 * The message of the rule
	 */
	public static final String MESSAGE = "Vous avez déclaré une adhésion prévoyance ou un lieu de travail ou établissement "
+"utilisateur alors que vous avez renseigné une nature de l'événement déclencheur du signalement avec la valeur"
+" \"06 - Appel de taux de PAS pour un individu non salarié\" ou \"07 - Changement de tiers déclarant ou "
+"changement de logiciel déclaratif\". Ceci n'est pas admis.";
	
	/**
	 * The deepest ancestor description of the rule
	 */
	private final MessageElementDescription deepestAncestor;
	
	/**
	 * Accessor received at construction; the context and subject descriptions are looked up
	 * through it once.
	 */
	private final StandardAccessor modelAccessor;
	
 /**
  * Looks up the descriptions by qualified id so that run only reads the message tree; the
  * criticity is always BLOCKING.
  */
 public RuleS20_G00_05_011_CCH_13(final StandardAccessor modelAccessor) {
  this.context = modelAccessor.getBlockDescription("S20.G00.05");
  this.subject = modelAccessor.getFieldDescription("S20.G00.05.011");
  this.messageElementFactory = new MessageElementFactory(modelAccessor);
  this.modelAccessor = modelAccessor;
  this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
  this.ruleCriticity = RuleCriticity.BLOCKING;
 }
	
 /**
  * Same number as the ID constant.
  */
 public int getUniqueId() {
  return 37;
 }

 public BlockDescription getContext() {
  return this.context;
 }

 public FieldDescription getSubject() {
  return this.subject;
 }

 /**
  * Reads the subject as run does; the result is null when the block is null, lacks field 10, or
  * holds a field there that is not alphanumeric.
  */
 private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
  IMessageBlock ctxt = context;
  IMessageFieldAlphanum subjectField = null;
  Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
  // Type filtering precedes the cast, so a non-alphanumeric field yields null rather than an
  // exception.
  Stream<IMessageFieldAlphanum> subjectStream = ctxtStream.map(b -> b.getField(10)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
  subjectField = subjectStream.findFirst().orElse((IMessageFieldAlphanum)null);
  return subjectField;
 }

 private int getSubjectBestLineNumber(final IMessageBlock context) {
  return context.getFirstLine();
 }

 @Override
 public IRuleResult run(final IMessageBlock context) {
  IMessageBlock ctxt = context;
  IMessageBlock rootBlock = ctxt;
  // An empty stream stands in for a null context, so no mapping below dereferences null.
  Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
  Stream<IMessageFieldAlphanum> subjectStream = ctxtStream.map(b -> b.getField(10)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
  final IMessageFieldAlphanum subjectField = subjectStream.findFirst().orElse((IMessageFieldAlphanum)null);
  // Rebuilt because the previous stream was consumed by findFirst and a Java stream cannot be
  // reused.
  Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
  // Each step casts the child list at the given index to a collection, flattens it and removes
  // null entries.
  Stream<IMessageBlock> stream06 = ctxtStream1.map(b -> (Collection<IMessageBlock>)b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
  Stream<IMessageBlock> stream11 = stream06.map(b -> (Collection<IMessageBlock>)b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
  final Stream<IMessageBlock> stream15 = stream11 == null ? Stream.empty() : stream11.map(b -> (Collection<IMessageBlock>)b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
  // Collecting forces the lazy traversal and gives the absence test an iterable list.
  final Iterable<IMessageBlock> blocks15 = stream15.collect(Collectors.toList());
  // A third one-element stream is needed for the second traversal, for the same single-use reason.
  Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
  // Only the direct children at index 4 are gathered here, with no deeper nesting.
  final Stream<IMessageBlock> stream85 = ctxtStream2 == null ? Stream.empty() : ctxtStream2.map(b -> (Collection<IMessageBlock>)b.getBlock(4)).flatMap(Collection::stream).filter(Objects::nonNull);
  final Iterable<IMessageBlock> blocks85 = stream85.collect(Collectors.toList());
  IRuleResult ruleResult = null;
  Boolean result = false;
  // Fails only for "06" or "07" when either collection is non-empty. For example "07" with one
  // block in blocks85 fails, while "06" with both collections empty passes, and any other value
  // passes at once. No separate presence test guards the membership check here.
  result = Operators.in((IMessageField<?>)subjectField, Arrays.asList("06", "07")) ? (BuiltinFunctions.isAbsent((Iterable<? extends IMessageBlock>)blocks15) && BuiltinFunctions.isAbsent((Iterable<? extends IMessageBlock>)blocks85)) : true;
  if (result) {
   ruleResult = IRule.SUCCESS;
  }
  else if (this.getSubject(context) == null) {
   // Substitute field using the subject's qualified id and a null value, placed at the context's
   // first line, so the failure has a field to point to.
   final IMessageField<?> subject = (IMessageField<?>)this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
   ruleResult = new RuleFailure((IRule)this, (IMessageField)subject, context, "Vous avez déclaré une adhésion prévoyance ou un lieu de travail ou établissement utilisateur alors que vous avez renseigné une nature de l'événement déclencheur du signalement avec la valeur \"06 - Appel de taux de PAS pour un individu non salarié\" ou \"07 - Changement de tiers déclarant ou changement de logiciel déclaratif\". Ceci n'est pas admis.");
  }
  else {
   // Normal case: the failure refers to the subject field read from the block.
   ruleResult = new RuleFailure(this, (IMessageField)this.getSubject(context), context, "Vous avez déclaré une adhésion prévoyance ou un lieu de travail ou établissement utilisateur alors que vous avez renseigné une nature de l'événement déclencheur du signalement avec la valeur \"06 - Appel de taux de PAS pour un individu non salarié\" ou \"07 - Changement de tiers déclarant ou changement de logiciel déclaratif\". Ceci n'est pas admis.");
  }
  return ruleResult;
 }

 public RuleCriticity getCriticity() {
  return this.ruleCriticity;
 }

 @Override
 public String getCode() {
  // Rule code: subject field's qualified id followed by the check label.
  return "S20.G00.05.011/CCH-13";
 }

 /**
  * Always throws UnsupportedOperationException, so callers cannot learn the fields read by this
  * rule from it.
  */
 public List<FieldDescription> getUsedData() {
  throw new UnsupportedOperationException("shouldn't be used");
 }

 public MessageElementDescription getDeepestAncestor() {
  return this.deepestAncestor;
 }
}
