package n4ds.dsn.p03v01.all.rules;

import java.util.ArrayList;
import java.util.List;

/**
 * Classe utilitaire permettant de contrôler la présence de certaines données prohibées dans l'identité
 * d'une personne (nom et prénom d'un contact, nom, prénom).
 * <p>
 * Elle porte aussi le protocole commun à tous les contrôleurs : le résultat du contrôle, vrai tant
 * qu'aucune anomalie n'a été trouvée, et la liste des messages des anomalies trouvées.
 *
 */
public class IdentiteControleurUtil {

    /** Mention "Sans Nom". */
    private static final String SANS_NOM = "sn";

    /** Double trait d'union. */
    private static final String DOUBLE_TRAIT_UNION = "--";

    /** Civilités, suivies d'un espace, prohibées en tête d'une identité. */
    private static final String[] CHAINE_LISTE_CHARS_5 = {"MR ", "MME ", "MLLE "};

    private final String msg_1 = "Les chiffres ne sont pas autorisés dans l'identité";

    private final String msg_2 = "Seuls les lettres, l'espace, l'apostrophe et le trait d'union sont autorisés dans l'identité";

    private final String msg_3 = "La chaîne de caractères -- ne doit pas être présente";

    private final String msg_4 = "L'identité ne doit pas commencer par une civilité (MR, MME, MLLE)";

    private boolean resultatRetourControle = true;

    private final List<String> messagesRetourControle = new ArrayList<>();

    public String getSansNom() {
        return SANS_NOM;
    }

    public String getDoubleTraitUnion() {
        return DOUBLE_TRAIT_UNION;
    }

    public String[] getChaineListeChars_5() {
        return CHAINE_LISTE_CHARS_5.clone();
    }

    public String getMsg_1() {
        return msg_1;
    }

    public String getMsg_2() {
        return msg_2;
    }

    public String getMsg_3() {
        return msg_3;
    }

    public String getMsg_4() {
        return msg_4;
    }

    public boolean getResultatRetourControle() {
        return resultatRetourControle;
    }

    public void setResultatRetourControle(boolean resultatRetourControle) {
        this.resultatRetourControle = resultatRetourControle;
    }

    /**
     * The list itself, not a copy: callers append the messages of another controller to it.
     */
    public List<String> getMessagesRetourControle() {
        return messagesRetourControle;
    }

    /**
     * The messages in the order they were found, separated by " ; ". This text becomes the failure
     * message of the rule.
     */
    public String messagesRetourControleToString() {
        return String.join(" ; ", messagesRetourControle);
    }

    /**
     * Tests common to every kind of identity: no digit, and no character other than a letter
     * (accented letters included), a space, an apostrophe or a hyphen. Each failed test sets the
     * result to false and appends its message once. The messages come from the fields, not from
     * the getters, which subclasses override with their own messages.
     */
    public void controleIdentite(String identite) {

        boolean chiffre = false;
        boolean caractereInterdit = false;
        for (char c : identite.toCharArray()) {
            if (Character.isDigit(c)) {
                chiffre = true;
            } else if (!Character.isLetter(c) && c != ' ' && c != '\'' && c != '-') {
                caractereInterdit = true;
            }
        }

        // Contrôle de l'absence de chiffres
        if (chiffre) {
            setResultatRetourControle(false);
            getMessagesRetourControle().add(msg_1);
        }

        // Contrôle de l'absence de caractères interdits
        if (caractereInterdit) {
            setResultatRetourControle(false);
            getMessagesRetourControle().add(msg_2);
        }
    }
}
