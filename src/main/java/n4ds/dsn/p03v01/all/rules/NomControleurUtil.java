package n4ds.dsn.p03v01.all.rules;

/**
 * Classe utilitaire permettant de contrôler la présence de certaines données prohibées dans le nom
 * de famille ou le nom d'usage
 *
 */
public class NomControleurUtil extends IdentiteControleurUtil {

    /**
     * Every check runs, even after a failure; each failure sets the result to false and appends
     * its own message.
     */
    public void controleNom(String nom) {

        // Appel des tests communs à tout type de caractères
        controleIdentite(nom);

        // Contrôle de la présence de la chaine de caractères "--" (doit être absente)
        if (ChaineUtil.nbExemlaireSousChaineDansChaine(getDoubleTraitUnion(), nom) >= 1) {
            setResultatRetourControle(false);
            getMessagesRetourControle().add(getMsg_3());
        }
    }
}
