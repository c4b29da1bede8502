/*
 * Builds the value maps for an HTML export of a validation report: one map per anomaly, header
 * maps for the whole report, for a declaration or for an employee context, and an always-empty
 * footer map. Report-wide values come from the report logger given at construction. Declaration
 * and employee values come from context fields, matched by their serialization name. The SIRET is
 * computed once and cached on the instance. Two helpers look up field values by qualified id in a
 * tree of message blocks.
 */
package n4ds.dsn.serializer.html.exporter.provider.html;

import fr.brisalor.saturne.report.model.Anomaly;
import fr.brisalor.saturne.report.model.Context;
import fr.brisalor.saturne.report.model.ContextField;
import fr.brisalor.saturne.validator.message.MessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.report.IReportLogger;

import java.util.List;
import java.util.TreeMap;

import n4ds.dsn.serializer.html.exporter.provider.IDSNExportProvider;

public class DSNExportProvider implements IDSNExportProvider{
	
	/**
	 * The four labels fill keys 1 to 4 of the employee header, in the order family name, first
	 * names, usage name, NIR/matricule.
	 */
	private static final String EMPLOYEE_LABEL_1 = "Nom" ;
	private static final String EMPLOYEE_FIELD_QUALIFIED_ID_1 = "S21.G00.30.002" ;
	private static final String EMPLOYEE_LABEL_2 = "Prénom" ;
	private static final String EMPLOYEE_FIELD_QUALIFIED_ID_2 = "S21.G00.30.004" ;
	private static final String EMPLOYEE_LABEL_3 = "Nom d'usage" ;
	private static final String EMPLOYEE_FIELD_QUALIFIED_ID_3 = "S21.G00.30.003" ;
	private static final String EMPLOYEE_LABEL_4 = "NIR / Mat" ;
	private static final String EMPLOYEE_FIELD_QUALIFIED_ID_4 = "S21.G00.30.001" ;
	private static final String EMPLOYEE_FIELD_QUALIFIED_ID_4_2 = "S21.G00.80.003" ;
	private static final String EMPLOYEE_SUBGROUP_LABEL = "Salariés";
	private static final String SEPARATOR = "/";
	
	/**
	 * Stays null until getSiret first runs. After that it is reused on every call without reading
	 * the root context again.
	 */
	private String siret;
	
 	/**
 	 * Source of the report, its root context and the anomaly count. getHeaderExportValues and
 	 * getState dereference it directly.
 	 */
 	private final IReportLogger reportLogger;
 	
 	public DSNExportProvider(IReportLogger reportLogger){
 		this.reportLogger = reportLogger;
 	}

	/**
	 * Any input that is not an Anomaly, null included, gives an empty map, which the formatting
	 * parser prints as the raw template. Both Anomaly branches end in getExportValues, so the flag
	 * only matters when a subclass overrides one of the two hooks.
	 */
	@Override
	public TreeMap<Integer,Object> getExportData(Object globalAnomalie,boolean isDeclarationAnomaly) {
		if(globalAnomalie instanceof Anomaly && isDeclarationAnomaly) {
			return getExportDataDeclarationAnomaly((Anomaly) globalAnomalie);
		}else if(globalAnomalie instanceof Anomaly && !isDeclarationAnomaly) {
			 return getExportDataEnvoiAnomaly((Anomaly) globalAnomalie);
		}else {
			return new TreeMap<Integer, Object>();
		}
		
	}
	
	protected TreeMap<Integer,Object> getExportDataEnvoiAnomaly(Anomaly envoiAnomaly){
		return getExportValues( envoiAnomaly);
	}
	
	protected TreeMap<Integer,Object> getExportDataDeclarationAnomaly(Anomaly declAnomaly){
		return getExportValues( declAnomaly);
	}
	
	/**
	 * Keys 0 to 6 hold the code, field id, field label, field value, localizer line number,
	 * anomaly number and message. Null code, id, label, value or message becomes "".
	 * getFieldLocalizer must return a non-null value.
	 */
	protected TreeMap<Integer,Object> getExportValues(Anomaly anomaly){
		  TreeMap<Integer,Object> intToValue = new TreeMap<Integer,Object>();
		  intToValue.put(0, anomaly.getCode() != null ? anomaly.getCode() : "");
		  intToValue.put(1, anomaly.getFieldId() != null ? anomaly.getFieldId() : "");
		  intToValue.put(2, anomaly.getFieldLabel() != null ? anomaly.getFieldLabel() : "");
		  intToValue.put(3, anomaly.getFieldValue() != null ? anomaly.getFieldValue() : "");
		  intToValue.put(4, String.valueOf(anomaly.getFieldLocalizer().getLineNumber()) != null ? String.valueOf(anomaly.getFieldLocalizer().getLineNumber()) : "");
		  intToValue.put(5, String.valueOf(anomaly.getFieldLocalizer().getLineNumber()) != null ? String.valueOf(anomaly.getNumber()) : "");
		  intToValue.put(6, anomaly.getMessage() != null ? anomaly.getMessage() : "");
		  return intToValue;
	}
	
	/**
	 * A null context falls back to the report-wide summary values, not to an empty map.
	 */
	@Override 
	public TreeMap<Integer,Object> getHeaderExportDataFromSalarieContext(Context employeeContext){
		if(employeeContext ==null) {
			return getHeaderExportValues();
		}else {
			return getExportHeaderSalarieData(employeeContext);
		}
	}
	
	/**
	 * As with the employee header, a null context selects the report-wide summary.
	 */
	@Override
	public TreeMap<Integer,Object> getHeaderExportData(Context declaration){
		if(declaration ==null) {
			return getHeaderExportValues();
		}else {
			return getExportHeaderDeclarationAnomalieData(declaration);
		}
	}
	
	/**
	 * Key 0 is the rank, and keys 1 to 4 hold nature, type, SIREN and nic_siege. An absent field
	 * leaves its key out, and its placeholder prints empty. If a name appears twice, the last
	 * value wins.
	 */
	protected TreeMap<Integer,Object> getExportHeaderDeclarationAnomalieData(Context declaration){
		List<ContextField> secondLevelFieldContexts = declaration.getContextFields();
		TreeMap<Integer,Object> intToValue = new TreeMap<Integer,Object>();
		intToValue.put(0, declaration.getRank());
		for(ContextField secondLevelContext : secondLevelFieldContexts) {
			if("nature".equals( secondLevelContext.getReportSerializationName())) {
				intToValue.put(1, secondLevelContext.getValue());
			}else if("type".equals( secondLevelContext.getReportSerializationName())) {
				intToValue.put(2, secondLevelContext.getValue());
			}else if("SIREN".equals( secondLevelContext.getReportSerializationName())) {
				intToValue.put(3, secondLevelContext.getValue());
			}else if("nic_siege".equals( secondLevelContext.getReportSerializationName())) {
				intToValue.put(4, secondLevelContext.getValue());
			}
		}
		return intToValue;
	}
	
	/**
	 * Keys 0 to 4 are fixed labels, keys 5 to 7 the names, and key 8 holds NIR and matricule
	 * joined with "/". For example, NIR "1850" with no matricule gives "1850/". A missing name
	 * field leaves its placeholder empty.
	 */
	protected TreeMap<Integer,Object> getExportHeaderSalarieData(Context thirdLevelContext){
			TreeMap<Integer,Object> intToValue = new TreeMap<Integer,Object>();
			intToValue.put(0, EMPLOYEE_SUBGROUP_LABEL);
			intToValue.put(1, EMPLOYEE_LABEL_1);
			intToValue.put(2, EMPLOYEE_LABEL_2);
			intToValue.put(3, EMPLOYEE_LABEL_3);
			intToValue.put(4, EMPLOYEE_LABEL_4);
			
			List<ContextField>  thirdLevelContexts = thirdLevelContext.getContextFields();
			String nir = "";
			String matricule = "";
			for(ContextField thirdLevelFieldContext : thirdLevelContexts) {
				if("nom_famille".equals(thirdLevelFieldContext.getReportSerializationName())){
					intToValue.put(5, thirdLevelFieldContext.getValue());
				}else if("prenoms".equals( thirdLevelFieldContext.getReportSerializationName())) {
					intToValue.put(6, thirdLevelFieldContext.getValue());
				}else if("nom_usage".equals( thirdLevelFieldContext.getReportSerializationName())) {
					intToValue.put(7, thirdLevelFieldContext.getValue());
				}else if("NIR".equals( thirdLevelFieldContext.getReportSerializationName())) {
					nir = thirdLevelFieldContext.getValue();
				}else if("matricule".equals( thirdLevelFieldContext.getReportSerializationName())) {
					matricule = thirdLevelFieldContext.getValue();
				}
			}
			intToValue.put(8, nir + SEPARATOR + matricule);
			return intToValue;
	}
	

	/**
	 * Joins the values found for the first two ids with "/". Ids past the second are ignored. A
	 * value that is not found adds nothing but leaves the separator, so ids [a, b] with only b
	 * found give "/" followed by b's value. A null block or null list gives "". A non-null list
	 * needs at least one element.
	 */
	public String getIndividualValue(MessageBlock subGroup , List<String> employeeFieldsQualifiedIds) {
		String finalValue = "";
		if(subGroup == null || employeeFieldsQualifiedIds == null) {
			return "";
		}
		String individualValue = getIndividualValue(subGroup,employeeFieldsQualifiedIds.get(0));
		if(individualValue != null) {
			finalValue += individualValue;
		}
		if(employeeFieldsQualifiedIds.size() >=2) {
			finalValue += SEPARATOR;
			individualValue = getIndividualValue(subGroup,employeeFieldsQualifiedIds.get(1));
			if(individualValue != null) {
				finalValue += individualValue;
			}
		}
		return finalValue;
	}
	
	
	/**
	 * Depth-first search that returns getValueAsString of the first field whose full qualified id
	 * equals the given id. When a field does not match and its block is a MessageBlock, that
	 * block's children are searched before the next field. Returns null when nothing matches or
	 * when either argument is null.
	 */
	public String getIndividualValue(MessageBlock individualSubGroup,String employeeFieldQualifiedId) {
		String resultValue = null;
		if(individualSubGroup == null || employeeFieldQualifiedId == null) {
			return resultValue;
		}
		List<List<IMessageBlock>> children = individualSubGroup.getChildren();
		for(List<IMessageBlock> list : children) {
			for(IMessageBlock messageBlock : list) {
				List<IMessageField<?>> fields = messageBlock.getFields();
				for(IMessageField<?> messageField : fields) {
					if(employeeFieldQualifiedId.equals(messageField.getStandardFieldDescription().getFullQualifiedId())) {
						return messageField.getValueAsString();
					}else {
						resultValue = messageBlock instanceof MessageBlock ? getIndividualValue((MessageBlock) messageBlock,employeeFieldQualifiedId) : null;
						if(resultValue!= null) {
							return resultValue;
						}
					}
				}
			}
		}
		
		return resultValue;
	}
	
	/**
	 * Report summary: key 0 is the validation id, 1 is "OK" or "KO", 2 is the anomaly count, 3 is
	 * the number of second-level contexts, 4 is the number of third-level contexts, and 5 is the
	 * SIRET, or "" if null.
	 */
	public TreeMap<Integer,Object> getHeaderExportValues() {
		TreeMap<Integer,Object> intToValue = new TreeMap<Integer,Object>();
		intToValue.put(0, reportLogger.getReport().getValidationId());
		intToValue.put(1, getState());
		intToValue.put(2, String.valueOf(reportLogger.getAnomaliesNumber()));
		intToValue.put(3, String.valueOf(reportLogger.getReport().getRootContext().getContextChildren().size()));
		intToValue.put(4, String.valueOf(getThirdLevelContextNumber(reportLogger.getReport().getRootContext())));
		intToValue.put(5, getSiret(reportLogger.getReport().getRootContext()) != null ? getSiret(reportLogger.getReport().getRootContext()) : "");
		return intToValue;
	}
	
	 
	/**
	 * Concatenates the values of the fields named "siren" and "nic"; a missing field adds "". For
	 * example, "123456789" and "00012" give "12345678900012". If a name repeats, the last value
	 * wins.
	 */
	private String getSiret(Context rootContext) {
		if(siret!=null) {
			return siret;
		}else {
			String siren = "";
			String nic = "";
			List<ContextField> contextFields = rootContext.getContextFields();
			for(ContextField contextField : contextFields) {
				if("siren".equals(contextField.getReportSerializationName())) {
					siren = contextField.getValue();
				}else if("nic".equals(contextField.getReportSerializationName())) {
					nic = contextField.getValue();
				}
			}
			siret = siren+nic;
			return siret;
		}
	}

	/**
	 * Counts only the grandchildren of the root. Second-level contexts with 3 and 2 children give
	 * 5; deeper levels are not counted.
	 */
	private int getThirdLevelContextNumber(Context rootContext) {
		List<Context> secondLevelContexts = rootContext.getContextChildren();
		int thirdLevelContextNumber = 0;
		for(Context secondLevelContext : secondLevelContexts) {
			thirdLevelContextNumber+= secondLevelContext.getContextChildren().size();
		}
		return thirdLevelContextNumber;
	}

	/**
	 * Depends only on the root context's own validity flag.
	 */
	public String getState() {
		if(reportLogger.getReport().getRootContext().isValid()) {
			return "OK" ;
		}else {
			return "KO";
		}
	}

	/**
	 * Always empty, so MessageFormatParser prints the footer template as written, with no
	 * formatting.
	 */
	@Override
	public TreeMap<Integer, Object> getFooterExportData(Object objet) {
		return new  TreeMap<Integer, Object>() ;
	}
}
