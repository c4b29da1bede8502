/*
 * Supplies the values that fill the header, body and footer templates, each as a TreeMap from
 * placeholder index to value.
 */
package n4ds.dsn.serializer.html.exporter.provider;

import fr.brisalor.saturne.report.model.Context;

import java.util.TreeMap;

public interface IDSNExportProvider{
	/**
	 * @param isDeclarationAnomaly determines the type of data to be exported
	 */
	TreeMap<Integer,Object> getExportData(Object anomalie, boolean isDeclarationAnomaly);
	
	TreeMap<Integer,Object> getHeaderExportDataFromSalarieContext(Context employeeContext);
	
	TreeMap<Integer,Object> getHeaderExportData(Context declaration);

	TreeMap<Integer,Object> getFooterExportData(Object objet);
}
