package n4ds.dsn.p03v01.all.rules;

import java.util.regex.Pattern;

/**
 * Classe utilitaire permettant de contrôler la forme de l'adresse de courrier électronique d'un
 * contact
 *
 */
public class MailControleurUtil extends IdentiteControleurUtil {

    /**
     * local@domaine.ext: one '@', no space, a non-empty local part, and a domain of at least two
     * non-empty parts separated by dots. MailControleurUtil2 uses the same form.
     */
    static final Pattern FORME_MAIL = Pattern.compile("[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+");

    private final String msg_1 = "L'adresse de courrier électronique doit être de la forme nom@domaine.ext";

    public void controleMail(String mail) {

        // Contrôle de la forme nom@domaine.ext
        if (!FORME_MAIL.matcher(mail).matches()) {
            setResultatRetourControle(false);
            getMessagesRetourControle().add(msg_1);
        }
    }
}
