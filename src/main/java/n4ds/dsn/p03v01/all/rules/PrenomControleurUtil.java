package n4ds.dsn.p03v01.all.rules;

/**
 * Classe utilitaire permettant de contrôler la présence de certaines données prohibées dans l'identité du salarié
 *
 */
public class PrenomControleurUtil extends IdentiteControleurUtil {

    private final String msg_1 = "Détection de la mention Sans Nom (sn) dans la rubrique prénom";

    private final String msg_2 = "La chaîne de caractères -- ne doit pas être présente";

    @Override
    public String getMsg_2() {
        return msg_2;
    }
    @Override
    public String getMsg_1() {
        return msg_1;
    }

    /**
     * Every check runs, even after a failure; each failure sets the result to false and appends
     * its own message, so one first name can collect several messages.
     */
    public void controlePrenom(String prenom) {

        // Appel des tests communs à tout type de caractères
        controleIdentite(prenom);

        // Détection de la mention "sn" (Sans Nom) dans prénom
        if (prenom.equalsIgnoreCase(getSansNom()))        {
        setResultatRetourControle(false);
            getMessagesRetourControle().add(msg_1);
        }

        // Contrôle de la présence de la chaine de caractères "--" (doit être absente)
        if (ChaineUtil.nbExemlaireSousChaineDansChaine(getDoubleTraitUnion(), prenom) >= 1)        {
            setResultatRetourControle(false);
            getMessagesRetourControle().add(msg_2);
        }

        controleMrMmme(prenom);

    }

    private void controleMrMmme (String ligne)
    {
        // The message reported comes from getMsg_4 in the parent class, not from the two messages
        // defined here.
        if (ChaineUtil.arrayExistsAtPos(getChaineListeChars_5(), ligne, "P"))
        {
            setResultatRetourControle(false);
            getMessagesRetourControle().add(getMsg_4());
        }
    }
}
