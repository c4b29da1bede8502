package n4ds.dsn.p03v01.all.rules;

/**
 * Classe utilitaire permettant de contrôler la forme de l'adresse de courrier électronique d'un
 * individu. La forme attendue est celle de {@link MailControleurUtil}.
 *
 */
public class MailControleurUtil2 extends IdentiteControleurUtil {

    private final String msg_1 = "Mel incorrect.";

    public void controleMail(String mail) {

        // Contrôle de la forme nom@domaine.ext
        if (!MailControleurUtil.FORME_MAIL.matcher(mail).matches()) {
            setResultatRetourControle(false);
            getMessagesRetourControle().add(msg_1);
        }
    }
}
