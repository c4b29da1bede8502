/*
 * Writes a validation report as UTF-8 HTML. It fills template lists from the input template
 * provider with value maps from the export provider through HTMLParser, and appends each printed
 * fragment to one writer. serialize sets the report logger, runs init, then writes the page
 * header, the root context's anomalies, one block per declaration with a sub-block for each child
 * context, and finally the page footer. The template provider is shared state: init stores it in
 * the parent and then caches it here under its HTML type.
 */
package n4ds.dsn.serializer.html;

import fr.brisalor.saturne.Standard;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.options.OptionMap;
import fr.brisalor.saturne.report.model.Anomaly;
import fr.brisalor.saturne.report.model.Context;
import fr.brisalor.saturne.validator.report.IReportLogger;
import fr.brisalor.saturne.validator.report.SerializationException;
import fr.brisalor.saturne.validator.report.impl.DsnReportLogger;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.TreeMap;

import n4ds.dsn.serializer.html.exporter.HTMLParser;
import n4ds.dsn.serializer.html.exporter.parser.AbstractDSNExport;
import n4ds.dsn.serializer.html.exporter.provider.IExportInputTemplateProvider;
import n4ds.dsn.serializer.html.exporter.provider.html.DSNExportProvider;
import n4ds.dsn.serializer.html.exporter.provider.html.HTMLExportInputTemplateProvider;

/**
 * Génération du rapport html.
 *
 */
public class HTMLSerializer extends AbstractDSNExport
{
	/**
	 * Narrowed view of the parent's template provider. It stays null until
	 * setInputTemplateProvider() runs, so every export method relies on init having run first.
	 */
	private HTMLExportInputTemplateProvider specificInputTemplateProvider;

	protected void exportDeclarationAnomalieWithSalarie(BufferedWriter exportResult, Context declaration) throws IOException
	{
		// Each child of a declaration gets its own header and footer even when it carries no
		// anomalies. Only anomalies of the child and of its direct children are written; deeper
		// contexts are not visited.
		List<Context> thirdLevelContexts = declaration.getContextChildren();
		for(Context thirdLevelContext : thirdLevelContexts)
		{
			TreeMap<Integer, Object> intToValueHeader = getExportProvider().getHeaderExportDataFromSalarieContext(thirdLevelContext);
			exportResult.append(new HTMLParser(getInputTemplateProvider().getTemplatesDeclarationAnomalieSalarieHeader(), intToValueHeader, null, null).print());

			for(Anomaly declAnomalie : thirdLevelContext.getAnomalies())
			{
				exportAnomalie(declAnomalie, getInputTemplateProvider().getTemplatesDeclarationAnomalieSalarie(), exportResult, true);
			}
			List<Context> contractContexts = thirdLevelContext.getContextChildren();
			for(Context context: contractContexts)
			{
				List<Anomaly> contractAnomalies = context.getAnomalies();
				for(Anomaly anomaly : contractAnomalies)
				{
					exportAnomalie(anomaly, getInputTemplateProvider().getTemplatesDeclarationAnomalieSalarie(), exportResult, true);
				}
			}
			exportResult.append(new HTMLParser(getInputTemplateProvider().getTemplatesDeclarationAnomalieSalarieFooter()).print());
		}
	}


	protected void exportDeclarationAnomalie(BufferedWriter exportResult, List<Anomaly> anomalies, Context declaration) throws IOException
	{
		// The declaration header and footer are written only when the declaration itself has
		// anomalies, but the per-child blocks that follow are written in every case.
		if (!anomalies.isEmpty()){
			TreeMap<Integer, Object> intToValueHeader = getExportProvider().getHeaderExportData(declaration);
			// Key 5 receives the recursive anomaly total, replacing any value the export provider
			// put there.
			intToValueHeader.put(5, getDeclarationAnomaliesNumber(declaration)); // ajout du nombre d'anomalies pour la déclaration.
			exportResult.append(new HTMLParser(getInputTemplateProvider().getTemplatesDeclarationAnomalieHeader(), intToValueHeader, null, null).print());
		}

		for(Anomaly declAnomalie : anomalies){
			exportAnomalie(declAnomalie, getInputTemplateProvider().getTemplatesDeclarationAnomalie(), exportResult, true);
		}
		if (!anomalies.isEmpty()){
			exportResult.append(new HTMLParser(getInputTemplateProvider().getTemplatesDeclarationAnomalieFooter()).print());
		}
		exportDeclarationAnomalieWithSalarie(exportResult, declaration);
	}

	/**
	 * Méthode utilitaire permettant de récupérer le nombre d'anomalies d'une déclaration.
	 *
	 * @param context Déclaration
	 * @return Nombre total d'anomalies de la déclaration
	 */
	private int getDeclarationAnomaliesNumber(Context context)
	{
		// Sums getNumber() of every anomaly in the context and, recursively, in all its
		// descendants. For example, two anomalies numbered 1 and 3 plus a child holding one
		// numbered 2 give 6.
		int anomaliesNumber = 0;
		List<Anomaly> anomalies = context.getAnomalies();
		for(Anomaly anomaly: anomalies)
		{
			anomaliesNumber += anomaly.getNumber();
		}
		List<Context> subContexts = context.getContextChildren();
		for(Context subContext: subContexts)
		{
			anomaliesNumber += getDeclarationAnomaliesNumber(subContext);
		}
		return anomaliesNumber;
	}

	protected void exportEnvoiAnomalies(BufferedWriter exportResult) throws IOException
	{
		// serialize repeats this null check before it walks the declarations.
		if (getRapport().getReport().getRootContext() == null)
			return;
		List<Anomaly> envoiAnomalies = getRapport().getReport().getRootContext().getAnomalies();
		// The envoi header and footer are written only around a non-empty list, so an empty list
		// leaves nothing in the page.
		if (!envoiAnomalies.isEmpty()){
			exportResult.append(new HTMLParser(getInputTemplateProvider().getTemplatesEnvoiAnomalieHeader()).print());
		}
		for (Anomaly envoiAnomalie : envoiAnomalies){
			exportAnomalie(envoiAnomalie, getInputTemplateProvider().getTemplatesEnvoiAnomalie(), exportResult, false);
		}
		if (!envoiAnomalies.isEmpty()){
			exportResult.append(new HTMLParser(getInputTemplateProvider().getTemplatesEnvoiAnomalieFooter()).print());
		}
	}

	/**
	 * Exporte une anomalie à l'aide des templates donnés.
	 *
	 * @param anomalie Anomalie à exporter
	 * @param templates Templates utilisés pour l'export
	 * @param exportResult Writer sur lequel on écrit le rapport
	 * @param isDeclarationAnomaly true pour une anomalie de déclaration, false pour une anomalie d'envoi
	 * @throws IOException
	 */
	public void exportAnomalie(final Object anomalie, final List<String> templates, BufferedWriter exportResult, boolean isDeclarationAnomaly) throws IOException
	{
		// The export provider turns the anomaly into the value map that fills the templates; the
		// flag tells it whether this is a declaration or an envoi anomaly.
		exportResult.append(new HTMLParser(templates, getExportProvider().getExportData(anomalie, isDeclarationAnomaly), null, null).print());
	}

	public void setInputTemplateProvider()
	{
		// Reads the provider stored by the parent. If it is not the HTML type, a new
		// HTMLExportInputTemplateProvider is created without importTemplates being called on it.
		IExportInputTemplateProvider inputTemplateProvider = super.getInputTemplateProvider();
		if(inputTemplateProvider instanceof HTMLExportInputTemplateProvider)
		{
			this.specificInputTemplateProvider = (HTMLExportInputTemplateProvider) inputTemplateProvider;
		}
		else
		{
			this.specificInputTemplateProvider = new HTMLExportInputTemplateProvider();
		}
	}

	@Override
	public HTMLExportInputTemplateProvider getInputTemplateProvider()
	{
		return specificInputTemplateProvider;
	}

	@Override
	protected void init() throws HTMLSerializerException {
		// The provider must be stored and its templates imported before the no-arg
		// setInputTemplateProvider caches it. The export provider is built from reportLogger,
		// which serialize sets just before calling init.
		setInputTemplateProvider(new HTMLExportInputTemplateProvider());
		inputTemplateProvider.importTemplates();
		setExportProvider(new DSNExportProvider(reportLogger));

		setInputTemplateProvider();
	}


	public void serialize(OutputStream outputStream, IReportLogger reportLogger, String namespacePrefix, String namespace, StandardAccessor modelAccessor) throws SerializationException {


		this.reportLogger = reportLogger;
		init();

		try {
			// The writer is flushed but not closed, so the caller keeps ownership of the output
			// stream.
			BufferedWriter exportResult = new BufferedWriter(new OutputStreamWriter(outputStream,"UTF-8"));

			// The header values come from the export provider called with a null salarie context
			// and are passed as the parser's third argument.
			HTMLParser parser = new HTMLParser(getInputTemplateProvider().getTemplatesHeader(), null, getExportProvider().getHeaderExportDataFromSalarieContext(null), null);
			exportResult.append(parser.print());

			exportEnvoiAnomalies(exportResult);

			// sans contexte racine, le rapport ne contient que l'en-tête et le pied de page
			if (getRapport().getReport().getRootContext() != null) {
				for (Context declaration : getRapport().getReport().getRootContext().getContextChildren()){
					exportDeclarationAnomalie(exportResult, declaration.getAnomalies(), declaration);
				}
			}

			parser = new HTMLParser(getInputTemplateProvider().getTemplatesFooter());
			exportResult.append(parser.print());
			exportResult.flush();
		} catch (UnsupportedEncodingException e) {
			// Both failures are wrapped with the same ErrorSerialization message.
			// UnsupportedEncodingException must be caught first because it is a subclass of
			// IOException.
			throw new SerializationException(MessagesSerializer.ErrorSerialization, e);
		} catch (IOException e) {
			throw new SerializationException(MessagesSerializer.ErrorSerialization, e);
		}
	}


	/**
	 * Builds a new DsnReportLogger on every call from the given standard, parsing flag and
	 * options.
	 */
	public IReportLogger getReportLogger(Standard theStandard, boolean calculateContextsDuringParsing, OptionMap optionsMap) {
		return new DsnReportLogger(theStandard,calculateContextsDuringParsing, optionsMap);
	}




}
