/*
 * Unit tests for each identity, address, postal code and mail controller and for ChaineUtil, with
 * one nested class per subject. Each test makes a fresh controller because the result and the
 * message list only build up within one instance. A refusal is checked through assertRefuse, which
 * compares both the false result and the exact joined message text the rules report.
 */
package n4ds.dsn.p03v01.all.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/**
 * Accepted and refused values of each controller, with the failure text the rules report.
 */
class ControleursTest {

    /**
     * The text must match exactly, order included. For example, "A ; B" fails when the controller
     * found B first.
     */
    private static void assertRefuse(IdentiteControleurUtil controleur, String messages) {
        assertFalse(controleur.getResultatRetourControle());
        assertEquals(messages, controleur.messagesRetourControleToString());
    }

    @Nested
    class Identite {

        @Test
        void accepteLettresAccentueesEspaceApostropheTrait() {
            IdentiteControleurUtil c = new IdentiteControleurUtil();
            // Accented letters pass because Character.isLetter accepts é and ü, while the
            // apostrophe and hyphen are listed exceptions.
            c.controleIdentite("Hélène D'Arc-Müller");
            assertTrue(c.getResultatRetourControle());
        }

        @Test
        void refuseChiffre() {
            IdentiteControleurUtil c = new IdentiteControleurUtil();
            c.controleIdentite("Dupont2");
            assertRefuse(c, "Les chiffres ne sont pas autorisés dans l'identité");
        }

        @Test
        void chiffreEtCaractereInterditDonnentDeuxMessages() {
            IdentiteControleurUtil c = new IdentiteControleurUtil();
            // One pass over "Dupont_2" sets both flags, the '_' and the '2'. The digit message
            // comes first because it is appended first, whatever the characters' positions.
            c.controleIdentite("Dupont_2");
            assertRefuse(c, "Les chiffres ne sont pas autorisés dans l'identité"
                    + " ; Seuls les lettres, l'espace, l'apostrophe et le trait d'union sont autorisés dans l'identité");
        }
    }

    @Nested
    class Chaine {

        @Test
        void compteLesOccurrencesSansChevauchement() {
            // "A---B" counts once because the search goes on after a match. The remaining single
            // hyphen cannot form a second "--". An empty substring counts 0.
            assertEquals(2, ChaineUtil.nbExemlaireSousChaineDansChaine("--", "A--B--C"));
            assertEquals(1, ChaineUtil.nbExemlaireSousChaineDansChaine("--", "A---B"));
            assertEquals(0, ChaineUtil.nbExemlaireSousChaineDansChaine("", "A-B"));
        }

        @Test
        void trouveEnTeteSansTenirCompteDeLaCasse() {
            String[] civilites = {"MR ", "MME "};
            // "P" checks the head of the string. "Mme " matches "MME " regardless of case, while a
            // civility at the end is not found.
            assertTrue(ChaineUtil.arrayExistsAtPos(civilites, "Mme Jeanne", "P"));
            assertFalse(ChaineUtil.arrayExistsAtPos(civilites, "Jeanne MME ", "P"));
        }

        @Test
        void refusePositionInconnue() {
            // Any position code other than the known ones is refused with an exception rather than
            // answered with false.
            assertThrows(IllegalArgumentException.class,
                    () -> ChaineUtil.arrayExistsAtPos(new String[] {"MR "}, "MR X", "F"));
        }
    }

    @Nested
    class Nom {

        @Test
        void accepteNomCompose() {
            NomControleurUtil c = new NomControleurUtil();
            // A single hyphen is an allowed character and is not a double one.
            c.controleNom("DUPONT-DURAND");
            assertTrue(c.getResultatRetourControle());
        }

        @Test
        void refuseDoubleTraitEtTestsCommuns() {
            NomControleurUtil c = new NomControleurUtil();
            // The hyphens pass the common tests, so only the digit message comes from them. The
            // "--" message is appended after it because the common tests run first.
            c.controleNom("DUPONT--DURAND2");
            assertRefuse(c, "Les chiffres ne sont pas autorisés dans l'identité"
                    + " ; La chaîne de caractères -- ne doit pas être présente");
        }
    }

    @Nested
    class Prenom {

        @Test
        void refuseMentionSansNom() {
            PrenomControleurUtil c = new PrenomControleurUtil();
            // The value "SN" is refused although the constant is "sn", so this check ignores case.
            c.controlePrenom("SN");
            assertRefuse(c, "Détection de la mention Sans Nom (sn) dans la rubrique prénom");
        }

        @Test
        void refuseCiviliteEnTete() {
            PrenomControleurUtil c = new PrenomControleurUtil();
            // "Mlle " is a civility followed by a space at the head, which gives the civility
            // message alone.
            c.controlePrenom("Mlle Jeanne");
            assertRefuse(c, "L'identité ne doit pas commencer par une civilité (MR, MME, MLLE)");
        }

        @Test
        void accepteCiviliteSansEspaceDansLePrenom() {
            PrenomControleurUtil c = new PrenomControleurUtil();
            // "Mrinal" starts with "Mr" but not with "MR ", because the civilities include their
            // trailing space.
            c.controlePrenom("Mrinal");
            assertTrue(c.getResultatRetourControle());
        }
    }

    @Nested
    class CoupleNomPrenom {

        @Test
        void accepteNomEtPrenomDifferents() {
            CoupleNomPrenomControleurUtil c = new CoupleNomPrenomControleurUtil();
            c.controleCoupleNomPrenom("MARTIN", "MARTINE");
            assertTrue(c.getResultatRetourControle());
        }

        @Test
        void refusePrenomIdentiqueAuNomEtMessageRepris() {
            CoupleNomPrenomControleurUtil c2 = new CoupleNomPrenomControleurUtil();
            // "Martin" against "MARTIN" is refused, so this comparison ignores case.
            c2.controleCoupleNomPrenom("MARTIN", "Martin");

            // what the name rules do with a failed couple check
            NomControleurUtil c = new NomControleurUtil();
            // The name "MARTIN" passes on its own, so the only message in the end is the couple's.
            c.controleNom("MARTIN");
            // Appending messages does not change the result, so it has to be set to false here.
            c.setResultatRetourControle(false);
            // The live list is appended to, which is why getMessagesRetourControle returns the
            // list itself.
            for (String msg : c2.getMessagesRetourControle()) {
                c.getMessagesRetourControle().add(msg);
            }
            assertRefuse(c, "Le prénom ne doit pas être identique au nom de famille");
        }
    }

    @Nested
    class LigneDistribution {

        @Test
        void accepteLettresChiffresEtPonctuationAutorisee() {
            LigneDistributionControleurUtil c = new LigneDistributionControleurUtil();
            // The line contains digits, É, a comma, an apostrophe, hyphens, a dot and a slash,
            // which covers every allowed sign.
            c.controleLigneDistribution("12 bis, rue de l'Église - Bât. A/3");
            assertTrue(c.getResultatRetourControle());
        }

        @Test
        void refuseCaractereInterditUneSeuleFois() {
            LigneDistributionControleurUtil c = new LigneDistributionControleurUtil();
            // Both '#' and '@' are forbidden, yet the message appears once because the loop
            // returns at the first bad character.
            c.controleLigneDistribution("rue #5 @home");
            assertRefuse(c, "Seuls les lettres, les chiffres, l'espace et les caractères ' - , . / sont autorisés dans une ligne d'adresse");
        }
    }

    @Nested
    class CodePostal {

        @Test
        void accepteCinqChiffres() {
            CodePostalUtil c = new CodePostalUtil();
            // The postal code is a string, so the leading zero is kept and counts as one of the
            // five digits.
            c.controleCodePostal("06100");
            assertTrue(c.getResultatRetourControle());
        }

        @Test
        void refuseAutreStructure() {
            CodePostalUtil c = new CodePostalUtil();
            // "2A004" has five characters, but a letter among them breaks the five-digit
            // structure.
            c.controleCodePostal("2A004");
            assertRefuse(c, "Le code postal doit être composé de 5 chiffres");
        }
    }

    @Nested
    class Mail {

        @Test
        void accepteFormeNomArobaseDomaineExtension() {
            MailControleurUtil c = new MailControleurUtil();
            // Dots are allowed in the local part, and the domain may have more than two parts.
            c.controleMail("jean.dupont@paie.exemple.fr");
            assertTrue(c.getResultatRetourControle());
        }

        @Test
        void refuseDomaineSansExtension() {
            MailControleurUtil c = new MailControleurUtil();
            // FORME_MAIL needs at least one dot after the '@', so "exemple" alone fails.
            c.controleMail("jean.dupont@exemple");
            assertRefuse(c, "L'adresse de courrier électronique doit être de la forme nom@domaine.ext");
        }
    }

    @Nested
    class Mail2 {

        @Test
        void accepteFormeNomArobaseDomaineExtension() {
            MailControleurUtil2 c = new MailControleurUtil2();
            c.controleMail("jean.dupont@exemple.fr");
            assertTrue(c.getResultatRetourControle());
        }

        @Test
        void refuseEspace() {
            MailControleurUtil2 c = new MailControleurUtil2();
            // A space anywhere is refused by the shared pattern. This controller reports its own
            // shorter message.
            c.controleMail("jean dupont@exemple.fr");
            assertRefuse(c, "Mel incorrect.");
        }
    }
}
