/* Stand-in for the engine API (fr.brisalor.saturne), which no registry serves: only the members the project calls. */
package fr.brisalor.saturne.validator.report.impl;

import fr.brisalor.saturne.report.model.Anomaly;

import java.util.Comparator;

/**
 * Orders anomalies by line, then by code.
 */
public class DsnAnomalyComparator implements Comparator<Anomaly> {

    @Override
    public int compare(Anomaly a, Anomaly b) {
        int byLine = Integer.compare(a.getFieldLocalizer().getLineNumber(), b.getFieldLocalizer().getLineNumber());
        return byLine != 0 ? byLine : String.valueOf(a.getCode()).compareTo(String.valueOf(b.getCode()));
    }
}
