package n4ds.dsn.p03v01.all.rules;

/**
 * Classe utilitaire permettant de contrôler le prénom au regard du nom de famille
 *
 */
public class CoupleNomPrenomControleurUtil extends IdentiteControleurUtil {

    private final String msg_1 = "Le prénom ne doit pas être identique au nom de famille";

    /**
     * Fails when the first name repeats the family name, case ignored.
     */
    public void controleCoupleNomPrenom(String nom, String prenom) {

        // Contrôle que le prénom ne reprend pas le nom de famille
        if (prenom.equalsIgnoreCase(nom)) {
            setResultatRetourControle(false);
            getMessagesRetourControle().add(msg_1);
        }
    }
}
