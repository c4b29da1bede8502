package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.validator.message.api.IMessageField;

/**
 * Fonction utilitaire permettant de définir le numéro de ligne du champ ayant provoqué la violation de 
 * la règle d'incohérence remontée par le valideur
 *
 */
public class NumeroLigneChampEnErreurUtil {

    /**
     * Returns the line number held by the field's localizer. A null context throws
     * NullPointerException.
     */
    public static int getSubjectInErrorBestLineNumber(IMessageField context) {
        return context.getFieldLocalizer().getLineNumber();
    }
}
