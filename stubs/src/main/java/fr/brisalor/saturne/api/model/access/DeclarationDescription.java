/* Stand-in for the engine API (fr.brisalor.saturne), which no registry serves: only the members the project calls. */
package fr.brisalor.saturne.api.model.access;

/**
 * The kind of a declaration (S20.G00.05), named as the rule registry knows it, e.g. "DSN Mensuelle".
 */
public class DeclarationDescription {

    private final String name;

    public DeclarationDescription(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Names the declaration from its nature (S20.G00.05.001) and type (.002); null for a nature
     * the norm has no rule set for.
     */
    public static DeclarationDescription of(String nature, String type) {
        String name;
        switch (nature == null ? "" : nature) {
            case "01":
                name = "02".equals(type) || "05".equals(type) ? "DSN NEANT" : "DSN Mensuelle";
                break;
            case "04":
                name = "DSN SIGNAL ARRET TRAVAIL";
                break;
            case "05":
                name = "DSN SIGNAL REPRISE TRAVAIL";
                break;
            case "07":
                name = "DSN SIGNAL FIN CONTRAT UNIQUE";
                break;
            case "08":
                name = "DSN SIGNAL AMORCAGE";
                break;
            case "09":
                name = "DSN SUBSTITUTION";
                break;
            case "10":
                name = "DSN SIGNAL DECLARATION PREALABLE EMBAUCHE";
                break;
            default:
                return null;
        }
        return new DeclarationDescription(name);
    }
}
