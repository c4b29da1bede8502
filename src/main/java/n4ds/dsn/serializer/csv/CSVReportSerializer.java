/*
 * Writes a validation report as CSV, using semicolons and ISO-8859-1. The rows themselves are
 * built by CSVSerializer, and the report engine gets new DsnReportLogger instances from this
 * class. Each serialize call overwrites the instance fields, so calls running at the same time on
 * one instance would share them. Stream and encoding failures are rethrown as
 * SerializationException, and a null stream raises IllegalArgumentException.
 */
package n4ds.dsn.serializer.csv;

import com.opencsv.CSVWriter;

import fr.brisalor.saturne.ModelAccessor;
import fr.brisalor.saturne.Standard;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.options.OptionMap;
import fr.brisalor.saturne.validator.report.IReportLogger;
import fr.brisalor.saturne.validator.report.IReportSerializer;
import fr.brisalor.saturne.validator.report.SerializationException;
import fr.brisalor.saturne.validator.report.impl.DsnReportLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.stream.XMLStreamException;

public class CSVReportSerializer implements IReportSerializer {
	
	/**
	 * Set from the serialize argument on each call, before the null-stream check.
	 */
	private IReportLogger dsnReportLogger;
	private CSVSerializer csvSerializer;
	private CSVWriter writer;
	private ModelAccessor modelAccessor;

	@Override
	public void serialize(OutputStream outputStream, IReportLogger reportLogger, String namespacePrefix,
			String namespace, StandardAccessor modelAccessor) throws SerializationException {
		
		this.dsnReportLogger = reportLogger;

        if (outputStream != null) {
            
            try {
                // Create a Writer
            	writer = new CSVWriter(new OutputStreamWriter(outputStream,"iso-8859-1"),';');
                
                csvSerializer = new CSVSerializer(writer, dsnReportLogger, modelAccessor);
                
                // CSVSerializer.serialize may throw XMLStreamException, which is wrapped below.
                csvSerializer.serialize();
                
                try {
					writer.close();
				} catch (IOException e) {
					// A failed close is passed to the caller, since the last rows
					// may be lost.
					throw new SerializationException(e);
				}
                
            } catch (XMLStreamException e) {
                throw new SerializationException(e);
            } catch (UnsupportedEncodingException e) {
                throw new SerializationException(e);
            }
        } else {
        	// When this is thrown, nothing has been written, and writer and csvSerializer keep the
        	// values from any earlier call.
        	throw new IllegalArgumentException("Couldn't create stream writer.");
        }
	}

	@Override
	public IReportLogger getReportLogger(Standard theStandard, boolean calculateContextsDuringParsing, OptionMap optionsMap) {
        return new DsnReportLogger(theStandard, calculateContextsDuringParsing, optionsMap);
	}

}
