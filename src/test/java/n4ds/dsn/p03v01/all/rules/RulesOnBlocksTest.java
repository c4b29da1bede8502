/*
 * Builds small block trees by hand, without reading a DSN file, and runs one rule per test on
 * them, checking the Boolean result or, in the last test, the failure message. The block helper
 * creates a block under an optional parent and fills its fields through the shared model and
 * factory, numbering each block and field from a running counter. Tests that need ancestors or
 * siblings chain helper calls, since a rule is given only the block it runs on and what is linked
 * to it.
 */
package n4ds.dsn.p03v01.all.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.validator.SequentialLocalizer;
import fr.brisalor.saturne.validator.engine.IRule;
import fr.brisalor.saturne.validator.engine.RuleFailure;
import fr.brisalor.saturne.validator.message.MessageBlock;
import fr.brisalor.saturne.validator.message.MessageElementFactory;
import n4ds.dsn.p03v01.all.StdIdxBlocksFields;
import org.junit.jupiter.api.Test;

/**
 * Rules run on blocks built through the model and MessageElementFactory: each passes on a good
 * block and fails on a bad one.
 */
class RulesOnBlocksTest {

    /**
     * Shared by every test and built as DsnValidator.model() builds it; it gives block
     * descriptions and field positions.
     */
    private static final StandardAccessor MODEL = new StandardAccessor("P03V01", StdIdxBlocksFields.class,
            "n4ds/dsn/p03v01/all/field-types.properties");
    private static final MessageElementFactory FACTORY = new MessageElementFactory(MODEL);

    /**
     * Running localizer number; JUnit makes a fresh instance for each test, so it restarts at 0 in
     * each one.
     */
    private int line;

    /** A block of that id under the parent, with fields given as number/text pairs, e.g. "001", "75001". */
    private MessageBlock block(MessageBlock parent, String id, String... fields) {
        MessageBlock block = new MessageBlock(MODEL.getBlockDescription(id), parent, ++line);
        // Fields come as number/text pairs; an odd count makes fields[i + 1] run past the array.
        for (int i = 0; i < fields.length; i += 2) {
            // E.g. "S21.G00.40" and "001" give "S21.G00.40.001", used for both the model lookup
            // and the factory.
            String fqid = id + "." + fields[i];
            // The slot comes from the model's position, not the pair order, so a number can simply
            // be left out to test an absent field.
            block.setField(MODEL.getFieldDescription(fqid).getPosition(),
                    FACTORY.createMessageField(fqid, fields[i + 1], new SequentialLocalizer(++line)));
        }
        return block;
    }

    private static boolean passes(IRule rule, MessageBlock block) {
        return (Boolean) rule.run(block).getResult();
    }

    @Test
    void contractEndDateMayNotPrecedeItsStart() {
        IRule rule = new RuleS21_G00_40_010_CCH_11(MODEL);
        // Dates are ddMMyyyy: an end date equal to the start passes, one a day earlier fails.
        assertTrue(passes(rule, block(null, "S21.G00.40", "001", "01032024", "010", "01032024")));
        assertFalse(passes(rule, block(null, "S21.G00.40", "001", "01032024", "010", "29022024")));
    }

    @Test
    void dateMayNotPassTheLastDayOfTheDeclaredMonth() {
        IRule rule = new RuleS21_G00_70_014_SIG_11(MODEL);
        MessageBlock declaration = block(null, "S20.G00.05", "005", "01022024");
        // Puts the declaration, whose field 005 is in February 2024, among the ancestors of the
        // S21.G00.70 blocks below.
        MessageBlock contract = block(block(block(block(declaration, "S21.G00.06"), "S21.G00.11"), "S21.G00.30"), "S21.G00.40");
        // 29 February is the last day of that leap-year February, so it passes; 1 March lies past
        // it.
        assertTrue(passes(rule, block(contract, "S21.G00.70", "014", "29022024")));
        assertFalse(passes(rule, block(contract, "S21.G00.70", "014", "01032024")));
    }

    @Test
    void type31AmountMustBeZero() {
        IRule rule = new RuleS21_G00_78_004_CCH_11(MODEL);
        assertTrue(passes(rule, block(null, "S21.G00.78", "001", "31", "004", "0.00")));
        assertFalse(passes(rule, block(null, "S21.G00.78", "001", "31", "004", "150")));
        // The same 150 with type 03 passes: only type 31 asks for a zero amount.
        assertTrue(passes(rule, block(null, "S21.G00.78", "001", "03", "004", "150")));
    }

    @Test
    void reason70NeedsContractNature02Or92EvenWhenNatureIsAbsent() {
        IRule rule = new RuleS21_G00_40_008_CCH_12(MODEL);
        assertTrue(passes(rule, block(null, "S21.G00.40", "007", "92", "008", "70")));
        assertFalse(passes(rule, block(null, "S21.G00.40", "007", "01", "008", "70")));
        // With 007 left out, reason 70 still fails rather than being skipped.
        assertFalse(passes(rule, block(null, "S21.G00.40", "008", "70")));
        assertTrue(passes(rule, block(null, "S21.G00.40", "007", "01")));
    }

    @Test
    void nirDepartmentMustFitTheBirthYear() {
        IRule rule = new RuleS21_G00_30_001_CCH_11(MODEL);
        // The test expects this NIR (001) and birth date (006) pairing to be accepted and the next
        // one refused.
        assertTrue(passes(rule, block(null, "S21.G00.30", "001", "176062A123456", "006", "15061976")));
        assertFalse(passes(rule, block(null, "S21.G00.30", "001", "175062A123456", "006", "15061975")));
    }

    @Test
    void code23NeedsEveryIndividualAmountAtZero() {
        IRule rule = new RuleS21_G00_79_001_CCH_13(MODEL);
        MessageBlock good = block(null, "S21.G00.78");
        // "0" and "0.00" both count as zero; the S21.G00.81 blocks are siblings of the S21.G00.79
        // under one S21.G00.78.
        block(good, "S21.G00.81", "004", "0");
        block(good, "S21.G00.81", "004", "0.00");
        assertTrue(passes(rule, block(good, "S21.G00.79", "001", "23")));

        MessageBlock nonZero = block(null, "S21.G00.78");
        block(nonZero, "S21.G00.81", "004", "0");
        block(nonZero, "S21.G00.81", "004", "12.50");
        assertFalse(passes(rule, block(nonZero, "S21.G00.79", "001", "23")));

        MessageBlock missing = block(null, "S21.G00.78");
        // An S21.G00.81 with no 004 fails too: a missing amount is not taken as zero.
        block(missing, "S21.G00.81");
        assertFalse(passes(rule, block(missing, "S21.G00.79", "001", "23")));
    }

    @Test
    void postalCodeMustBeInTheReferential() {
        IRule rule = new RuleS10_G00_01_005_CRE_11(MODEL);
        // An empty message root stands above S10.G00.00, the shape DsnValidator.read builds.
        MessageBlock root = block(new MessageBlock(), "S10.G00.00");
        assertTrue(passes(rule, block(root, "S10.G00.01", "005", "75001")));
        assertFalse(passes(rule, block(root, "S10.G00.01", "005", "99999")));
    }

    @Test
    void multiMonthBordereauIsRefusedOnlyForAnUrssafOfTheReferential() {
        IRule rule = new RuleS21_G00_22_003_CCH_11(MODEL);
        // Only the SIRET (001) differs between the two cases, so the outcome rests on the
        // referential lookup.
        assertFalse(passes(rule, block(null, "S21.G00.22", "001", "78861779300013", "003", "31012026", "004", "01022026")));
        assertTrue(passes(rule, block(null, "S21.G00.22", "001", "44254202300019", "003", "31012026", "004", "01022026")));
    }

    @Test
    void retirementIndemnityIsRefusedForItsDismissedContractWhateverTheOtherContracts() {
        IRule rule = new RuleS21_G00_52_001_CCH_23(MODEL);
        MessageBlock individual = block(null, "S21.G00.30");
        // Contract A carries an S21.G00.62 with 002 "011", B none; the payment's 006 names a
        // contract by its number (009).
        block(block(individual, "S21.G00.40", "009", "A"), "S21.G00.62", "002", "011");
        block(individual, "S21.G00.40", "009", "B");
        MessageBlock payment = block(individual, "S21.G00.50");
        assertFalse(passes(rule, block(payment, "S21.G00.52", "001", "005", "006", "A")));
        // Naming B passes although A sits under the same individual.
        assertTrue(passes(rule, block(payment, "S21.G00.52", "001", "005", "006", "B")));
    }

    @Test
    void remunerationWithoutContractNumberPassesEvenWithNoContract() {
        IRule rule = new RuleS21_G00_51_010_CCH_11(MODEL);
        MessageBlock individual = block(block(block(block(null, "S20.G00.05", "001", "01"), "S21.G00.06"),
                "S21.G00.11"), "S21.G00.30");
        block(block(individual, "S21.G00.50"), "S21.G00.51", "011", "001");
        // This remuneration has no contract number (010) and the individual has no S21.G00.40, yet
        // it passes.
        assertTrue(passes(rule, individual));
        block(block(individual, "S21.G00.50"), "S21.G00.51", "010", "C1", "011", "001");
        // The first remuneration stays; the added one names C1, which no contract here has.
        assertFalse(passes(rule, individual));
    }

    @Test
    void contractIsJudgedOnItsOwnIndividualsPaymentsOnly() {
        IRule rule = new RuleS21_G00_51_011_CCH_11(MODEL);
        MessageBlock declaration = block(null, "S20.G00.05", "001", "01");
        MessageBlock establishment = block(block(declaration, "S21.G00.06"), "S21.G00.11");
        MessageBlock excluded = block(establishment, "S21.G00.30");
        // The first individual's C1 has nature 93 and its remuneration names C1; the second
        // individual's C1 (nature 01) has no payment.
        block(excluded, "S21.G00.40", "007", "93", "009", "C1");
        block(block(excluded, "S21.G00.50"), "S21.G00.51", "010", "C1", "011", "001");
        block(block(establishment, "S21.G00.30"), "S21.G00.40", "007", "01", "009", "C1");
        // Expected to pass, so the first individual's remuneration is not matched to the second
        // individual's C1.
        assertTrue(passes(rule, declaration));
    }

    @Test
    void paidLeaveBaseNeedsTheFundOfEachContractWhateverTheRemunerations() {
        IRule rule = new RuleS21_G00_78_001_CCH_24(MODEL);
        MessageBlock secondRemuneration = block(null, "S21.G00.30");
        block(secondRemuneration, "S21.G00.40", "009", "C2");
        MessageBlock payment = block(secondRemuneration, "S21.G00.50");
        block(payment, "S21.G00.51", "010", "C1");
        block(payment, "S21.G00.51", "010", "C2");
        block(payment, "S21.G00.78", "001", "20");
        // Type 20 without 006 fails even with remunerations naming C1 and C2.
        assertFalse(passes(rule, secondRemuneration));

        MessageBlock noRemuneration = block(null, "S21.G00.30");
        block(noRemuneration, "S21.G00.40", "009", "C1");
        block(block(noRemuneration, "S21.G00.50"), "S21.G00.78", "001", "20", "006", "C1");
        assertFalse(passes(rule, noRemuneration));

        MessageBlock fundGiven = block(null, "S21.G00.30");
        block(fundGiven, "S21.G00.40", "009", "C1", "022", "CIBTP");
        block(block(fundGiven, "S21.G00.50"), "S21.G00.78", "001", "20", "006", "C1");
        // Filling 022 on C1 turns the previous failing layout into a pass.
        assertTrue(passes(rule, fundGiven));
    }

    @Test
    void nameRuleFailsWithTheControllersMessage() {
        IRule rule = new RuleS21_G00_30_002_CSL_11(MODEL);
        RuleFailure<?> failure = (RuleFailure<?>) rule.run(block(null, "S21.G00.30", "002", "DUP0NT", "004", "JEAN"));
        // A failing run returns a RuleFailure carrying the text; the name holds the digit 0.
        assertEquals("Les chiffres ne sont pas autorisés dans l'identité", failure.getMessage());
    }
}
