/*
 * Loads export input templates and reports any failure as HTMLSerializerException.
 */
package n4ds.dsn.serializer.html.exporter.provider;

import n4ds.dsn.serializer.html.HTMLSerializerException;
import n4ds.dsn.serializer.html.MessagesSerializer;

public interface IExportInputTemplateProvider {

	public static final String START_TEMPLATE_TAG = MessagesSerializer.IExportInputTemplateProvider_0;

	public void importTemplates() throws HTMLSerializerException;
}
