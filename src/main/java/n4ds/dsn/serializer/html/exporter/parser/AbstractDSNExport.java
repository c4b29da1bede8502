/*
 * Base class for report serializers that export through templates. It holds three collaborators: a
 * report logger, a provider of export data and a provider of input templates. The export provider
 * is kept private and read only through its getter. Both providers can be replaced through
 * setters, while the logger has no setter. Subclasses implement init, which may fail with
 * HTMLSerializerException.
 */
package n4ds.dsn.serializer.html.exporter.parser;

import fr.brisalor.saturne.validator.report.IReportLogger;
import fr.brisalor.saturne.validator.report.IReportSerializer;

import n4ds.dsn.serializer.html.HTMLSerializerException;
import n4ds.dsn.serializer.html.exporter.provider.IDSNExportProvider;
import n4ds.dsn.serializer.html.exporter.provider.IExportInputTemplateProvider;

public abstract class AbstractDSNExport implements IReportSerializer{

	/**
	 * Subclasses must assign this field themselves, because no setter exists; getRapport returns
	 * it as it stands, null included.
	 */
	protected IReportLogger reportLogger ;
	
	private IDSNExportProvider exportProvider;
	
	protected IExportInputTemplateProvider inputTemplateProvider;
	
	public IDSNExportProvider getExportProvider() {
		return exportProvider;
	}
	
	public IExportInputTemplateProvider getInputTemplateProvider() {
		return inputTemplateProvider;
	}
	
	public IReportLogger getRapport() {
		return reportLogger;
	}

	public void setExportProvider(IDSNExportProvider exportProvider) {
		this.exportProvider = exportProvider;
	}

	public void setInputTemplateProvider(IExportInputTemplateProvider inputTemplate) {
		this.inputTemplateProvider = inputTemplate;
	}
	
	/**
	 * Preparation step left to each subclass; a failure is reported as HTMLSerializerException.
	 */
	protected abstract void init() throws HTMLSerializerException;
}
