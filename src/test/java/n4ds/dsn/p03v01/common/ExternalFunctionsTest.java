package n4ds.dsn.p03v01.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.brisalor.saturne.DsnValidator;
import fr.brisalor.saturne.validator.SequentialLocalizer;
import fr.brisalor.saturne.validator.message.MessageElementFactory;
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;
import java.math.BigDecimal;
import org.junit.jupiter.api.Test;

/**
 * The check functions of ExternalFunctions: for each, the accepted value and every refusing branch.
 */
class ExternalFunctionsTest {

    private static final MessageElementFactory FACTORY = new MessageElementFactory(DsnValidator.model());

    /** A date field (S21.G00.40.001 is a date in the norm) holding a ddMMyyyy text. */
    private static IMessageFieldDate date(String text) {
        return (IMessageFieldDate) FACTORY.createMessageField("S21.G00.40.001", text, new SequentialLocalizer(1));
    }

    @Test
    void sirenLuhnKey() {
        assertTrue(ExternalFunctions.isSiren("552081317"));
        assertTrue(ExternalFunctions.isSiren((String) null));
        assertFalse(ExternalFunctions.isSiren("552081318"), "wrong key");
        assertFalse(ExternalFunctions.isSiren("55208131"), "too short");
        assertFalse(ExternalFunctions.isSiren("55208131A"), "not a digit");
        assertFalse(ExternalFunctions.isSiren("000000000"), "a zero sum is refused");
    }

    @Test
    void siretLuhnKeyAndLaPosteRule() {
        assertTrue(ExternalFunctions.isSiret("55208131766522"));
        assertTrue(ExternalFunctions.isSiret((String) null));
        assertFalse(ExternalFunctions.isSiret("55208131766523"), "wrong key");
        // La Poste (SIREN 356000000): a SIRET failing the Luhn key passes when its digits sum to a multiple of 5.
        assertTrue(ExternalFunctions.isSiret("35600000012300"));
        assertFalse(ExternalFunctions.isSiret("35600000012301"));
        // The same digit sum rule does not save another SIREN's wrong key.
        assertFalse(ExternalFunctions.isSiret("55208131766524"));
        assertTrue(ExternalFunctions.isSiret_WithSirenNic("552081317", "66522"));
        assertFalse(ExternalFunctions.isSiret_WithSirenNic("552081317", "66523"));
        assertTrue(ExternalFunctions.isSiret_WithSirenNic("552081317", (String) null));
    }

    @Test
    void iban() {
        assertTrue(ExternalFunctions.isIban("FR7630006000011234567890189"));
        assertTrue(ExternalFunctions.isIban((String) null));
        assertFalse(ExternalFunctions.isIban("FR7730006000011234567890189"), "wrong key");
        assertFalse(ExternalFunctions.isIban("FR763000600001123456789018"), "wrong length for FR");
        assertFalse(ExternalFunctions.isIban("ZZ7630006000011234567890189"), "unknown country");
        assertFalse(ExternalFunctions.isIban("F"), "too short for a country code");
    }

    @Test
    void frenchBban() {
        assertTrue(ExternalFunctions.isBban("FR7630006000011234567890189"));
        assertTrue(ExternalFunctions.isBban((String) null));
        assertFalse(ExternalFunctions.isBban("FR7630006000011234567890188"), "wrong RIB key");
        // Letters of the account number count as R=9, B=2, S=2, T=3.
        assertTrue(ExternalFunctions.isBban("FR7630006000010R0BST7890114"));
        assertFalse(ExternalFunctions.isBban("FR76"), "no BBAN after the country and key");
        // Only French BBANs carry a RIB key.
        assertTrue(ExternalFunctions.isBban("DE00370400440532013000"));
    }

    @Test
    void dateDdMMyyyy() {
        assertTrue(ExternalFunctions.isDate("29022024"));
        assertFalse(ExternalFunctions.isDate("29022023"), "no 29 February in 2023");
        assertFalse(ExternalFunctions.isDate("AB022024"));
    }

    @Test
    void dateMMyyyy() {
        assertTrue(ExternalFunctions.isDateMMYYYY("022024"));
        assertFalse(ExternalFunctions.isDateMMYYYY("132024"), "month 13");
        assertFalse(ExternalFunctions.isDateMMYYYY("0220245"), "wrong length");
    }

    @Test
    void monthYearStrictlyLater() {
        assertTrue(ExternalFunctions.isDateMMAAAALaterOrEqual("012025", "122024"), "later year");
        assertTrue(ExternalFunctions.isDateMMAAAALaterOrEqual("032024", "022024"), "later month, same year");
        // The same month is not later: the callers (RuleS21_G00_98_004_CCH_11's "postérieur ou égal",
        // RuleS21_G00_56_001_CCH_11's "postérieur") rely on this.
        assertFalse(ExternalFunctions.isDateMMAAAALaterOrEqual("022024", "022024"));
        assertFalse(ExternalFunctions.isDateMMAAAALaterOrEqual("122024", "012025"), "earlier year");
        assertFalse(ExternalFunctions.isDateMMAAAALaterOrEqual("12024", "012023"), "wrong length");
        assertFalse(ExternalFunctions.isDateMMAAAALaterOrEqual("AB2025", "012024"), "not digits");
    }

    @Test
    void employLabel() {
        assertTrue(ExternalFunctions.isEmployLabel("Commis de cuisine"));
        assertTrue(ExternalFunctions.isEmployLabel((String) null));
        assertTrue(ExternalFunctions.isEmployLabel(""));
        assertFalse(ExternalFunctions.isEmployLabel("-Commis"), "must start with a letter or digit");
        assertFalse(ExternalFunctions.isEmployLabel("Commmis"), "a letter three times");
        assertTrue(ExternalFunctions.isEmployLabel("Agent iII"), "'i' and 'I' may run three times");
        assertFalse(ExternalFunctions.isEmployLabel("Agent IIII"));
        assertTrue(ExternalFunctions.isEmployLabel("Niveau 1111"), "digits may repeat");
    }

    @Test
    void monthBetween() {
        // Up to the last day of a month: whole months only.
        assertEquals(new BigDecimal("1"), ExternalFunctions.monthBetween(date("01012024"), date("31012024")));
        // Otherwise the leftover days are a fraction of the month they fall in: 15 / 30 days of April.
        assertEquals(new BigDecimal("1.50"), ExternalFunctions.monthBetween(date("01032024"), date("16042024")));
    }
}
