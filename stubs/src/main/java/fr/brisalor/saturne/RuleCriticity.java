/* Stand-in for the engine API (fr.brisalor.saturne), which no registry serves: only the members the project calls. */
package fr.brisalor.saturne;

/**
 * How a failed rule weighs on the validity of the declaration. INACTIVE is the literal that
 * switches a rule off in the inhibition properties.
 */
public enum RuleCriticity {
    BLOCKING("blocking"), NOT_BLOCKING("not_blocking"), INACTIVE("inactive");

    private final String literal;

    RuleCriticity(String literal) {
        this.literal = literal;
    }

    public String getLiteral() {
        return literal;
    }
}
