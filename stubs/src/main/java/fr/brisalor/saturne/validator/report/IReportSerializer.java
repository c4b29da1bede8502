/* Stand-in for the engine API (fr.brisalor.saturne), which no registry serves: only the members the project calls. */
package fr.brisalor.saturne.validator.report;

import fr.brisalor.saturne.Standard;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.options.OptionMap;

import java.io.OutputStream;

/**
 * Writes a report in one format, and gives the logger that collects it.
 */
public interface IReportSerializer {

    void serialize(OutputStream outputStream, IReportLogger reportLogger, String namespacePrefix, String namespace,
            StandardAccessor modelAccessor) throws SerializationException;

    IReportLogger getReportLogger(Standard theStandard, boolean calculateContextsDuringParsing, OptionMap optionsMap);
}
