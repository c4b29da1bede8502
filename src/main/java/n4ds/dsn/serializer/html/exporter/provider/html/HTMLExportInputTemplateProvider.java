/*
 * Loads an HTML template resource from the classpath and splits it into named sections, each
 * introduced by a marker line containing START_TEMPLATE_TAG. importFileTemplate reads the resource
 * line by line, gathers each section's body, and hands the marker line and body to
 * addToTemplatesList. That method picks one of the eleven lists by matching section names as
 * substrings of the marker. Callers run importTemplates first and then read the sections through
 * the getters.
 */
package n4ds.dsn.serializer.html.exporter.provider.html;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import n4ds.dsn.serializer.html.ExceptionKind;
import n4ds.dsn.serializer.html.HTMLSerializerException;
import n4ds.dsn.serializer.html.MessagesSerializer;
import n4ds.dsn.serializer.html.exporter.provider.IExportInputTemplateProvider;

public class HTMLExportInputTemplateProvider implements IExportInputTemplateProvider {

	/**
	 * Resolved through the class loader, so the path is relative to the classpath root rather than
	 * the working directory.
	 */
	public static final String HTML_TEMPLATE_PATH = "templates/html/HTMLTemplate.html"; //$NON-NLS-1$
	/**
	 * These section names are matched as substrings of marker lines; their text comes from the
	 * message bundle.
	 */
	public static final String DECLARATION_ANOMALIE = MessagesSerializer.HTMLExportInputTemplateProvider_1;
	public static final String DECLARATION_ANOMALIE_SALARIE = MessagesSerializer.HTMLExportInputTemplateProvider_2;
	public static final String ENVOI_ANOMALIE = MessagesSerializer.HTMLExportInputTemplateProvider_3;
	public static final String FOOTER = MessagesSerializer.HTMLExportInputTemplateProvider_4;
	public static final String HEADER = MessagesSerializer.HTMLExportInputTemplateProvider_5;

	/**
	 * Each list collects section bodies in file order, one entry per marker line routed to it.
	 */
	private List<String> templatesHeader;
	private List<String> templatesEnvoiAnomalie;
	private List<String> templatesEnvoiAnomalieHeader;
	private List<String> templatesEnvoiAnomalieFooter;
	private List<String> templatesDeclarationAnomalie;
	private List<String> templatesDeclarationAnomalieHeader;
	private List<String> templatesDeclarationAnomalieFooter;
	private List<String> templatesDeclarationAnomalieSalarie;
	private List<String> templatesDeclarationAnomalieSalarieHeader;
	private List<String> templatesDeclarationAnomalieSalarieFooter;
	private List<String> templatesFooter;

	/**
	 * All lists start empty so addToTemplatesList can append without null checks.
	 */
	public HTMLExportInputTemplateProvider() {
		this.templatesDeclarationAnomalie = new ArrayList<String>();
		this.templatesDeclarationAnomalieHeader = new ArrayList<String>();
		this.templatesDeclarationAnomalieSalarie = new ArrayList<String>();
		this.templatesDeclarationAnomalieSalarieHeader = new ArrayList<String>();
		this.templatesDeclarationAnomalieFooter = new ArrayList<String>();
		this.templatesEnvoiAnomalie = new ArrayList<String>();
		this.templatesEnvoiAnomalieFooter = new ArrayList<String>();
		this.templatesEnvoiAnomalieHeader = new ArrayList<String>();
		this.templatesDeclarationAnomalieSalarieFooter = new ArrayList<String>();
		this.templatesHeader = new ArrayList<String>();
		this.templatesFooter = new ArrayList<String>();
	}

	/**
	 * The lists are never cleared, so calling this twice appends every section a second time.
	 */
	@Override
	public void importTemplates() throws HTMLSerializerException {
		importFileTemplate();
	}

	/**
	 * Import html template into the template lists.
	 * 
	 * @return an empty list, the parts are stored in the template lists.
	 * @throws HTMLSerializerException
	 */
	protected List<String> importFileTemplate() throws HTMLSerializerException {

		InputStream fileInputStream = null;
		List<String> templates = new ArrayList<String>();
		try {
			// getResourceAsStream returns null for a missing resource instead of throwing, hence
			// the explicit check below.
			fileInputStream = HTMLExportInputTemplateProvider.class.getClassLoader().getResourceAsStream(HTML_TEMPLATE_PATH);
			if (fileInputStream == null) {
				throw new HTMLSerializerException(ExceptionKind.ERROR_EXPORT_IMPORT_TEMPLATE);
			}
			// The charset name is read from a message key rather than fixed here.
			BufferedReader br = new BufferedReader(new InputStreamReader(fileInputStream, MessagesSerializer.ExportUtil_0)); //$NON-NLS-1$
			String line;
			String result = ""; //$NON-NLS-1$
			// The first line must be a marker, since body lines need a header to be filed under;
			// anything else is rejected as a bad template.
			String header = br.readLine();
			if (!header.contains(START_TEMPLATE_TAG)) {
				throw new HTMLSerializerException(ExceptionKind.ERROR_EXPORT_IMPORT_BAD_TEMPLATE);
			}
			// Marker lines A, "x", "y", marker B, "z" give A the body "x"+sep+"y"+sep and B the
			// body "z"+sep. Each new marker flushes the previous section.
			while ((line = br.readLine()) != null) {
				if (line.contains(START_TEMPLATE_TAG)) {
					addToTemplatesList(header, result);
					header = line;
					result = ""; //$NON-NLS-1$
				} else {
					// The separator comes from the system property named by the message key and is
					// appended after every body line, including the last.
					result += line + System.getProperty(MessagesSerializer.HTMLExportInputTemplateProvider_11);
				}
			}
			// The loop only flushes on the next marker, so the final section must be stored here.
			addToTemplatesList(header, result);
			br.close();
		} catch (FileNotFoundException exception) {
			throw new HTMLSerializerException(ExceptionKind.ERROR_TECHNIC_EXPORT, exception);
		} catch (IOException exception) {
			throw new HTMLSerializerException(ExceptionKind.ERROR_TECHNIC_EXPORT, exception);
		} finally {
			// Closing the raw stream here also covers the paths where reading threw partway
			// through.
			try {
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (IOException exception) {
				throw new HTMLSerializerException(ExceptionKind.ERROR_TECHNIC_EXPORT, exception);
			}
		}

		// Always empty; the parsed sections are only reachable through the getters.
		return templates;
	}

	/**
	 * Add the given element to the correct list depends of the header value.
	 * 
	 * @param header header of the element.
	 * @param result result of the file.
	 */
	private void addToTemplatesList(String header, String result) {
		// Tests run in order and the first match wins, so each body lands in exactly one list. A
		// marker matching none of the names is silently dropped. Each suffixed check comes before
		// its plain name, because a marker containing ENVOI_ANOMALIE plus a suffix also contains
		// ENVOI_ANOMALIE. The same ordering applies to the salarie and plain declaration names.
		if (header.contains(HEADER)) {
			this.templatesHeader.add(result);
		} else if (header.contains(FOOTER)) {
			this.templatesFooter.add(result);
		} else if (header.contains(ENVOI_ANOMALIE + MessagesSerializer.HTMLExportInputTemplateProvider_12)) {
			this.templatesEnvoiAnomalieHeader.add(result);
		} else if (header.contains(ENVOI_ANOMALIE + MessagesSerializer.HTMLExportInputTemplateProvider_13)) {
			this.templatesEnvoiAnomalieFooter.add(result);
		} else if (header.contains(ENVOI_ANOMALIE)) {
			this.templatesEnvoiAnomalie.add(result);
		} else if (header.contains(DECLARATION_ANOMALIE_SALARIE + MessagesSerializer.HTMLExportInputTemplateProvider_14)) {
			this.templatesDeclarationAnomalieSalarieHeader.add(result);
		} else if (header.contains(DECLARATION_ANOMALIE_SALARIE + MessagesSerializer.HTMLExportInputTemplateProvider_15)) {
			this.templatesDeclarationAnomalieSalarieFooter.add(result);
		} else if (header.contains(DECLARATION_ANOMALIE_SALARIE)) {
			this.templatesDeclarationAnomalieSalarie.add(result);
		} else if (header.contains(DECLARATION_ANOMALIE + MessagesSerializer.HTMLExportInputTemplateProvider_16)) {
			this.templatesDeclarationAnomalieHeader.add(result);
		} else if (header.contains(DECLARATION_ANOMALIE + MessagesSerializer.HTMLExportInputTemplateProvider_17)) {
			this.templatesDeclarationAnomalieFooter.add(result);
		} else if (header.contains(DECLARATION_ANOMALIE)) {
			this.templatesDeclarationAnomalie.add(result);
		}
	}

	/**
	 * Returns the live list, so changes made by callers are seen by every later caller.
	 */
	public List<String> getTemplatesHeader() {
		return templatesHeader;
	}

	public List<String> getTemplatesEnvoiAnomalie() {
		return templatesEnvoiAnomalie;
	}

	public List<String> getTemplatesEnvoiAnomalieHeader() {
		return templatesEnvoiAnomalieHeader;
	}

	public List<String> getTemplatesEnvoiAnomalieFooter() {
		return templatesEnvoiAnomalieFooter;
	}

	public List<String> getTemplatesDeclarationAnomalie() {
		return templatesDeclarationAnomalie;
	}

	public List<String> getTemplatesDeclarationAnomalieHeader() {
		return templatesDeclarationAnomalieHeader;
	}

	public List<String> getTemplatesDeclarationAnomalieFooter() {
		return templatesDeclarationAnomalieFooter;
	}

	public List<String> getTemplatesDeclarationAnomalieSalarie() {
		return templatesDeclarationAnomalieSalarie;
	}

	public List<String> getTemplatesDeclarationAnomalieSalarieHeader() {
		return templatesDeclarationAnomalieSalarieHeader;
	}

	public List<String> getTemplatesDeclarationAnomalieSalarieFooter() {
		return templatesDeclarationAnomalieSalarieFooter;
	}

	public List<String> getTemplatesFooter() {
		return templatesFooter;
	}

}
