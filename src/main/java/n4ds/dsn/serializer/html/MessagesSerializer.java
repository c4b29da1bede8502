/*
 * Holds the serializer's localized message texts. When the class loads, NLS.initializeMessages
 * fills each public static String field from the properties bundle entry whose key matches the
 * field name. The class cannot be instantiated; callers read the fields directly, as
 * HTMLSerializer does with ErrorSerialization when it wraps write failures.
 */
package n4ds.dsn.serializer.html;

import org.eclipse.osgi.util.NLS;

/**
 * Les messages pour l'internalisation.
 *
 */
public final class MessagesSerializer extends NLS
{

	/**
	 * Base name of the bundle. It is resolved under the validator report package rather than this
	 * one.
	 */
	private static final String BUNDLE_NAME = "fr.brisalor.saturne.validator.report.impl.messages"; //$NON-NLS-1$

	/**
	 * Runs once, when the class is first used, so every field is filled before any read.
	 */
	static
	{
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, MessagesSerializer.class);
	}

	/**
	 * Private so the class serves only as a holder of static fields.
	 */
	private MessagesSerializer()
	{
	}

	/**
	 * Message used by HTMLSerializer for every SerializationException it throws.
	 */
	public static String ErrorSerialization;
	
	/* DSNExportProvider */
	public static String DSNExportProvider_0;
	public static String DSNExportProvider_1;
	public static String DSNExportProvider_2;
	public static String DSNExportProvider_3;
	public static String DSNExportProvider_4;
	

	/* ExportUtil */
	public static String ExportUtil_0;
	
	/* HTMLExport */
	public static String HTMLExport_0;
	public static String HTMLExport_1;
	public static String HTMLExport_2;
	
	/* HTMLExportInputTemplateProvider */
	public static String HTMLExportInputTemplateProvider_1;
	public static String HTMLExportInputTemplateProvider_2;
	public static String HTMLExportInputTemplateProvider_3;
	public static String HTMLExportInputTemplateProvider_4;
	public static String HTMLExportInputTemplateProvider_5;
	public static String HTMLExportInputTemplateProvider_6;
	public static String HTMLExportInputTemplateProvider_11;
	public static String HTMLExportInputTemplateProvider_12;
	public static String HTMLExportInputTemplateProvider_13;
	public static String HTMLExportInputTemplateProvider_14;
	public static String HTMLExportInputTemplateProvider_15;
	public static String HTMLExportInputTemplateProvider_16;
	public static String HTMLExportInputTemplateProvider_17;
	
	/* IExportInputTemplateProvider */
	public static String IExportInputTemplateProvider_0;
}
