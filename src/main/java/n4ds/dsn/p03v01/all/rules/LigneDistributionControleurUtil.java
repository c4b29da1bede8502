package n4ds.dsn.p03v01.all.rules;

/**
 * Classe utilitaire permettant de contrôler les caractères d'une ligne d'adresse (ligne de
 * distribution, localité, complément, libellé de pays)
 *
 */
public class LigneDistributionControleurUtil extends IdentiteControleurUtil {

    /** Signes de ponctuation autorisés en plus des lettres, des chiffres et de l'espace. */
    private static final String PONCTUATION_AUTORISEE = "'-,./";

    private final String msg_1 = "Seuls les lettres, les chiffres, l'espace et les caractères ' - , . / sont autorisés dans une ligne d'adresse";

    /**
     * Fails when the line holds a character other than a letter (accented letters included), a
     * digit, a space or one of ' - , . /. An empty line passes.
     */
    public void controleLigneDistribution(String ligne) {

        // Contrôle de l'absence de caractères interdits
        for (char c : ligne.toCharArray()) {
            if (!Character.isLetterOrDigit(c) && c != ' ' && PONCTUATION_AUTORISEE.indexOf(c) < 0) {
                setResultatRetourControle(false);
                getMessagesRetourControle().add(msg_1);
                return;
            }
        }
    }
}
