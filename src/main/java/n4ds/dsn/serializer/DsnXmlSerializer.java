/*
 * Turns a validation report tree into the DSN balance report XML, streamed through a StAX
 * XMLStreamWriter in one pass. serialize drives the fixed order: a rapport root element, then one
 * envoi element holding identification, bilan and the root's own anomalies, then one element per
 * second-level context with its identification, bilan, anomalies and the anomalies of its children
 * and grandchildren, then the footer. Element nesting is split across methods: envoi is opened in
 * serializeEnvoiIdentification and only closed at the end of serializeEnvoiAnomalies, so those
 * calls must stay in that order. The two anomaly counter fields are shared scratch state, reset
 * and refilled by each caller before it reads them.
 */
package n4ds.dsn.serializer;

import fr.brisalor.saturne.ModelAccessor;
import fr.brisalor.saturne.report.model.Anomaly;
import fr.brisalor.saturne.report.model.Context;
import fr.brisalor.saturne.report.model.ContextField;
import fr.brisalor.saturne.validator.report.IReportLogger;
import fr.brisalor.saturne.validator.report.impl.DsnAnomalyComparator;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import n4ds.dsn.p03v01.all.rules.StructureConstants;

/**
 * One instance writes one report to the writer given at construction; the counters nbAnoBloquante
 * and nbAnoNonbloquante are instance fields that isReportValid and serializeSecondLevelContext
 * both overwrite, so their values only mean something right after a reset and a call to
 * calculatesBlockingAndNoBlockingAnomaliesNumbers.
 */
public class DsnXmlSerializer implements StructureConstants {

	/**
	 * The writer in which to serialize the XML.
	 */
	private final XMLStreamWriter writer;
	
	/**
	 * The root context.
	 */
	private final Context report;
	
	/**
	 * The reportLogger.
	 */
	private final IReportLogger reportLogger;

	
	/**
	 * The number of blocking anomalies.
	 */
	private int nbAnoBloquante;
	
	
	/**
	 * The number of no blocking anomalies.
	 */
	private int nbAnoNonbloquante;
	
	/**
	 * Accessor to the model.
	 */
	private ModelAccessor accessor;
	
	/**
	 * Constructor
	 * @param writer the writer in which to serialize the XML
	 * @param reportLogger the reportLogger
	 * @param accessor the model accessor
	 */
	public DsnXmlSerializer(XMLStreamWriter writer, IReportLogger reportLogger, ModelAccessor accessor) {
		this.writer = writer;
		// The root context is read once here, so every section works on the report tree as it
		// stood when the serializer was built.
		this.report = reportLogger.getReport().getRootContext();
		this.reportLogger = reportLogger;
		this.accessor = accessor;
	}
	
	
	/**
	 * Serializes the DSN user report.
	 * @throws XMLStreamException
	 */
	public void serialize() throws XMLStreamException {
		// Header of the xml file.
		serializeHeader();
		
		// Envoi identification section.
		serializeEnvoiIdentification();
		
		// Envoi bilan section.
		serializeEnvoiBilan();
		
		// Envoi anomalies section.
		serializeEnvoiAnomalies();
						
		// Serializing each second level context
		List<Context> secondLevelContexts = report.getContextChildren();
		
		// Each second-level context is written after envoi has been closed, so these elements
		// become siblings of envoi directly under rapport, in the order getContextChildren returns
		// them.
		for (Context secondLevelContext : secondLevelContexts) {
			serializeSecondLevelContext(secondLevelContext);
		}
				
		// Closing unmatching element.
		serializeFooter();
		
		
	}
	
	/**
	 * Writes the xml header.
	 * @throws XMLStreamException
	 */
	private void serializeHeader() throws XMLStreamException {
		
		// Document start
		writer.writeStartDocument("UTF-8", "1.0");
		
		// Comment
		writer.writeComment(
				new StringBuilder("Version : ").append(accessor.getStandard().getDescription()).toString());
		// The date comment comes from ConfigurationDsn.getTimeStamp, so two runs over the same
		// report differ in this line.
		writer.writeComment(
				new StringBuilder("Date : ").append(ConfigurationDsn.getTimeStamp()).toString());
		
		
		// Start of the balance report
		writer.setPrefix("gipmds",  "http://www.gip-mds.fr/");
		// Prefixes are bound before the root element so that writing it with the namespace URI at
		// the next line emits it as gipmds:rapport.
		writer.setPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
				
		// This root element stays open until serializeFooter; every other section is written
		// inside it.
		writer.writeStartElement("http://www.gip-mds.fr/", "rapport");
				
		writer.writeAttribute("profil", "DSN");
		writer.writeAttribute("type", "BAN");
		writer.writeAttribute("version", "v01r08");
		// schemaLocation goes in the xsi namespace through the four-argument form, using the
		// prefix bound just above.
		writer.writeAttribute("xsi", "http://www.w3.org/2001/XMLSchema-instance", "schemaLocation", "http://www.gip-mds.fr/dsn_bilans_v01r08.xsd");
		// Namespace declarations are emitted after the attributes, which StAX allows as long as no
		// content has been written yet for this element.
		writer.writeNamespace("gipmds", "http://www.gip-mds.fr/");
		writer.writeNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
	}
	
	
	
	/**
	 * Writes the DSN identification section.
	 * @throws XMLStreamException
	 */
	private void serializeEnvoiIdentification() throws XMLStreamException {
		
		 	// The global id of the message.
			String messageID = reportLogger.getCustomAttributeValue("fr.brisalor.saturne.validator.report.validationIdAttributeKey");
		 	
			// The envoi identification values come from the fields of the root context itself, not
			// from its children.
			List<ContextField> categories =	report.getContextFields();
			
			// envoi is left open here on purpose: the bilan and anomaly sections are written
			// inside it and serializeEnvoiAnomalies closes it.
			writer.writeStartElement("envoi");
				
				//Section envoi_identification
				writer.writeStartElement("envoi_identification");
				
					writer.writeStartElement("identifiant");
					
						// When no validation id attribute was recorded the identifiant element is
						// still written, but empty.
						if (messageID != null) {
							writer.writeCharacters( messageID );
						}

					writer.writeEndElement();
					
					String version_norme = "";
					String point_de_depot= "";
					String type_envoi="";
					String essai_reel = "";
					String emetteur_siren  ="";
					String emetteur_nic= "";
					String nom_logiciel="";
					String editeur_logiciel="";
					String version_logiciel="";
			
					// Fields are matched by report serialization name; since the chain is
					// if/else-if, one field sets at most one variable, and if a name appears twice
					// the last occurrence wins.
					for (ContextField category : categories) {
						if (category.getReportSerializationName().equals("version_norme") && category.getValue().trim() != null){
							version_norme = category.getValue().trim();
						}else if(category.getReportSerializationName().equals("point_de_depot") && category.getValue().trim() != null){
							point_de_depot= category.getValue().trim();
						}else if(category.getReportSerializationName().equals("type_envoi") && category.getValue().trim() != null){
							type_envoi=category.getValue().trim();
						}else if(category.getReportSerializationName().equals("essai_reel") && category.getValue().trim() != null){
							essai_reel = category.getValue().trim();
						}else if(category.getReportSerializationName().equals("siren") && category.getValue().trim() != null){
							emetteur_siren = category.getValue().trim();
						}else if(category.getReportSerializationName().equals("nic") && category.getValue().trim() != null){
							emetteur_nic = category.getValue().trim();
						}else if(category.getReportSerializationName().equals("nom_logiciel") && category.getValue().trim() != null){
							 nom_logiciel= category.getValue().trim();
						}else if(category.getReportSerializationName().equals("editeur_logiciel") && category.getValue().trim() != null){
							 editeur_logiciel= category.getValue().trim();
						}else if(category.getReportSerializationName().equals("version_logiciel") && category.getValue().trim() != null){
							version_logiciel= category.getValue().trim();
						}
						
					}
					
					// Each optional element is omitted entirely when its field was absent or
					// trimmed to an empty string.
					if(!"".equals(version_norme)){
						writer.writeStartElement("version_norme");
						writer.writeCharacters(version_norme);
						writer.writeEndElement();
					}
					if(!"".equals(point_de_depot)){
						writer.writeStartElement("point_de_depot");
						writer.writeCharacters(point_de_depot);
						writer.writeEndElement();
					}
					
					if(!"".equals(type_envoi)){
						writer.writeStartElement("type_envoi");
						writer.writeCharacters(type_envoi);
						writer.writeEndElement();	
					}
					
					if(!"".equals(essai_reel)){
						writer.writeStartElement("essai_reel");
						writer.writeCharacters(essai_reel);
						writer.writeEndElement();
					}
					
					// emetteur_siret is always written, even when both parts are empty.
					writer.writeStartElement("emetteur_siret");
					// The SIRET is the plain concatenation of the siren and nic values, e.g.
					// "123456789" and "00012" give "12345678900012"; a missing part simply
					// contributes nothing.
					writer.writeCharacters( new StringBuilder(String.valueOf(emetteur_siren)).append(emetteur_nic).toString() );

					writer.writeEndElement();
					
					if(!"".equals(nom_logiciel)){
	
						writer.writeStartElement("nom_logiciel");
						writer.writeCharacters(nom_logiciel);
						writer.writeEndElement();
					}			
					
					if(!"".equals(editeur_logiciel)){
						writer.writeStartElement("editeur_logiciel");
						writer.writeCharacters(editeur_logiciel);
						writer.writeEndElement();
					}
					
					if(!"".equals(version_logiciel)){
						writer.writeStartElement("version_logiciel");
						writer.writeCharacters(version_logiciel);
						writer.writeEndElement();
					}

	
				// Closes envoi_identification only; envoi itself remains open.
				writer.writeEndElement();
			
			
	} 
	
	
	
	
	/**
	 * Writes the DSN bilan section.
	 * @throws XMLStreamException
	 */
	private void serializeEnvoiBilan() throws XMLStreamException {
		
		// number of declaration anomalies
		List<Context> declarations = report.getContextChildren();
		// Declaration anomalies are summed over the whole subtree of every second-level context by
		// the recursive helper, with no depth limit.
		int nbAnoDeclaration = 0;
		
		for (Context context : declarations) {
			// Each anomaly contributes its getNumber, not 1, so a declaration with one anomaly
			// counted 2 and an employee with two anomalies counted 1 and 3 adds 6.
			nbAnoDeclaration += calculateDeclarationAnomaliesNumber(context);
		}
		
		// number of general anomalies
		int nbAnoEnvoi = 0;
		// The general count covers only anomalies attached directly to the root context.
		List<Anomaly> envoiAnomalies = report.getAnomalies();
		for (Anomaly anomaly : envoiAnomalies) {
			nbAnoEnvoi += anomaly.getNumber();
		}
		
		// total number of anomalies
		int nbAnoTotal = nbAnoEnvoi + nbAnoDeclaration;
		
		writer.writeStartElement("envoi_bilan");
		
			writer.writeStartElement("envoi_etat");
				
			// envoi_etat is OK only when the root is valid and at least one second-level context
			// is valid with no blocking anomalies; with no second-level contexts it is KO.
			if (isReportValid(report)){
				writer.writeCharacters("OK");
			}else{
				writer.writeCharacters("KO");
			}
			
			writer.writeEndElement();
			
			writer.writeStartElement("envoi_contenu");
			
				writer.writeStartElement("declarations");
				
				// The declarations count is the number of second-level contexts, whether or not
				// they have anomalies.
				writer.writeCharacters(Integer.toString(declarations.size()));
				
				writer.writeEndElement();
			
				writer.writeStartElement("salaries");
				// salaries is the total number of third-level contexts across all declarations,
				// e.g. two declarations with 3 and 5 children give 8.
				writer.writeCharacters(Integer.toString(getThirdLevelContextNumber(report)));
				writer.writeEndElement();
			
			writer.writeEndElement();
			
			// Three counter blocks follow in fixed order: general, declaration, then their sum.
			writer.writeStartElement("envoi_compteurs");
			
				writer.writeStartElement("envoi_categorie");
				writer.writeCharacters("generale");
				writer.writeEndElement();
			
				writer.writeStartElement("nombre");
				writer.writeCharacters(Integer.toString(nbAnoEnvoi));
				writer.writeEndElement();
			
			writer.writeEndElement();
			
			writer.writeStartElement("envoi_compteurs");
			
				writer.writeStartElement("envoi_categorie");
				writer.writeCharacters("declaration");
				writer.writeEndElement();
			
				writer.writeStartElement("nombre");
				writer.writeCharacters(Integer.toString(nbAnoDeclaration));
				writer.writeEndElement();
			
			writer.writeEndElement();
			
			writer.writeStartElement("envoi_compteurs");
			
				writer.writeStartElement("envoi_categorie");
				writer.writeCharacters("total");
				writer.writeEndElement();
			
				writer.writeStartElement("nombre");
				writer.writeCharacters(Integer.toString(nbAnoTotal));
				writer.writeEndElement();
			
			writer.writeEndElement();
			
		writer.writeEndElement();
			
	}
	
	/**
	 * Check is the user report is valid (no blocking anomalies).
	 * @param reportToCheck the report the check
	 * @return true if the report is valid, false otherwise.
	 */
	private boolean isReportValid(Context reportToCheck){
		// Starts false so an empty child list, or a root that is not valid, yields false without
		// entering the loop.
		boolean reportIsValid = false;
		if(reportToCheck.isValid()){
			List<Context> contextChild = reportToCheck.getContextChildren();
			Iterator<Context> iterator = contextChild.iterator();
			// The loop stops at the first child that passes, so later children are not counted
			// once one valid declaration is found.
			while(iterator.hasNext() && !reportIsValid){
				// Counters are reset per child so each check only sees that child's subtree; the
				// values left behind are overwritten again before serializeSecondLevelContext uses
				// them.
				nbAnoBloquante = 0 ;  
				nbAnoNonbloquante = 0;
				Context context = iterator.next();
				// Level 2 means the child, its children and its grandchildren are counted.
				calculatesBlockingAndNoBlockingAnomaliesNumbers(context, 2);
				if(context.isValid() && nbAnoBloquante == 0){
					reportIsValid = true;
				}
			}
		}
		
		return reportIsValid;
	} 
	
	/**
	 * Calculates the number of declaration anomaly.
	 * @param context the declaration context
	 * @return the number of declaration anomaly
	 */
	private int calculateDeclarationAnomaliesNumber(Context context){
		// Sums getNumber of this context's anomalies and recurses into every child, so it returns
		// the weighted anomaly total of the entire subtree; a leaf with no anomalies returns 0.
		int anomaliesNumber = 0;
		
		List<Anomaly> anomalies = context.getAnomalies();
		for (Anomaly anomaly : anomalies) {
			anomaliesNumber += anomaly.getNumber();
		}
	
		List<Context> contextChildren = context.getContextChildren();
		for (Context subContext : contextChildren) {
			anomaliesNumber += calculateDeclarationAnomaliesNumber(subContext);
		}
		
		return anomaliesNumber;
	}
	
	/**
	 * Get the number of third level context.
	 * @param rootContext the root context
	 * @return the number of third level context
	 */
	private int getThirdLevelContextNumber(Context rootContext){
		// Counts only grandchildren of the given context; deeper levels are not included.
		int thirdLevelContextNumber = 0;
		List<Context> subContexts = rootContext.getContextChildren();
		
		for (Context subContext : subContexts) {
			thirdLevelContextNumber += subContext.getContextChildren().size();
		}
		
		return thirdLevelContextNumber;
	}
	
	/**
	 * Writes the envoi anomalies section.
	 * @throws XMLStreamException
	 */
	private void serializeEnvoiAnomalies() throws XMLStreamException {
		
		// Anomalies.
		for (Anomaly anomaly : report.getAnomalies()) {
			// One envoi_anomalie element is written per anomaly on the root context, in list order
			// without sorting.
			writer.writeStartElement("envoi_anomalie");
			
			writer.writeStartElement("description");
			
			writer.writeStartElement("code");
			writer.writeCharacters(anomaly.getCode());
			writer.writeEndElement();

			writer.writeStartElement("categorie");
			// Non-blocking anomalies are labelled non-bloquant, blocking ones bloquant.
			if(anomaly.isBlocking() == false){writer.writeCharacters("non-bloquant");}
			else{writer.writeCharacters("bloquant");}
			writer.writeEndElement();

			writer.writeStartElement("message");
			writer.writeCharacters(anomaly.getMessage());
			writer.writeEndElement();
			
			// A line number of 0 is treated as no line and the numero_ligne element is left out.
			if (anomaly.getFieldLocalizer().getLineNumber() != 0) {
				writer.writeStartElement("numero_ligne");
				writer.writeCharacters(Integer.toString(anomaly.getFieldLocalizer().getLineNumber()));
				writer.writeEndElement();	
			}
			
			// nombre is only written when the anomaly was counted more than once; a count of 1 or
			// less is implied by its absence.
			if (anomaly.getNumber() > 1) {
				writer.writeStartElement("nombre");
				writer.writeCharacters(Integer.toString(anomaly.getNumber()));
				writer.writeEndElement();	
			}
			writer.writeEndElement();
			
			writer.writeStartElement("valeurs");
			
			writer.writeStartElement("rubrique_declenchante");
				
			// identifiant, libelle and valeur are always present; a null field id or value is
			// replaced by the text rubrique absente dans le fichier and a null label by rubrique
			// inconnue.
			if(anomaly.getFieldId() != null){
				writer.writeStartElement("identifiant");
				writer.writeCharacters(anomaly.getFieldId());
				writer.writeEndElement();
			}else{
				writer.writeStartElement("identifiant");
				writer.writeCharacters("rubrique absente dans le fichier");
				writer.writeEndElement();
			}
			
			if(anomaly.getFieldLabel() != null){
				writer.writeStartElement("libelle");
				writer.writeCharacters(anomaly.getFieldLabel());
				writer.writeEndElement();
			}else{
				writer.writeStartElement("libelle");
				writer.writeCharacters("rubrique inconnue");
				writer.writeEndElement();
			}
			
			if(anomaly.getFieldValue() != null){
				writer.writeStartElement("valeur");
				writer.writeCharacters(anomaly.getFieldValue());
				writer.writeEndElement();
			}else{
				writer.writeStartElement("valeur");
				writer.writeCharacters("rubrique absente dans le fichier");
				writer.writeEndElement();
			}
			
			// These three closings end rubrique_declenchante, valeurs and envoi_anomalie in that
			// order.
			writer.writeEndElement(); 
			writer.writeEndElement(); 
			
			writer.writeEndElement(); 
		}
		
		// Closes the envoi element opened in serializeEnvoiIdentification, so this must run
		// exactly once after the bilan section even when there are no root anomalies.
		writer.writeEndElement();
	}
	
	
	/**
	 * Calculates the subContexts number for a same parent context grouped by Context.getName().
	 * @param context the parent context
	 * @return a Map object containing subConexts name and subContexts number.
	 */
	private Map<String, Integer> calculateSubContextNumber(Context context){
		// The returned map is keyed by serialization name and counts direct children per name.
		List<Context> contextChildren = context.getContextChildren();
		
		Map<String, Integer> contextSerialisationNameToContextNumber = new HashMap<String, Integer>();
		
		// Every name the context descriptor declares for direct sub-contexts is seeded with 0, so
		// a type with no children still appears in the map.
		Set<String> directSubContextSerializationNames = reportLogger.geReportContextDescriptor().getDirectSubContextSerializationNames(context);
		for (String directSubContextSerializationName : directSubContextSerializationNames) {
			// Seeding means the map can only be empty when the descriptor lists no names and the
			// context has no children.
			contextSerialisationNameToContextNumber.put(directSubContextSerializationName, new Integer(0));
		}

		for (Context subcontext : contextChildren) {
			Integer subContextNumber = contextSerialisationNameToContextNumber.get(subcontext.getName());
			// Children whose name was not seeded start at 1; e.g. three children named salarie on
			// a map seeded {salarie=0} end as {salarie=3}.
			contextSerialisationNameToContextNumber.put(subcontext.getName(), subContextNumber == null ? 1 : subContextNumber + 1);
		}
		return contextSerialisationNameToContextNumber;
	}
	
	
	/**
	 * Write the "contexte de second niveau" part of the DSN user report.
	 * @param secondLevelContext the second level context
	 * @throws XMLStreamException
	 */
	private void serializeSecondLevelContext(Context secondLevelContext) throws XMLStreamException {
		
		List<ContextField> categories =	secondLevelContext.getContextFields();
		
		// The rank is written as the rang element of the identification block.
		String rangDeclaration = Integer.toString(secondLevelContext.getRank());
		
		// Counters are zeroed before filling them for this declaration; the etat test and both
		// declaration_compteurs elements below read these values.
		nbAnoBloquante = 0 ;  
		nbAnoNonbloquante = 0;

		// Level 2 makes the count cover this declaration, its employees and their contracts, but
		// nothing below.
		calculatesBlockingAndNoBlockingAnomaliesNumbers(secondLevelContext, 2);
				
		// The element name is the context's own name, and the identification, bilan and contenu
		// elements are derived from it with a suffix.
		writer.writeStartElement(secondLevelContext.getName());
		
		/*Section d'identification des déclaration de second niveau*/
				
			writer.writeStartElement(secondLevelContext.getName()+"_identification");
			
				writer.writeStartElement("rang");
				writer.writeCharacters(rangDeclaration);
				writer.writeEndElement();

				
				ContextField contextFieldSiren = null;
				ContextField contextFieldNicSiege = null;
				ContextField contextFieldNicAffection = null;
				
				// SIREN, nic_siege and nic_affectation are held back and written after all other
				// fields in that fixed order; every other field is written immediately, in list
				// order.
				for (ContextField contextField : categories) {
					
					if (contextField.getReportSerializationName().equals("nic_siege")) {contextFieldNicSiege = contextField;}
					else if(contextField.getReportSerializationName().equals("nic_affectation")){contextFieldNicAffection = contextField;}
					else if(contextField.getReportSerializationName().equals("SIREN")) { contextFieldSiren = contextField; }
					else {
						
						writer.writeStartElement(contextField.getReportSerializationName());
						writer.writeCharacters(contextField.getValue().trim());
						writer.writeEndElement();
					}
				}

					
				// A missing SIREN, nic_siege or nic_affectation field still produces its element,
				// with empty content.
				if(contextFieldSiren == null){
					
					writer.writeStartElement("SIREN");
					writer.writeCharacters( "" );

					writer.writeEndElement();
				}else{
					
					writer.writeStartElement(contextFieldSiren.getReportSerializationName());
					writer.writeCharacters( contextFieldSiren.getValue().trim() );

					writer.writeEndElement();
				}
					
				if(contextFieldNicSiege == null){
					writer.writeStartElement("nic_siege");
					writer.writeCharacters( "" );

					writer.writeEndElement();
				}else{
					writer.writeStartElement(contextFieldNicSiege.getReportSerializationName());
					writer.writeCharacters( contextFieldNicSiege.getValue().trim() );

					writer.writeEndElement();
				}
					
				if(contextFieldNicAffection == null){
					
					writer.writeStartElement("nic_affectation");
					writer.writeCharacters( "" );

					writer.writeEndElement();
				}else{
					
					writer.writeStartElement(contextFieldNicAffection.getReportSerializationName());
					writer.writeCharacters( contextFieldNicAffection.getValue().trim() );

					writer.writeEndElement();
				}
			
			writer.writeEndElement();
			
		/*Section de Bilan de chaque déclaration de second niveau*/
		
			writer.writeStartElement(secondLevelContext.getName()+"_bilan");
		
				/* Etat de la déclaration */
				writer.writeStartElement("etat");
				// OK requires no blocking anomaly in the counted subtree, a valid context, and
				// that the last anomaly on the root, if there is one, does not carry the code
				// LIM000.
				if ( nbAnoBloquante == 0 
					 &&	secondLevelContext.isValid()
				     && (report.getAnomalies().size() <= 0 || !"LIM000".equals(report.getAnomalies().get(report.getAnomalies().size() - 1).getCode()))) {
					writer.writeCharacters("OK");
				}
				else {
					writer.writeCharacters("KO");
				}
				
				writer.writeEndElement();
				
				
				/* Nombre de salariés de la déclaration et contrats*/
				int nbcontrats;
				
				writer.writeStartElement(secondLevelContext.getName()+"_contenu");
				// The map is used here only to pick the third-level serialization name; its counts
				// are not written.
				Map<String, Integer> reportSerializationNameToNumberInContext = calculateSubContextNumber(secondLevelContext);
				
				if(reportSerializationNameToNumberInContext.isEmpty()){
					// An empty map means no third-level name could be found, and serialization
					// stops with an exception.
					throw new IllegalStateException("The norm model should have a third level context for the second level one.");
				}
					
				// The name used is the first key the HashMap iterator yields, which is unambiguous
				// only when the map holds a single key.
				String thirdLevelContextReportSerializationName = reportSerializationNameToNumberInContext.keySet().iterator().next();
				// The count element is the name with an s appended, e.g. salarie gives salaries,
				// and its value is the total number of children regardless of their names.
				writer.writeStartElement(thirdLevelContextReportSerializationName+"s");
				writer.writeCharacters(Integer.toString(secondLevelContext.getContextChildren().size()));
				writer.writeEndElement();
				
				// Contracts are counted over all grandchildren of this declaration whose block
				// qualified id matches.
				nbcontrats = getNumberContracts(secondLevelContext);
			
				// The contrats element is only written when the third-level name is salarie.
				if(thirdLevelContextReportSerializationName.equals("salarie")){
				
					writer.writeStartElement("contrats");
					writer.writeCharacters(new Integer(nbcontrats).toString());
					writer.writeEndElement();
				}
				
				writer.writeEndElement();

				
				/* Compteurs d'anomalies */
				writer.writeStartElement("declaration_compteurs");
				
					writer.writeStartElement("categorie");
					writer.writeCharacters("bloquant");
					writer.writeEndElement();
					
					writer.writeStartElement("nombre");
					writer.writeCharacters(Integer.toString(nbAnoBloquante));
					writer.writeEndElement();
					
				writer.writeEndElement();
				
				writer.writeStartElement("declaration_compteurs");
					
					writer.writeStartElement("categorie");
					writer.writeCharacters("non-bloquant");
					writer.writeEndElement();
					
					writer.writeStartElement("nombre");
					writer.writeCharacters(Integer.toString(nbAnoNonbloquante));
					writer.writeEndElement();
				
				writer.writeEndElement();
				
			writer.writeEndElement();
		
		
		/*Section Anomalies*/
			
			/* Anomalis globale pour une déclaration */
			List<Anomaly> anomalies = secondLevelContext.getAnomalies();
			// Declaration-level anomalies are sorted in place with DsnAnomalyComparator before
			// writing; employee and contract anomalies written later keep their list order.
			Collections.sort(anomalies, new DsnAnomalyComparator());
			for (Anomaly currentAnomaly : anomalies) {
				// A null code is written as an empty code element instead of failing.
				String codeAnomalie = (currentAnomaly.getCode() == null || ("").equals(currentAnomaly.getCode())) ? "" : currentAnomaly.getCode();
				String bloquantAnomalie = (currentAnomaly.isBlocking()) ? "bloquant" : "non-bloquant";
				String messageAnomalie = (currentAnomaly.getMessage() == null || ("").equals(currentAnomaly.getMessage())) ? "" : currentAnomaly.getMessage();
				// Built from an int, this string is never empty, so numero_ligne is always written
				// below, including 0, unlike the envoi section which drops a 0.
				String numeroLigneAnomalie = String.valueOf(currentAnomaly.getFieldLocalizer().getLineNumber());

				//Balise Anomalie
				writer.writeStartElement("declaration_anomalie");
					writer.writeStartElement("description");
						writer.writeStartElement("code");
						writer.writeCharacters(codeAnomalie);
						writer.writeEndElement();
						writer.writeStartElement("categorie");
						writer.writeCharacters(bloquantAnomalie);
						writer.writeEndElement();
						writer.writeStartElement("message");
						writer.writeCharacters(messageAnomalie);
						writer.writeEndElement();
						if (!("").equals(numeroLigneAnomalie)) {
							writer.writeStartElement("numero_ligne");
							writer.writeCharacters(numeroLigneAnomalie);
							writer.writeEndElement();	
						}
						if (currentAnomaly.getNumber() > 1) {
							writer.writeStartElement("nombre");
							writer.writeCharacters(Integer.toString(currentAnomaly.getNumber()));
							writer.writeEndElement();	
						}
					writer.writeEndElement();
						
					writer.writeStartElement("valeurs");
						writer.writeStartElement("rubrique_declenchante");
												
						if(currentAnomaly.getFieldId() != null){
							writer.writeStartElement("identifiant");
							writer.writeCharacters(currentAnomaly.getFieldId());
							writer.writeEndElement();
						}else{
							writer.writeStartElement("identifiant");
							writer.writeCharacters("rubrique absente dans le fichier");
							writer.writeEndElement();
						}
							
						if(currentAnomaly.getFieldLabel() != null){
							writer.writeStartElement("libelle");
							writer.writeCharacters(currentAnomaly.getFieldLabel());
							writer.writeEndElement();
						}else{
							writer.writeStartElement("libelle");
							writer.writeCharacters("rubrique inconnue");
							writer.writeEndElement();
						}
							
						if(currentAnomaly.getFieldValue() != null){
							writer.writeStartElement("valeur");
							writer.writeCharacters(currentAnomaly.getFieldValue());
							writer.writeEndElement();
						}else{
							writer.writeStartElement("valeur");
							writer.writeCharacters("rubrique absente dans le fichier");
							writer.writeEndElement();
						}
						writer.writeEndElement();
					writer.writeEndElement();
				writer.writeEndElement();
		
			}
			
			// For each context level 3, serializing it
			List<Context> employeeContexts = secondLevelContext.getContextChildren();
			// Each employee's own anomalies are written first, then those of each of its child
			// contexts, all directly inside the declaration element.
			for (Context employeeContext : employeeContexts) {
				
				// A null contract context tells the callee to take the employee's anomalies and to
				// write no contrat block.
				serializesDeclarationAnomalies(thirdLevelContextReportSerializationName ,employeeContext, null);
				
				List<Context> contractContexts = employeeContext.getContextChildren();
				for (Context contractContext : contractContexts) {
					// The employee is passed along with each contract so the environnement block
					// can still identify the person.
					serializesDeclarationAnomalies(thirdLevelContextReportSerializationName ,employeeContext, contractContext);
				}	
			}

		writer.writeEndElement();
		
	}
	

	/**
	 * Writes the declaration anomalies section
	 * @param contextReportSerializationName
	 * @param employeeContext the employee context
	 * @param contractContext the contract context 
	 * @throws XMLStreamException
	 */
	private void serializesDeclarationAnomalies(
			String contextReportSerializationName, Context employeeContext, Context contractContext) throws XMLStreamException {
		
		// Identity fields always come from the employee context, even when the anomalies come from
		// a contract.
		List<Anomaly> anomalies;
		List<ContextField> employeeContextFields = employeeContext.getContextFields();
				
			// Anomalies are taken from the contract when one is given, otherwise from the
			// employee.
			if(contractContext == null){
				anomalies = employeeContext.getAnomalies();
				
			}else{
				anomalies = contractContext.getAnomalies();
			}
				
			for (Anomaly currentAnomaly : anomalies) {
			
				/* Partie Anomalie Globale pour une déclaration */
				String codeAnomalie = (currentAnomaly.getCode() == null || ("").equals(currentAnomaly.getCode())) ? "" : currentAnomaly.getCode();
				String bloquantAnomalie = (currentAnomaly.isBlocking()) ? "bloquant" : "non-bloquant";
				String messageAnomalie = (currentAnomaly.getMessage() == null || ("").equals(currentAnomaly.getMessage())) ? "" : currentAnomaly.getMessage();
				// As in the declaration section, this string is never empty, so numero_ligne is
				// always emitted.
				String numeroLigneAnomalie = String.valueOf(currentAnomaly.getFieldLocalizer().getLineNumber());
				
				//Balise Anomalie
				writer.writeStartElement("declaration_anomalie");
					writer.writeStartElement("description");
						writer.writeStartElement("code");
						writer.writeCharacters(codeAnomalie);
						writer.writeEndElement();
						writer.writeStartElement("categorie");
						writer.writeCharacters(bloquantAnomalie);
						writer.writeEndElement();
						writer.writeStartElement("message");
						writer.writeCharacters(messageAnomalie);
						writer.writeEndElement();
						// The declaration_anomalie element opened above stays open until the end
						// of the loop body, so environnement, when written, nests inside it.
						if (!("").equals(numeroLigneAnomalie)) {
							writer.writeStartElement("numero_ligne");
							writer.writeCharacters(numeroLigneAnomalie);
							writer.writeEndElement();	
						}
						if (currentAnomaly.getNumber() > 1) {
							writer.writeStartElement("nombre");
							writer.writeCharacters(Integer.toString(currentAnomaly.getNumber()));
							writer.writeEndElement();	
						}
					writer.writeEndElement();
					
					writer.writeStartElement("valeurs");
						writer.writeStartElement("rubrique_declenchante");
						
						if(currentAnomaly.getFieldId() != null){
							writer.writeStartElement("identifiant");
							writer.writeCharacters(currentAnomaly.getFieldId());
							writer.writeEndElement();
						}else{
							writer.writeStartElement("identifiant");
							writer.writeCharacters("rubrique absente dans le fichier");
							writer.writeEndElement();
						}
						
						if(currentAnomaly.getFieldLabel() != null){
							writer.writeStartElement("libelle");
							writer.writeCharacters(currentAnomaly.getFieldLabel());
							writer.writeEndElement();
						}else{
							writer.writeStartElement("libelle");
							writer.writeCharacters("rubrique inconnue");
							writer.writeEndElement();
						}
						
						if(currentAnomaly.getFieldValue() != null){
							writer.writeStartElement("valeur");
							writer.writeCharacters(currentAnomaly.getFieldValue());
							writer.writeEndElement();
						}else{
							writer.writeStartElement("valeur");
							writer.writeCharacters("rubrique absente dans le fichier");
							writer.writeEndElement();
						}
						writer.writeEndElement();
					writer.writeEndElement();
				
				// Identification declaration dans le cas d'une anomalie declanchee par une rubrique
				if(currentAnomaly.getFieldId() != null){
					
					// environnement is only written for anomalies tied to a field id, giving the
					// person and contract that the field belongs to.
					writer.writeStartElement("environnement");
						// The wrapping element uses the third-level serialization name passed in,
						// e.g. salarie.
						writer.writeStartElement(contextReportSerializationName);
						
						// origine carries the norm URI of the report.
						writer.writeAttribute("origine", reportLogger.getReport().getNormUri());
						
						String nir = "";
						String nomUsage = "";
						String nomFamille = "";
						String prenoms = "";
						String sexe = "";
						String dateNaissance = "";
						String lieuNaissance = "";
						String codePays = "";
						String matricule = "";
						// Unlike the other identity values, rang comes from the employee's rank
						// rather than a field, so it is never empty.
						String rang = String.valueOf(employeeContext.getRank());
						String ntt = "";
						String dateDebutContrat="";
						String numeroContrat="";
						
						// Each name is tested with its own if, so one field can only match one
						// name and a repeated name keeps its last value.
						for (ContextField employeeContextField : employeeContextFields) {
							if (employeeContextField.getReportSerializationName().equals("NIR")  && employeeContextField.getValue().trim() != null){nir = employeeContextField.getValue().trim();}
							if (employeeContextField.getReportSerializationName().equals("nom_usage")  && employeeContextField.getValue().trim() != null){nomUsage = employeeContextField.getValue().trim();}
							if (employeeContextField.getReportSerializationName().equals("nom_famille")  && employeeContextField.getValue().trim() != null){nomFamille = employeeContextField.getValue().trim();}
							if (employeeContextField.getReportSerializationName().equals("prenoms")  && employeeContextField.getValue().trim() != null){prenoms = employeeContextField.getValue().trim();}
							if (employeeContextField.getReportSerializationName().equals("sexe")  && employeeContextField.getValue().trim() != null){sexe = employeeContextField.getValue().trim();}
							if (employeeContextField.getReportSerializationName().equals("date_naissance")  && employeeContextField.getValue().trim() != null){dateNaissance = employeeContextField.getValue().trim();}
							if (employeeContextField.getReportSerializationName().equals("lieu_naissance")  && employeeContextField.getValue().trim() != null){lieuNaissance = employeeContextField.getValue().trim();}
							if (employeeContextField.getReportSerializationName().equals("code_pays")  && employeeContextField.getValue().trim() != null){codePays = employeeContextField.getValue().trim();}
							if (employeeContextField.getReportSerializationName().equals("matricule")  && employeeContextField.getValue().trim() != null){matricule = employeeContextField.getValue().trim();}
							if (employeeContextField.getReportSerializationName().equals("NTT")  && employeeContextField.getValue().trim() != null){ntt = employeeContextField.getValue().trim();}
						}
						
						// Contract fields are matched against the two ConfigurationDsn report
						// names for contract start date and contract number.
						if(contractContext != null){
							List<ContextField> contractContextFields = contractContext.getContextFields();
							for (ContextField field : contractContextFields) {
								if(field.getReportSerializationName().equals(ConfigurationDsn.REPORT_RUB_SALARIE_DATE_DEBUT_CONTRAT) && field.getValue().trim() != null){
									dateDebutContrat =  field.getValue().trim();
								}
								if(field.getReportSerializationName().equals(ConfigurationDsn.REPORT_RUB_SALARIE_DATE_NUMERO_CONTRAT) && field.getValue().trim() != null){
									numeroContrat = field.getValue().trim();
								}
							}
						}
						
						
						// NIR is preferred; NTT is used only when NIR is empty, and when both are
						// missing a NIR element with the placeholder text is written.
						if( !"".equals(nir) ){

							writer.writeStartElement("NIR");
							writer.writeCharacters( nir );
							writer.writeEndElement();
							
						}else if( !"".equals(ntt) ){

							writer.writeStartElement("NTT");
							writer.writeCharacters( ntt );
							writer.writeEndElement();
						}else{

							writer.writeStartElement("NIR");
							writer.writeCharacters( "rubrique absente dans le fichier" );
							writer.writeEndElement();

						}

						// The remaining identity elements are optional and are omitted when their
						// value is empty.
						if(!"".equals(nomFamille)){
							
							writer.writeStartElement("nom_famille");
							writer.writeCharacters( nomFamille );
							writer.writeEndElement();	
						}
						
						if(!"".equals(nomUsage)){
							
							writer.writeStartElement("nom_usage");
							writer.writeCharacters( nomUsage );
							writer.writeEndElement();
						}
						
						if( !"".equals(prenoms) ){ 

							writer.writeStartElement("prenoms");
							writer.writeCharacters( prenoms );
							writer.writeEndElement();
						}
						
						if( ! "".equals(sexe) ){

							writer.writeStartElement("sexe");
							writer.writeCharacters( sexe );
							writer.writeEndElement();	
						}
						
						if(! "".equals(dateNaissance) ){
							
							writer.writeStartElement("date_naissance");
							writer.writeCharacters( dateNaissance );
							writer.writeEndElement();
						}
						
						if(!"".equals(lieuNaissance)){
							
							writer.writeStartElement("lieu_naissance");
							writer.writeCharacters( lieuNaissance );
							writer.writeEndElement();
						}
						
						if(!"".equals(codePays)){
							writer.writeStartElement("code_pays");
							writer.writeCharacters( codePays );
							writer.writeEndElement();
						}
						
						//balise Matricule
						if(!"".equals(matricule)){

							writer.writeStartElement("matricule");
							writer.writeCharacters( matricule );
							writer.writeEndElement();
							
						}
						// This test always passes because rang is built from an int.
						if( !"".equals(rang) ){	
							writer.writeStartElement("rang");
							writer.writeCharacters( rang );
							writer.writeEndElement();
						}
						
						// Closes the person element; the contrat block that follows is its sibling
						// inside environnement.
						writer.writeEndElement();
						
						// The contrat block needs a start date, which can only be set when a
						// contract context was passed; the contract number falls back to the
						// placeholder text.
						if(!"".equals(dateDebutContrat)){
							writer.writeStartElement("contrat");
								writer.writeStartElement("date_debut_contrat");
								writer.writeCharacters( dateDebutContrat );
								writer.writeEndElement();
								writer.writeStartElement("num_contrat");
								if(!"".equals(numeroContrat)){
									writer.writeCharacters( numeroContrat );
								}else{
									writer.writeCharacters( "rubrique absente dans le fichier" );
								}
								writer.writeEndElement();
							writer.writeEndElement();
						}
						// Closes environnement; the declaration_anomalie element is closed after
						// this if.
						writer.writeEndElement(); // End environnement

				}
				
				// Closes declaration_anomalie whether or not environnement was written.
				writer.writeEndElement();
			}
			
	}

	/**
	 * Calculates incorrect and global anomalies numbers.
	 * @param secondLevelContext
	 * @param level the depth of the context
	 */
	private void calculatesBlockingAndNoBlockingAnomaliesNumbers(Context secondLevelContext, int level) {
		// Adds each anomaly's getNumber to the blocking or non-blocking field, so callers must
		// zero both fields first.
		List<Anomaly> anomalies = secondLevelContext.getAnomalies();
		for (Anomaly anomaly : anomalies) {
			// Blocking status decides the counter; a count of 3 on a non-blocking anomaly adds 3
			// to nbAnoNonbloquante.
			if(anomaly.isBlocking() == false){nbAnoNonbloquante += anomaly.getNumber();}
			else{nbAnoBloquante += anomaly.getNumber();}
		}
		// Recursion stops after level 3; starting at 2 the visited levels are 2, 3 and 4, so
		// contexts below the fourth level are not counted.
		if(level <= 3){
			List<Context> subContexts = secondLevelContext.getContextChildren();
			for (Context context : subContexts) {
				calculatesBlockingAndNoBlockingAnomaliesNumbers(context, level + 1);	
			}
		}
	}

	/**
	 * Writes the xml footer.
	 * @throws XMLStreamException
	 */
	private void serializeFooter() throws XMLStreamException {
				
		// Balise rapport
		writer.writeEndElement(); 		
		
		// writeEndDocument closes any element still open before ending the document.
		writer.writeEndDocument();

		// flush pushes buffered output to the underlying stream; the writer is not closed here, so
		// the caller still owns it.
		writer.flush();
	}
	
	/**
	 * Counts grandchildren of the declaration, one level below its employees, whose block
	 * qualified id is S21.G00.40; returns 0 when no such block exists.
	 */
	private int getNumberContracts(Context declarationContext){
		
		List<Context> subContexts = declarationContext.getContextChildren();
		int nbcontrat = 0;
		
		for (Context subContext : subContexts) {
			
			// Only the third level is inspected, so matching blocks nested deeper are not counted.
			List<Context> contexteNiveauTrois = subContext.getContextChildren();
			
			for (Context contexte : contexteNiveauTrois) {
				//Comptage des blocs contrat (S21.G00.40) dans le 3eme niveau de context
				if(contexte.getblockQualifiedId().equals("S21.G00.40")){
					nbcontrat++;
				} 
			}
		}
		
		return nbcontrat;
	}
}
