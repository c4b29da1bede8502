/*
 * Runs one blocking check on a single S21.G00.30 block and returns IRule.SUCCESS or one
 * RuleFailure. run first gathers the S21.G00.40 and S21.G00.50 child lists by position and reads
 * the S20.G00.05.005 date three parents up. It then walks the contracts and screens each one on
 * its unit, its first S21.G00.62 and that date. Each contract that passes the screen is looked up
 * among the S21.G00.51 children of every S21.G00.50 by matching S21.G00.40.009 to S21.G00.51.010.
 * The private ...From helpers each take one field or child block by index and yield null when it
 * is missing or of another type.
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
import java.util.Iterator;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** CCH-15 : règle S21.G00.40.011/CCH-15
* Vous avez renseigné la rubrique « Unité de mesure de la quotité 
* de travail - S21.G00.40.011 » avec la valeur « 10 - heure » ou 
* « 12 - journée » sans renseigner au moins un bloc « Activité 
* - S21.G00.53 » alors qu’aucun bloc « Fin du contrat - S21.G00.62 » 
* enfant disposant d'une date de fin du contrat antérieure au 
* mois principal déclaré et une rubrique « Motif de la rupture du 
* contrat - S21.G00.62.002 » renseignée avec une valeur différente 
* de « 099 - Annulation » n’est présent. Ceci n’est pas admis. */
public class RuleS21_G00_40_011_CCH_15 implements IRuleWithId, StructureConstants {

// Meta
    public static final int ID = 24;
    /**
     * Same text as the failure messages built in run.
     */
    public static final String MESSAGE = "Vous avez renseigné la rubrique « Unité de mesure de la quotité de travail - S21.G00.40.011 » avec la valeur « 10 - heure » ou « 12 - journée » sans renseigner au moins un bloc « Activité - S21.G00.53 » alors qu’aucun bloc « Fin du contrat - S21.G00.62 » enfant disposant d'une date de fin du contrat antérieure au mois principal déclaré et une rubrique « Motif de la rupture du contrat - S21.G00.62.002 » renseignée avec une valeur différente de « 099 - Annulation » n’est présent. Ceci n’est pas admis.";
	/**
	 * Codes this rule reads, including its context S21.G00.30 and parent date S20.G00.05.005;
	 * getUsedData does not expose them.
	 */
	public static final String[] USED_DATA = {"S21.G00.40.011", "S21.G00.30", "S20.G00.05.005", "S21.G00.40", "S21.G00.40.011", "S21.G00.40.009", "S21.G00.62", "S21.G00.62.001", "S21.G00.62.002", "S21.G00.50", "S21.G00.50.001", "S21.G00.51", "S21.G00.51.010", "S21.G00.53", "S21.G00.53.001"};
    /**
     * Not assigned anywhere in this class, so getDeepestAncestor returns null.
     */
    private MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

// Element metadata
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

    /**
     * run expects the S21.G00.30 block named by context; subject supplies the qualified id for a
     * placeholder field when no S21.G00.40.011 can be found.
     */
    public RuleS21_G00_40_011_CCH_15(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.30");
        this.subject = modelAccessor.getFieldDescription("S21.G00.40.011");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }
    
    public int getUniqueId() { return ID; }

	/**
	 * Throws UnsupportedOperationException on every call; the read codes are only available
	 * through USED_DATA.
	 */
	public java.util.List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

    public MessageElementDescription getDeepestAncestor() { return this.deepestAncestor; }

    public BlockDescription getContext() { return context; }

    public RuleCriticity getCriticity() { return ruleCriticity; }

    @Override
    public String getCode() { return "S21.G00.40.011/" + "CCH-15"; }

    public FieldDescription getSubject() { return subject; }

    /**
     * Collects S21.G00.40.011 (field 10) from every S21.G00.40 child (block list 2) of the given
     * block, skipping values that are absent or not alphanumeric.
     */
    private Iterable<IMessageFieldAlphanum> getSubject(IMessageBlock block) {
        IMessageBlock current = block;
	    Iterable<IMessageFieldAlphanum> fields = null;
	    Stream<IMessageBlock> currentStream = current == null ? Stream.empty() : Stream.of(current);
	    Stream<IMessageBlock> s21_G00_40Stream = currentStream == null ? Stream.empty() : currentStream.map(b -> b.getBlock(2)).flatMap(java.util.Collection::stream).filter(Objects::nonNull);
	    Stream<IMessageFieldAlphanum> fieldStream = s21_G00_40Stream.map(b -> b.getField(10)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
	    // The Iterable wraps one stream, so only its first iterator() call works; run calls
	    // getSubject again each time it needs a fresh iterator.
	    fields = fieldStream::iterator;
        return fields;
    }

    /**
     * Places a placeholder subject on the first line of the S21.G00.30 block.
     */
    private int getSubjectBestLineNumber(IMessageBlock block) {
        IMessageBlock current = block;
        int lineNumber = current.getFirstLine();
	    Stream<IMessageBlock> currentStream = current == null ? Stream.empty() : Stream.of(current);
        return lineNumber;
    }

	/**
	 * Returns SUCCESS when no contract fails. Otherwise it returns one failure located on the
	 * first failing contract's S21.G00.40.011.
	 */
	@Override
	public IRuleResult run(IMessageBlock block) {
		IRuleResult ruleResult = null;

		// Starts true, so a block without S21.G00.40 children succeeds.
		Boolean result = true;

		// On prend le lot en cours
			IMessageBlock current = block;
		// Rubrique S21.G00.40.011 du contrat en anomalie
			IMessageFieldAlphanum failingField = null;
			// On crée la liste des blocs S21.G00.40
				// On sélectionne le tronc
						IMessageBlock trunk = current;
			// On va chercher les enfants S21.G00.40
					Stream<IMessageBlock> trunkStream = trunk == null ? Stream.empty() : Stream.of(trunk);
					// Child list 2 of the S21.G00.30 block, read as its S21.G00.40 contracts; null
					// entries are dropped.
					Stream<IMessageBlock> s21_G00_40Stream = trunkStream == null ? Stream.empty() : trunkStream.map(b -> b.getBlock(2)).flatMap(java.util.Collection::stream).filter(Objects::nonNull);
					Iterable<IMessageBlock> s21_G00_40List = s21_G00_40Stream.collect(Collectors.toList());
						Iterable<IMessageBlock> s21_G00_40Blocks = s21_G00_40List;
			// On crée la liste des blocs S21.G00.50
				// On sélectionne le tronc
						IMessageBlock trunk50 = current;
			// On va chercher les enfants S21.G00.50
					Stream<IMessageBlock> trunk50Stream = trunk50 == null ? Stream.empty() : Stream.of(trunk50);
					Stream<IMessageBlock> s21_G00_50Stream = trunk50Stream == null ? Stream.empty() : trunk50Stream.map(b -> b.getBlock(3)).flatMap(java.util.Collection::stream).filter(Objects::nonNull);
					// Materialized because it is walked again for every contract that passes the
					// screen, and a stream can be traversed only once.
					Iterable<IMessageBlock> s21_G00_50List = s21_G00_50Stream.collect(Collectors.toList());
						Iterable<IMessageBlock> s21_G00_50Blocks = s21_G00_50List;
			// On remonte trois parents jusqu'au S20.G00.05 pour lire la date S20.G00.05.005
					Stream<IMessageBlock> currentStream = current == null ? Stream.empty() : Stream.of(current);
					// Each step drops a missing parent. If any of the three levels is absent, the
					// stream ends empty and the date stays null.
					Stream<IMessageBlock> parentStream = currentStream == null ? Stream.empty() : currentStream.map(b -> b.getParent()).filter(Objects::nonNull);
					Stream<IMessageBlock> grandParentStream = parentStream == null ? Stream.empty() : parentStream.map(b -> b.getParent()).filter(Objects::nonNull);
					Stream<IMessageBlock> s20_G00_05Stream = grandParentStream == null ? Stream.empty() : grandParentStream.map(b -> b.getParent()).filter(Objects::nonNull);
					// Field 4 of the third ancestor, kept only when it is a date field.
					Stream<IMessageFieldDate> s20_G00_05_005Stream = s20_G00_05Stream.map(b -> b.getField(4)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
					IMessageFieldDate s20_G00_05_005Field = s20_G00_05_005Stream.findFirst().orElse(null);
						IMessageFieldDate s20_G00_05_005 = s20_G00_05_005Field;
			// On parcourt nos S21.G00.40
                for (IMessageBlock block40 : s21_G00_40Blocks) {
					// Only the first S21.G00.62 child of the contract; later ones are not examined
					// here.
					IMessageBlock block62 = s21_G00_62From(block40);

					// Because && binds tighter than ||, this reads: unit in {"10","12"} and (no
					// S21.G00.62, or S21.G00.62 present with end date on or after the
					// S20.G00.05.005 date, or reason "099"). For example, with unit "10", an end
					// date before that date and reason "011", the screen is false and the contract
					// passes without any activity.
					if (
						Operators.in((IMessageField) s21_G00_40_011From(block40), Arrays.asList(new String[] {"10","12"}))
						&& (BuiltinFunctions.isAbsent(s21_G00_62From(block40))
							|| BuiltinFunctions.isPresent(block62)
							&& (Operators.ge((IMessageField) s21_G00_62_001From(block40), (IMessageField) s20_G00_05_005)
								|| Operators.eq((IMessageField) s21_G00_62_002From(block40), "099")))
					) {
						boolean block53Found = false;
						// On y va pour les 51 enfants des 50
						for (IMessageBlock block50 : s21_G00_50Blocks) {
							// Block list 0 of an S21.G00.50, read as its S21.G00.51 children.
							Iterator<IMessageBlock> blocks51 = block50.getBlock(0).iterator();
							while (blocks51.hasNext()) {
								IMessageBlock block51 = blocks51.next();
								// Only an S21.G00.51 whose S21.G00.51.010 equals this contract's
								// S21.G00.40.009 counts. With no match at all, block53Found stays
								// false.
								if (
									!Operators.eq((IMessageField) s21_G00_40_009From(block40), (IMessageField) s21_G00_51_010From(block51))
								) {
									continue;
								}
								// On va pour le 53
								if (
									BuiltinFunctions.isPresent(block51.getBlock(0))
								) {
									// A matching S21.G00.51 qualifies when its child list 0, read
									// as S21.G00.53, is present.
									block53Found = true;
									break;
								}
							}
							// Propagates the inner break so the search over S21.G00.50 blocks
							// stops at the first S21.G00.53 found.
							if (block53Found) {
								break;
							}
						}
						// A contract fails when no matching S21.G00.51 has S21.G00.53, and so when
						// no S21.G00.51 matches at all. Stops at the first failing contract. Each
						// S21.G00.30 block therefore gets at most one failure, pointing at that
						// contract's S21.G00.40.011.
						result = block53Found;
						// Kept so the failure below points at the offending contract's unit field
						// rather than at the first contract.
						if (!result) {
							failingField = s21_G00_40_011From(block40);
							break;
						}
						continue;
					}
					// A contract outside the screen passes. Because the loop breaks on a failure,
					// a false result after the loop always comes from that break.
					result = true;
				}
			
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			if (getSubject(block) == null) {
				IMessageField subjectMessageField = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
				null,
				new SequentialLocalizer(getSubjectBestLineNumber(block))
				);
				ruleResult = new RuleFailure(this, subjectMessageField, block, "Vous avez renseigné la rubrique « Unité de mesure de la quotité de travail - S21.G00.40.011 » avec la valeur « 10 - heure » ou « 12 - journée » sans renseigner au moins un bloc « Activité - S21.G00.53 » alors qu’aucun bloc « Fin du contrat - S21.G00.62 » enfant disposant d'une date de fin du contrat antérieure au mois principal déclaré et une rubrique « Motif de la rupture du contrat - S21.G00.62.002 » renseignée avec une valeur différente de « 099 - Annulation » n’est présent. Ceci n’est pas admis."
				);
			} else {
				// getSubject is called twice, building two streams. The first S21.G00.40.011 under
				// the block only decides between the placeholder and failingField.
				IMessageField subjectMessageField = getSubject(block).iterator().hasNext() ? (IMessageField) getSubject(block).iterator().next() : null;
				if (
					subjectMessageField == null
				) {
					// Placeholder field carrying the subject's qualified id and no value,
					// localized on the block's first line.
					subjectMessageField = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
					null,
					new SequentialLocalizer(getSubjectBestLineNumber(block))
				);
					ruleResult = new RuleFailure(this, subjectMessageField, block, "Vous avez renseigné la rubrique « Unité de mesure de la quotité de travail - S21.G00.40.011 » avec la valeur « 10 - heure » ou « 12 - journée » sans renseigner au moins un bloc « Activité - S21.G00.53 » alors qu’aucun bloc « Fin du contrat - S21.G00.62 » enfant disposant d'une date de fin du contrat antérieure au mois principal déclaré et une rubrique « Motif de la rupture du contrat - S21.G00.62.002 » renseignée avec une valeur différente de « 099 - Annulation » n’est présent. Ceci n’est pas admis."
					);
				} else {
					// Reports failingField, the S21.G00.40.011 of the first contract that failed.
					ruleResult = new RuleFailure(this, (IMessageField) failingField, block, "Vous avez renseigné la rubrique « Unité de mesure de la quotité de travail - S21.G00.40.011 » avec la valeur « 10 - heure » ou « 12 - journée » sans renseigner au moins un bloc « Activité - S21.G00.53 » alors qu’aucun bloc « Fin du contrat - S21.G00.62 » enfant disposant d'une date de fin du contrat antérieure au mois principal déclaré et une rubrique « Motif de la rupture du contrat - S21.G00.62.002 » renseignée avec une valeur différente de « 099 - Annulation » n’est présent. Ceci n’est pas admis."
					);
				}
			}
		}
		
		return ruleResult;
	}
	// Fonction de passage automagique
	private IMessageFieldAlphanum s21_G00_40_009From(IMessageBlock block) {
        IMessageFieldAlphanum field = null;
	    Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
	    // Field 8 of the block, read as S21.G00.40.009; null when the block is null or the field
	    // is absent or not alphanumeric.
	    Stream<IMessageFieldAlphanum> fieldStream = blockStream.map(b -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
	    field = fieldStream.findFirst().orElse(null);
        return field;
    }
	// Fonction de passage automagique
	private IMessageFieldAlphanum s21_G00_40_011From(IMessageBlock block) {
        IMessageFieldAlphanum field = null;
	    Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
	    // Field 10 of an S21.G00.40 block, read as S21.G00.40.011; the value compared with "10"
	    // and "12" and the field reported on failure.
	    Stream<IMessageFieldAlphanum> fieldStream = blockStream.map(b -> b.getField(10)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
	    field = fieldStream.findFirst().orElse(null);
        return field;
    }
	// Fonction de passage automagique
	private IMessageFieldAlphanum s21_G00_51_010From(IMessageBlock block) {
        IMessageFieldAlphanum field = null;
	    Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
	    // Field 2 of an S21.G00.51 block, read as S21.G00.51.010, compared with the contract's
	    // S21.G00.40.009.
	    Stream<IMessageFieldAlphanum> fieldStream = blockStream.map(b -> b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
	    field = fieldStream.findFirst().orElse(null);
        return field;
    }
	// Fonction de passage automagique
	private IMessageBlock s21_G00_62From(IMessageBlock block) {
        IMessageBlock child = null;
	    Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
	    // First non-null entry of the contract's block list 3, read as S21.G00.62, or null when
	    // there is none.
	    Stream<IMessageBlock> childStream = blockStream.map(b -> b.getBlock(3)).flatMap(java.util.Collection::stream).filter(Objects::nonNull);
	    child = childStream.findFirst().orElse(null);
        return child;
    }
	// Fonction de passage automagique
	private IMessageFieldDate s21_G00_62_001From(IMessageBlock block) {
        IMessageFieldDate field = null;
	    Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
	    Stream<IMessageBlock> childStream = blockStream.map(b -> b.getBlock(3)).flatMap(java.util.Collection::stream).filter(Objects::nonNull);
	    // Takes field 0 (S21.G00.62.001) from the first S21.G00.62 child that holds a date there.
	    // If the first child lacks it, a later child's date is used instead.
	    Stream<IMessageFieldDate> fieldStream = childStream.map(b -> b.getField(0)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
	    field = fieldStream.findFirst().orElse(null);
        return field;
    }
	// Fonction de passage automagique
	private IMessageFieldAlphanum s21_G00_62_002From(IMessageBlock block) {
        IMessageFieldAlphanum field = null;
	    Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
	    Stream<IMessageBlock> childStream = blockStream.map(b -> b.getBlock(3)).flatMap(java.util.Collection::stream).filter(Objects::nonNull);
	    // Same walk for field 1 (S21.G00.62.002). It can likewise come from a different S21.G00.62
	    // than the one returned by s21_G00_62From.
	    Stream<IMessageFieldAlphanum> fieldStream = childStream.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
	    field = fieldStream.findFirst().orElse(null);
        return field;
    }
}
