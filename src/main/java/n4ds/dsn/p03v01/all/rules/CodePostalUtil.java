package n4ds.dsn.p03v01.all.rules;

/**
 * Classe utilitaire permettant de contrôler la structure d'un code postal. Son existence dans la
 * table des codes postaux est contrôlée par d'autres règles.
 *
 */
public class CodePostalUtil extends IdentiteControleurUtil {

    private final String msg_1 = "Le code postal doit être composé de 5 chiffres";

    /**
     * Fails unless the code is exactly five digits 0-9.
     */
    public void controleCodePostal(String codePostal) {

        // Contrôle de la structure : 5 chiffres
        if (!codePostal.matches("[0-9]{5}")) {
            setResultatRetourControle(false);
            getMessagesRetourControle().add(msg_1);
        }
    }
}
