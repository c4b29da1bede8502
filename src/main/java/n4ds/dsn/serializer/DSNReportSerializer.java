package n4ds.dsn.serializer;

import fr.brisalor.saturne.Standard;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.options.OptionMap;
import fr.brisalor.saturne.validator.report.IReportLogger;
import fr.brisalor.saturne.validator.report.IReportSerializer;
import fr.brisalor.saturne.validator.report.SerializationException;
import fr.brisalor.saturne.validator.report.impl.DsnReportLogger;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the validation report as XML through StAX. The content itself is produced by
 * DsnXmlSerializer.
 */
public class DSNReportSerializer implements IReportSerializer {

    /**
     * Method serializing the report.
     * @param outputStream     The output stream where the XML content of the report must be printed.
     * @param reportLogger     The {@link IReportLogger} instance containing the information to be reported.
     * @param namespacePrefix  The namespace prefix.
     * @param namespace        The namespace.
     * @param modelAccessor    The accessor to the standard model.
     * @throws SerializationException if the XML report cannot be written.
     */
    @Override
    public void serialize(final OutputStream outputStream, final IReportLogger reportLogger,
            final String namespacePrefix, final String namespace, final StandardAccessor modelAccessor)
            throws SerializationException {
        // Get the XML Output Factory
        XMLOutputFactory factory = XMLOutputFactory.newInstance();

        // A null stream is rejected before any writing starts. The checks below run in order, so a
        // null stream is reported ahead of a missing factory.
        if (outputStream != null && factory != null) {

            try {
                // Create a Writer
                Writer bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                // Bytes are encoded as UTF-8 and buffered, so nothing reaches outputStream until
                // the stream writer flushes or closes.
                XMLStreamWriter writer = factory.createXMLStreamWriter(bufferedWriter);

                final DsnXmlSerializer serializer = new DsnXmlSerializer(writer, reportLogger, modelAccessor);

                // The stream writer is closed only when serialization succeeds. Under StAX,
                // closing it leaves outputStream open, so the caller still owns and closes it.
                serializer.serialize();
                // Closing the writer
                writer.close();
            } catch (XMLStreamException e) {
                // Both checked failures reach the report engine as SerializationException.
                throw new SerializationException(e);
            } catch (UnsupportedEncodingException e) {
                throw new SerializationException(e);
            }
        } else if (outputStream == null) {
            throw new IllegalArgumentException("Couldn't create stream writer.");
        } else if (factory == null) {
            throw new IllegalStateException("Couldn't get XML factory.");
        }

    }

    /**
     * Method providing an {@link IReportLogger} instance to the Report Engine.
     * @param theStandard                     The standard concerned.
     * @param calculateContextsDuringParsing  Whether contexts are calculated during parsing.
     * @param optionsMap                      The options.
     * @return a new {@link DsnReportLogger}.
     */
    @Override
    public IReportLogger getReportLogger(final Standard theStandard,
            final boolean calculateContextsDuringParsing, final OptionMap optionsMap) {
        // Return an instance of the DsnReportLogger type
        return new DsnReportLogger(theStandard, calculateContextsDuringParsing, optionsMap);
    }

}
