package n4ds.dsn.p03v01.all.rules;

/**
 * Fonctions utilitaires de recherche de chaînes de caractères, utilisées par les contrôleurs
 * d'identité.
 *
 */
public class ChaineUtil {

    /** Code de position : en tête de la chaîne. */
    private static final String POSITION_PREMIERE = "P";

    /**
     * Returns how many times sousChaine occurs in chaine, occurrences not overlapping. An empty
     * sousChaine gives 0.
     */
    public static int nbExemlaireSousChaineDansChaine(String sousChaine, String chaine) {
        if (sousChaine.isEmpty()) {
            return 0;
        }
        int nb = 0;
        int pos = chaine.indexOf(sousChaine);
        while (pos >= 0) {
            nb++;
            pos = chaine.indexOf(sousChaine, pos + sousChaine.length());
        }
        return nb;
    }

    /**
     * Tells whether one of the strings of the array is found at the given position of ligne, case
     * ignored. The only position code is "P": at the start of ligne. Any other code throws
     * IllegalArgumentException.
     */
    public static boolean arrayExistsAtPos(String[] tableau, String ligne, String position) {
        if (!POSITION_PREMIERE.equals(position)) {
            throw new IllegalArgumentException("Position inconnue : " + position);
        }
        for (String chaine : tableau) {
            if (ligne.regionMatches(true, 0, chaine, 0, chaine.length())) {
                return true;
            }
        }
        return false;
    }
}
