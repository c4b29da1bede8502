/*
 * Maps declaration type labels to the NormDeclarationType constants, each of which carries a
 * numeric id from 1 to 8. The map is built once in a static block and exposed read-only. Callers
 * look a type up by its exact label and get null for any label not listed.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.validator.engine.IDeclarationType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RuleRegistryHelper {

    public enum NormDeclarationType implements IDeclarationType {
        /**
         * Ids follow declaration order from 1 to 8. Each constant mirrors a map label with
         * underscores for spaces, but DSN_Mensuelle keeps the mixed case of its label.
         */
        DSN_Mensuelle(1), DSN_SIGNAL_REPRISE_TRAVAIL(2), DSN_SIGNAL_ARRET_TRAVAIL(3), DSN_SIGNAL_FIN_CONTRAT_UNIQUE(
                4), DSN_SIGNAL_AMORCAGE(5), DSN_SUBSTITUTION(6), DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(
                        7), DSN_NEANT(8);

        private int id;

        private NormDeclarationType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * Keys are matched exactly by HashMap lookup, case and spaces included, so "DSN MENSUELLE"
     * finds nothing while "DSN Mensuelle" finds DSN_Mensuelle.
     */
    public static final Map<String, NormDeclarationType> DECLARATION_TYPES;
    static {
        Map<String, NormDeclarationType> declarationTypes = new HashMap<>();
        declarationTypes.put("DSN Mensuelle", NormDeclarationType.DSN_Mensuelle);
        declarationTypes.put("DSN SIGNAL REPRISE TRAVAIL", NormDeclarationType.DSN_SIGNAL_REPRISE_TRAVAIL);
        declarationTypes.put("DSN SIGNAL ARRET TRAVAIL", NormDeclarationType.DSN_SIGNAL_ARRET_TRAVAIL);
        declarationTypes.put("DSN SIGNAL FIN CONTRAT UNIQUE", NormDeclarationType.DSN_SIGNAL_FIN_CONTRAT_UNIQUE);
        declarationTypes.put("DSN SIGNAL AMORCAGE", NormDeclarationType.DSN_SIGNAL_AMORCAGE);
        declarationTypes.put("DSN SUBSTITUTION", NormDeclarationType.DSN_SUBSTITUTION);
        declarationTypes.put("DSN SIGNAL DECLARATION PREALABLE EMBAUCHE",
                NormDeclarationType.DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE);
        declarationTypes.put("DSN NEANT", NormDeclarationType.DSN_NEANT);
        // The wrapper makes put or remove on DECLARATION_TYPES throw
        // UnsupportedOperationException. The HashMap behind it is referenced only inside this
        // block.
        DECLARATION_TYPES = Collections.unmodifiableMap(declarationTypes);
    }

}
