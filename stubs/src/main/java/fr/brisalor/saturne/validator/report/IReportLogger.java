/* Stand-in for the engine API (fr.brisalor.saturne), which no registry serves: only the members the project calls. */
package fr.brisalor.saturne.validator.report;

import fr.brisalor.saturne.report.model.Report;
import fr.brisalor.saturne.report.model.ReportContextDescriptor;
import fr.brisalor.saturne.validator.engine.IRuleResult;

/**
 * Collects the failures of a validation pass into a report.
 */
public interface IReportLogger {

    void logResult(IRuleResult result) throws TooManyAnomaliesException;

    Report getReport();

    String getCustomAttributeValue(String key);

    ReportContextDescriptor geReportContextDescriptor();

    int getAnomaliesNumber();
}
