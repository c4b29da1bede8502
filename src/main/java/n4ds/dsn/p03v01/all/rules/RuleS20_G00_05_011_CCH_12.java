/*
 * Validates one context block by reading its alphanumeric field at index 10. When that value is
 * present and is "03", "04" or "05", at least one block must exist along the nested child path 3 →
 * 1 → 1 beneath the context. run builds the subject and the block collection from separate
 * one-element streams over the context, tests the condition and returns IRule.SUCCESS or a
 * blocking RuleFailure carrying the subject field and the fixed message. When the block holds no
 * readable subject, a substitute field is created through the MessageElementFactory, so the
 * failure still has a field and a line to report.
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
 * {@link IRule} checking that, when {@code S20.G00.05.011} is present and in {@code ["03","04","05"]},
 * at least one {@code S21.G00.15} block is declared.
 */
public class RuleS20_G00_05_011_CCH_12 implements IRuleWithId, StructureConstants {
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
	public static final int ID = 36;
	
	/**
	 * The message of the rule
	 */
	public static final String MESSAGE = "Vous avez déclaré une nature de l'événement déclencheur du signalement avec la "
+"valeur  \"03 - Fin de dispense d’affiliation\", \"04 - Changement des paramètres salarié du contrat collectif prévoyance, "
+"santé complémentaire, retraite supplémentaire\" ou \"05 - Transmission de l’ensemble d’une population à affilier à un nouveau "
+"contrat (individu faisant partie d’une population à affilier à un nouveau contrat)\" sans déclarer au moins un bloc \"Adhésion "
+"Prévoyance - S21.G00.15\". Ceci n'est pas admis.";
	
	/**
	 * The deepest ancestor description of the rule
	 */
	private final MessageElementDescription deepestAncestor;
	
	/**
	 * Accessor given to the constructor, kept alongside the descriptions resolved from it there.
	 */
	private final StandardAccessor modelAccessor;
	
 /**
  * Resolves the context block and subject field descriptions by their qualified ids once, so run
  * only walks the message tree; the criticity is fixed to BLOCKING here.
  */
 public RuleS20_G00_05_011_CCH_12(final StandardAccessor modelAccessor) {
  this.context = modelAccessor.getBlockDescription("S20.G00.05");
  this.subject = modelAccessor.getFieldDescription("S20.G00.05.011");
  this.messageElementFactory = new MessageElementFactory(modelAccessor);
  this.modelAccessor = modelAccessor;
  this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
  this.ruleCriticity = RuleCriticity.BLOCKING;
 }
	
 /**
  * Returns the same number as the ID constant.
  */
 public int getUniqueId() {
  return 36;
 }

 public BlockDescription getContext() {
  return this.context;
 }

 public FieldDescription getSubject() {
  return this.subject;
 }

 /**
  * Extracts the subject the same way run does and returns null for a null block, a missing field,
  * or a field at index 10 that is not alphanumeric.
  */
 private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
  IMessageBlock ctxt = context;
  IMessageFieldAlphanum subjectField = null;
  Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
  // The isInstance filter runs before the cast, so a field of another type is dropped instead of
  // raising ClassCastException.
  Stream<IMessageFieldAlphanum> subjectStream = ctxtStream.map(b -> b.getField(10)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
  subjectField = subjectStream.findFirst().orElse((IMessageFieldAlphanum)null);
  return subjectField;
 }

 /**
  * First line of the context block, used to place a substitute subject field in the failure.
  */
 private int getSubjectBestLineNumber(final IMessageBlock context) {
  return context.getFirstLine();
 }

 @Override
 public IRuleResult run(final IMessageBlock context) {
  IMessageBlock ctxt = context;
  IMessageBlock rootBlock = ctxt;
  // One-element stream over the context, or an empty one when the context is null, so the mappings
  // below need no null checks.
  Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
  Stream<IMessageFieldAlphanum> subjectStream = ctxtStream.map(b -> b.getField(10)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
  final IMessageFieldAlphanum subjectField = subjectStream.findFirst().orElse((IMessageFieldAlphanum)null);
  // A new stream is required because a Java stream can be consumed only once, and ctxtStream was
  // used up by findFirst.
  Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
  // Each level casts the child list at an index to a collection, flattens it and drops null
  // entries, so a block with no children there adds nothing.
  Stream<IMessageBlock> stream06 = ctxtStream1.map(b -> (Collection<IMessageBlock>)b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
  Stream<IMessageBlock> stream11 = stream06.map(b -> (Collection<IMessageBlock>)b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
  final Stream<IMessageBlock> stream15 = stream11 == null ? Stream.empty() : stream11.map(b -> (Collection<IMessageBlock>)b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
  // Streams are lazy: the traversal runs only here, and the list lets the presence test iterate
  // the result.
  final Iterable<IMessageBlock> blocks15 = stream15.collect(Collectors.toList());
  IRuleResult ruleResult = null;
  Boolean result = false;
  // Acts as an implication: it is false only when the subject is present, its value is in the list
  // and no nested block was found. For example "04" with an empty blocks15 gives false, while "01"
  // or an absent subject gives true without consulting blocks15.
  result = (BuiltinFunctions.isPresent((IMessageField<?>)subjectField) && Operators.in((IMessageField<?>)subjectField, Arrays.asList("03", "04", "05"))) ? BuiltinFunctions.isPresent((Iterable<? extends IMessageBlock>)blocks15) : true;
  if (result) {
   ruleResult = IRule.SUCCESS;
  }
  else if (this.getSubject(context) == null) {
   // Builds a field from the subject's qualified id with a null value, placed at the context's
   // first line, so the failure can be reported when the block holds no readable subject.
   final IMessageField<?> subject = (IMessageField<?>)this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
   ruleResult = new RuleFailure((IRule)this, (IMessageField)subject, context, "Vous avez déclaré une nature de l'événement déclencheur du signalement avec la valeur  \"03 - Fin de dispense d’affiliation\", \"04 - Changement des paramètres salarié du contrat collectif prévoyance, santé complémentaire, retraite supplémentaire\" ou \"05 - Transmission de l’ensemble d’une population à affilier à un nouveau contrat (individu faisant partie d’une population à affilier à un nouveau contrat)\" sans déclarer au moins un bloc \"Adhésion Prévoyance - S21.G00.15\". Ceci n'est pas admis.");
  }
  else {
   // Otherwise the failure is attached to the subject field actually read from the block.
   ruleResult = new RuleFailure(this, (IMessageField)this.getSubject(context), context, "Vous avez déclaré une nature de l'événement déclencheur du signalement avec la valeur  \"03 - Fin de dispense d’affiliation\", \"04 - Changement des paramètres salarié du contrat collectif prévoyance, santé complémentaire, retraite supplémentaire\" ou \"05 - Transmission de l’ensemble d’une population à affilier à un nouveau contrat (individu faisant partie d’une population à affilier à un nouveau contrat)\" sans déclarer au moins un bloc \"Adhésion Prévoyance - S21.G00.15\". Ceci n'est pas admis.");
  }
  return ruleResult;
 }

 public RuleCriticity getCriticity() {
  return this.ruleCriticity;
 }

 @Override
 public String getCode() {
  // Rule code made of the subject field's qualified id followed by the check label.
  return "S20.G00.05.011/CCH-12";
 }

 /**
  * Always throws UnsupportedOperationException, so callers cannot use this method to find the
  * fields the rule reads.
  */
 public List<FieldDescription> getUsedData() {
  throw new UnsupportedOperationException("shouldn't be used");
 }

 public MessageElementDescription getDeepestAncestor() {
  return this.deepestAncestor;
 }
}
