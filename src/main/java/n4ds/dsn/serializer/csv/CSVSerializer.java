/*
 * Writes a validation report tree as CSV rows through an opencsv writer, each row tagged by its
 * first cell: E for the envoi summary, G for root-level anomalies, D for each declaration and A
 * for anomaly details. serialize drives the pass from the root context captured at construction.
 * It writes the E and G rows, then hands each child context of the root to
 * serializeSecondLevelContext. That method tallies anomalies recursively into instance counters,
 * writes the D row and its sorted anomalies, then walks employee and contract contexts. The
 * counters are fields that each declaration resets before use.
 */
package n4ds.dsn.serializer.csv;

import com.opencsv.CSVWriter;

import fr.brisalor.saturne.ModelAccessor;
import fr.brisalor.saturne.report.model.Anomaly;
import fr.brisalor.saturne.report.model.Context;
import fr.brisalor.saturne.report.model.ContextField;
import fr.brisalor.saturne.validator.report.IReportLogger;
import n4ds.dsn.serializer.ConfigurationDsn;
import fr.brisalor.saturne.validator.report.impl.DsnAnomalyComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

/**
 * Serialiseur d'un {@link Context} d'analyse vers le format CSV.
 */
public class CSVSerializer {

	/**
	 * Row-type tags placed as the first cell of every row. Each is built with new String, so it is
	 * a distinct instance and comparisons against it must use equals, not ==.
	 */
	public static final String A_TYPE = new String ("A");
	public static final String D_TYPE = new String ("D");
	public static final String G_TYPE = new String ("G");
	public static final String E_TYPE = new String ("E");

	/**
	 * Every row goes through writeNext on this writer; nothing here flushes or closes it, so that
	 * stays with the caller.
	 */
	private CSVWriter writer;
	/**
	 * Weighted anomaly sums for the declaration being written, filled by
	 * calculatesBlockingAndNoBlockingAnomaliesNumbers and copied into the D row's last two cells.
	 */
	private int nb_ano_bloquante;
	private int nb_ano_nonbloquante;

	private int nbAnoBloquante;
	private int nbAnoNonbloquante;

	/**
	 * Root of the report: its fields feed the E row, its anomalies the G rows, and its children
	 * are the declarations.
	 */
	private final Context report;
	/**
	 * Kept for the validation id custom attribute and for the context descriptor that
	 * calculateSubContextNumber queries.
	 */
	private final IReportLogger reportLogger;
	/**
	 * Only read for the standard description written as the product version cell of the E row.
	 */
	private ModelAccessor accessor;

	/**
	 * Construit une instance du serialiseur.
	 * Ce serialiseur permets une exportation des anomalies en fonction de la DSN en format.csv
	 * @param writer l'outil d'écriture en format csv
	 * @param reportLogger le rapport d'anomalie de la DSN.
	 * @param accessor
	 *            renvoie un modèle contenant toutes les informations nécessaire à la construction des DSN respectives.
	 */
	public CSVSerializer(CSVWriter writer,IReportLogger reportLogger, ModelAccessor accessor) {
		this.writer = writer;
		// The root context is fetched here rather than in serialize, so the logger must already
		// hold its report when the serializer is built.
		this.report = reportLogger.getReport().getRootContext();
		this.reportLogger = reportLogger;
		this.accessor = accessor;
	}

	/**
	 * Serialise les informations de validation en format csv.
	 */
	public void serialize() throws XMLStreamException {


		// Output order is one E row, then one G row per envoi anomaly, then for each declaration a
		// D row, its own A rows, and its employees' A rows. Readers of the file depend on this sequence.
		serializeEnvoiIdentification();
		// One G row per root anomaly, in list order; unlike declaration anomalies these are not
		// sorted first.
		serializeEnvoiAnomalies();

		List<Context> declarations = report.getContextChildren();

		for (Context secondLevelContext : declarations) {

			serializeSecondLevelContext(secondLevelContext);
		}
	}

	/**
	 * Writes one declaration: its D row, then its own anomalies as A rows, then the A rows of each
	 * employee and of that employee's contracts.
	 */
	private void serializeSecondLevelContext(Context secondLevelContext) {

		List<ContextField> categories = secondLevelContext.getContextFields();
		// The context rank becomes the D row's second cell.
		String rangDeclaration = Integer.toString(secondLevelContext.getRank());
		// Reset before tallying; without it the blocking and non-blocking sums of the previous
		// declaration would carry into this D row.
		nbAnoBloquante = 0;
		nbAnoNonbloquante = 0;
		nb_ano_bloquante = 0;
		nb_ano_nonbloquante = 0;

		// Starting at level 2, the recursion visits this context, its children at level 3 and
		// their children at level 4, which do not descend further, so three levels are counted.
		this.calculatesBlockingAndNoBlockingAnomaliesNumbers(secondLevelContext,2);

		List<String> strlistDeclaration = new ArrayList<>();

		String rang_declaration = "";
		String nature_declaration = "";
		String type_declaration = "";
		String fraction_declaration = "";
		String mois_declaration = "";
		String ordre_declaration = "";

		String SIREN_entreprise =""; 
		String NIC_entreprise = "";
		String NIC_etablissement = ""; 
		String etatDeclaration = "";
		int nb_salarie = 0 ;

		rang_declaration = rangDeclaration;

		// These three fields are matched by exact case and kept as references, their values read
		// after the loop; if a name repeats, the last field wins.
		ContextField contextFieldSiren = null;
		ContextField contextFieldNicSiege = null;
		ContextField contextFieldNicAffection = null;

		for (ContextField contextField : categories) {

			if(contextField.getReportSerializationName().equals("nic_siege")) {

				contextFieldNicSiege = contextField;
				continue;
			}
			else if(contextField.getReportSerializationName().equals("nic_affectation")) {

				contextFieldNicAffection = contextField;			
				continue;

			}
			else if(contextField.getReportSerializationName().equals("SIREN")) {

				contextFieldSiren = contextField;
				continue;

			}

			// Other header fields match case-insensitively, so "NATURE" and "nature" both fill the
			// nature cell; a later duplicate overwrites an earlier one.
			if (contextField.getReportSerializationName().equalsIgnoreCase("nature")) {

				nature_declaration = contextField.getValue() ;

			}
			if (contextField.getReportSerializationName().equalsIgnoreCase("type")) {

				type_declaration = contextField.getValue() ;

			}
			if (contextField.getReportSerializationName().equalsIgnoreCase("ordre")) {

				ordre_declaration = contextField.getValue() ;

			}
			if (contextField.getReportSerializationName().equalsIgnoreCase("fraction")) {

				fraction_declaration = contextField.getValue() ;

			}
			if (contextField.getReportSerializationName().equalsIgnoreCase("mois")) {

				mois_declaration = contextField.getValue() ;

			}
		}		

		// A missing field yields an empty cell, keeping the D row at a fixed width.
		if (contextFieldSiren == null) {
			SIREN_entreprise = "";
		} else {
			SIREN_entreprise = contextFieldSiren.getValue();
		}
		
		if (contextFieldNicSiege == null) {
			
			NIC_entreprise = "";
		} else {
			NIC_entreprise = contextFieldNicSiege.getValue();
		}


		if (contextFieldNicAffection == null) {
			
			NIC_etablissement = "";
		} else {
			NIC_etablissement = contextFieldNicAffection.getValue();
		}
		// OK needs three things: zero weighted blocking anomalies, a valid context, and a root
		// anomaly list whose last code is not "LIM000". A valid declaration with only non-blocking
		// anomalies still becomes KO if the root's last anomaly has that code.
		if(nb_ano_bloquante == 0 &&  secondLevelContext.isValid() && !(report.getAnomalies().size()>0 && "LIM000".equals(report.getAnomalies().get(report.getAnomalies().size()-1).getCode()))){

			etatDeclaration = "OK";

		}else {

			etatDeclaration = "KO";
		}

		// The D row has fourteen cells: tag, rank, nature, type, fraction, ordre, mois, SIREN,
		// head-office NIC, assignment NIC, state, employee count, blocking sum, non-blocking sum.
		strlistDeclaration.add(D_TYPE);
		strlistDeclaration.add(rang_declaration);
		strlistDeclaration.add(nature_declaration);
		strlistDeclaration.add(type_declaration);
		strlistDeclaration.add(fraction_declaration);
		strlistDeclaration.add(ordre_declaration);
		strlistDeclaration.add(mois_declaration);
		strlistDeclaration.add(SIREN_entreprise);
		strlistDeclaration.add(NIC_entreprise);
		strlistDeclaration.add(NIC_etablissement);
		strlistDeclaration.add(etatDeclaration);
		strlistDeclaration.add(Integer.toString(nb_salarie));
		strlistDeclaration.add(Integer.toString(nb_ano_bloquante));
		strlistDeclaration.add(Integer.toString(nb_ano_nonbloquante));

		// writeNext takes an array, hence the list conversion for every row.
		writer.writeNext(this.list_To_tabString(strlistDeclaration));		
		strlistDeclaration.clear();

		// get number of sub context in this second level context
		Map<String, Integer> reportSerializationNameToNumberInContext =
				calculateSubContextNumber(secondLevelContext);
		// The check runs after the D row is written, so an exception here leaves that row already
		// in the output.
		if (reportSerializationNameToNumberInContext.isEmpty()) {
			throw new IllegalStateException(
					"The norm model should have a third level context for the second level one.");
		}
		// Takes whichever key the HashMap yields first; with several sub-context names the choice
		// follows hash order, not model order.
		String thirdLevelContextReportSerializationName =
				reportSerializationNameToNumberInContext.keySet().iterator().next();

		List<Anomaly> anomalies = secondLevelContext.getAnomalies();
		// Declaration anomalies are ordered by DsnAnomalyComparator before writing, so A rows do
		// not follow detection order.
		Collections.sort(anomalies, new DsnAnomalyComparator());

		for (Anomaly currentAnomaly : anomalies) {

			String code ="";
			String categorie = "";
			String message = "";
			String numero_ligne = "";
			String rubrique_id = "";
			String rubrique_libelle = "";
			String rubrique_valeur = "";

			List<String> strlistAnomalieStructure = new ArrayList<>();

			// Null and empty codes both end as an empty cell.
			if(currentAnomaly.getCode() == null || "".equals(currentAnomaly.getCode())){

				code = "";

			}else {

				code=currentAnomaly.getCode();
			}

			if(!currentAnomaly.isBlocking()) {

				categorie = "non-bloquant";
			}else {

				categorie = "bloquant";
			}

			if(currentAnomaly.getMessage()== null || "".equals(currentAnomaly.getMessage())) {

				message = "";

			}else {

				message = currentAnomaly.getMessage();
			}

			// The line number is written even when it is 0, unlike G rows; getFieldLocalizer must
			// not return null here.
			numero_ligne = String.valueOf(currentAnomaly.getFieldLocalizer().getLineNumber());

			currentAnomaly.getNumber();

			if(currentAnomaly.getFieldId() != null) {

				rubrique_id = currentAnomaly.getFieldId();
			}

			if(currentAnomaly.getFieldLabel() != null) {

				rubrique_libelle = currentAnomaly.getFieldLabel();
			}

			if( currentAnomaly.getFieldValue() != null) {

				rubrique_valeur = currentAnomaly.getFieldValue();
			}


			// Declaration-level A rows stop at eight cells, while employee and contract A rows
			// append eleven identity cells after the same eight.
			strlistAnomalieStructure.add(A_TYPE );
			strlistAnomalieStructure.add(code);
			strlistAnomalieStructure.add(categorie);
			strlistAnomalieStructure.add(message);
			strlistAnomalieStructure.add(numero_ligne);
			strlistAnomalieStructure.add(rubrique_id);
			strlistAnomalieStructure.add(rubrique_libelle);
			strlistAnomalieStructure.add(rubrique_valeur);

			writer.writeNext(this.list_To_tabString(strlistAnomalieStructure));		
			strlistAnomalieStructure.clear();

		}
		// For each employee, its own anomalies are written first, then those of each contract
		// child, each contract row carrying that employee's identity.
		List<Context> employeeContexts = secondLevelContext.getContextChildren();

		for (Context employeeContext : employeeContexts) {


			serializesDeclarationAnomalies(thirdLevelContextReportSerializationName, employeeContext, null);
			List<Context> contractContexts = employeeContext.getContextChildren();
			for (Context contractContext : contractContexts) {
				serializesDeclarationAnomalies(thirdLevelContextReportSerializationName, employeeContext, contractContext);				   
			}
		}
	}

	/**
	 * Sums getNumber rather than counting entries, so two blocking anomalies with numbers 3 and 1
	 * add 4 to nb_ano_bloquante.
	 */
	private void calculatesBlockingAndNoBlockingAnomaliesNumbers(Context secondLevelContext, int level) {

		List<Anomaly> anomalies = secondLevelContext.getAnomalies();
		for (Anomaly anomaly : anomalies) {
			if(anomaly.isBlocking()){
				nb_ano_bloquante +=  anomaly.getNumber() ;
			}
			else{
				nb_ano_nonbloquante +=  anomaly.getNumber() ;
			}
		}		

		// The level guard bounds the depth: called with 2, children run at 3 and grandchildren at
		// 4, where the guard stops further recursion.
		if(level <= 3) {

			List<Context> subContexts = secondLevelContext.getContextChildren();
			for (Context context : subContexts) {
				calculatesBlockingAndNoBlockingAnomaliesNumbers(context, level+1);
			}
		}
	}

	/**
	 * Counts list entries at every depth without using getNumber, so an anomaly with number 3
	 * counts 1 here but 3 in the D row tally.
	 */
	private int calculateDeclarationAnomaliesNumber(Context context) {

		int anomaliesNumber = context.getAnomalies().size();

		List<Context> contextChildren = context.getContextChildren();
		for (Context subContext : contextChildren) {

			anomaliesNumber += calculateDeclarationAnomaliesNumber(subContext);
		}



		return anomaliesNumber;
	}

	/**
	 * Counts the grandchildren of the root: two declarations with three and four children give 7.
	 */
	private int getThirdLevelContextNumber(Context rootContext) {

		List<Context> subContexts = rootContext.getContextChildren();
		int thirdLevelContextNumber = 0;
		for (Context subContext : subContexts) {

			thirdLevelContextNumber += subContext.getContextChildren().size();
		}

		return thirdLevelContextNumber;
	}

	/**
	 * Builds the E row from root fields, root validity and anomaly totals over the whole tree.
	 */
	private void serializeEnvoiIdentification() {


		List<Context> declarations = report.getContextChildren();

		// Nombre d'anomalies des déclarations
		int nbAnoDeclaration = 0;
		for (Context context : declarations) {

			nbAnoDeclaration += calculateDeclarationAnomaliesNumber(context);

		}
		int nbAnoEnvoi = 0;
		// Nombre d'anomalies de l'envoi
		List<Anomaly> envoiAnomalies = report.getAnomalies();
		for (Anomaly anomaly : envoiAnomalies) {
			// The envoi total sums getNumber: root anomalies numbered 2 and 1 give 3.
			nbAnoEnvoi+=anomaly.getNumber();									
		}

		//toutes les anomalies
		int nbAnoTotal = nbAnoEnvoi + nbAnoDeclaration;

		List<String> strlistEnvoie = new ArrayList<>();

		List<ContextField> categories = report.getContextFields();

		String version_norme ="";
		String version_produit = "";
		// The timestamp comes from ConfigurationDsn when the row is built, not from the report.
		String horodatage = ConfigurationDsn.getTimeStamp();
		String point_de_depot ="";
		String type_envoi ="";
		String essai_reel ="";
		String emetteur_siren ="";
		String emetteur_nic ="";
		String emetteur_siret = "";
		String nom_logiciel = "";
		String editeur_logiciel = "";
		String etat_envoi = "";

		// Field names here match by exact case, and null values are skipped so the cell keeps its
		// previous or empty value.
		for (ContextField category : categories){
			if (category.getReportSerializationName().equals("version_norme") 
					&& !(null==category.getValue())) {
				version_norme=category.getValue();
			}
			// The description is read on each field iteration; with no root fields the product
			// version stays empty.
			if (!(null==accessor.getStandard().getDescription())) {
				version_produit=accessor.getStandard().getDescription();
			}
			if (category.getReportSerializationName().equals("point_de_depot") 
					&& !(null==category.getValue())) {
				point_de_depot=category.getValue();
				// continue skips the remaining checks once a field has matched.
				continue;
			}
			if (category.getReportSerializationName().equals("type_envoi") 
					&& !(null==category.getValue())) {
				type_envoi=category.getValue();
				continue;
			}
			if (category.getReportSerializationName().equals("essai_reel") 
					&& !(null==category.getValue())) {
				essai_reel=category.getValue();
				continue;
			}
			if (category.getReportSerializationName().equals("siren") 
					&& !(null==category.getValue())) {
				emetteur_siren=category.getValue();
				continue;
			}
			if (category.getReportSerializationName().equals("nic") 
					&& !(null==category.getValue())) {
				emetteur_nic=category.getValue();
				continue;
			}
			if (category.getReportSerializationName().equals("nom_logiciel") 
					&& !(null==category.getValue())) {
				nom_logiciel=category.getValue();
				continue;
			}
			if (category.getReportSerializationName().equals("editeur_logiciel") 
					&& !(null==category.getValue())) {
				editeur_logiciel=category.getValue();
				continue;
			}
		}

		strlistEnvoie.add(E_TYPE);	
		// The validation id comes from a custom attribute stored on the report logger under this
		// key.
		strlistEnvoie.add(reportLogger.getCustomAttributeValue("fr.brisalor.saturne.validator.report.validationIdAttributeKey"));	
		// Optional cells are dropped when empty rather than left blank, so the E row's width
		// varies: a missing version_norme shifts every later cell one column left.
		if(!version_norme.equals("")) {

			strlistEnvoie.add(version_norme);
		}
		strlistEnvoie.add(version_produit);
		strlistEnvoie.add(horodatage);
		if(!point_de_depot.equals("")) {

			strlistEnvoie.add(point_de_depot);
		}
		if(!type_envoi.equals("")) {

			strlistEnvoie.add(type_envoi);
		}
		if(!essai_reel.equals("")) {

			strlistEnvoie.add(essai_reel);
		}

		// The SIRET cell is always present: SIREN followed by NIC, or empty when both are empty.
		emetteur_siret = emetteur_siren.concat(emetteur_nic);

		strlistEnvoie.add(emetteur_siret);
		if(!nom_logiciel.equals("")) {

			strlistEnvoie.add(nom_logiciel);
		}

		// Unlike the D row, the envoi state depends only on the root's validity, with no
		// anomaly-code check.
		if(report.isValid()) {

			etat_envoi = "OK";

		}else {

			etat_envoi = "KO";
		}

		strlistEnvoie.add(etat_envoi);
		// Closing counts: declarations, contexts two levels below the root, envoi anomalies,
		// declaration anomalies and the total.
		strlistEnvoie.add(Integer.toString(declarations.size()));
		strlistEnvoie.add(Integer.toString(this.getThirdLevelContextNumber(report)));
		strlistEnvoie.add(Integer.toString(nbAnoEnvoi));
		strlistEnvoie.add(Integer.toString(nbAnoDeclaration));
		strlistEnvoie.add(Integer.toString(nbAnoTotal));

		writer.writeNext(this.list_To_tabString(strlistEnvoie));	

	}

	/**
	 * Writes one eight-cell G row per root anomaly, using the same columns as a declaration-level
	 * A row.
	 */
	private void serializeEnvoiAnomalies() {

		for (Anomaly anomaly : report.getAnomalies()) {

			List<String> strlistEnvoiAnomalie = new ArrayList<>();

			String code ="";
			String categorie = "";
			String message = "";
			String numero_ligne = "";
			String rubrique_id = "";
			String rubrique_libelle = "";
			String rubrique_valeur = "";

			// Code and message are copied as returned, without the null-to-empty step applied to A
			// rows.
			code = anomaly.getCode();

			if(!anomaly.isBlocking()) {

				categorie = "non-bloquant";
			}else {

				categorie="bloquant";
			}

			message = anomaly.getMessage();

			// A line number of 0 gives an empty cell here, whereas A rows write "0".
			if(!(0 == anomaly.getFieldLocalizer().getLineNumber())) {

				numero_ligne = Integer.toString(anomaly.getFieldLocalizer().getLineNumber());
			}

			if(!(null==anomaly.getFieldId())) {

				rubrique_id = anomaly.getFieldId();
			}

			if(!(null==anomaly.getFieldLabel())) {

				rubrique_libelle = anomaly.getFieldLabel();
			}

			if(!(null==anomaly.getFieldValue())) {

				rubrique_valeur = anomaly.getFieldValue();
			}

			strlistEnvoiAnomalie.add(G_TYPE);
			strlistEnvoiAnomalie.add(code);
			strlistEnvoiAnomalie.add(categorie);
			strlistEnvoiAnomalie.add(message);
			strlistEnvoiAnomalie.add(numero_ligne);
			strlistEnvoiAnomalie.add(rubrique_id);
			strlistEnvoiAnomalie.add(rubrique_libelle);
			strlistEnvoiAnomalie.add(rubrique_valeur);

			writer.writeNext(this.list_To_tabString(strlistEnvoiAnomalie));		
			strlistEnvoiAnomalie.clear();
		}
		
	}

	/**
	 * The pre-sized array is filled by toArray and returned as is.
	 */
	private String[] list_To_tabString(List<String> strlist) {
		String[] strarray = new String[strlist.size()];
		return strlist.toArray(strarray);
	}

	/**
	 * Retourne le nombre de sous contexte pour un contexte donné.
	 * 
	 * @param context
	 *            un contexte du modèle.
	 * @return une table indicé par : la clé est la valeur de l'attribut serialize dans
	 *         le modèle et la valeur est le nombre de sous contextes associé au contexte
	 *         pour ce nom de contexte.
	 */
	private Map<String, Integer> calculateSubContextNumber(Context context) {
		// Seeds a zero count for every direct sub-context name the descriptor lists, then adds one
		// per child by name; a descriptor listing {"salarie"} with three children so named gives
		// {"salarie"=3}. A child whose name was not seeded makes get return null, and intValue
		// then throws NullPointerException.
		List<Context> contextChildren = context.getContextChildren();

		Map<String, Integer> contextSerialisationNameToContextNumber = new HashMap<>();

		// Récupération des différents cas de contextes fils !
		Set<String> directSubContextSerializationNames =
				this.reportLogger.geReportContextDescriptor().getDirectSubContextSerializationNames(context);
		for (String directSubContextSerializationName : directSubContextSerializationNames) {

			contextSerialisationNameToContextNumber.put(directSubContextSerializationName, new Integer(0));
		}

		for (Context subcontext : contextChildren) {
			Integer subContextNumber =
					contextSerialisationNameToContextNumber.get(subcontext.getName());
			contextSerialisationNameToContextNumber.put(
					subcontext.getName(),
					new Integer(subContextNumber.intValue() + 1));
		}
		return contextSerialisationNameToContextNumber;
	}

	/**
	 * With a null contract the employee's own anomalies are written; otherwise the contract's
	 * anomalies are written alongside the employee's identification.
	 */
	private void serializesDeclarationAnomalies(String contextReportSerializationName, 
			Context employeeContext,
			Context contractContext) {


		List<ContextField> employeeContextFields = employeeContext.getContextFields();

		List<Anomaly> anomalies;
		if (contractContext == null){

			anomalies = employeeContext.getAnomalies();
		} else {

			anomalies = contractContext.getAnomalies();
		}

		for (Anomaly currentAnomaly : anomalies) {

			String nir = "";
			String nomUsage = "";
			String nomFamille = ""; 
			String prenoms = "";
			String sexe = "";
			String dateNaissance = "";
			String lieuNaissance = "";
			String codePays = "";
			String matricule = "";
			String rang = "";
			String ntt = "";

			String dateDebutContrat = "";
			String numeroContrat = "";

			String codeAnomalie="";
			String bloquantAnomalie = "";
			String messageAnomalie = "";
			String numeroLigneAnomalie = "";
			String rubriqueDeclenchante = "";
			String rubriqueLibelle = "";
			String valeur = "";

			List<String> strlistAnomalie = new ArrayList<>();

			if( null==currentAnomaly.getCode() || "".equals(currentAnomaly.getCode()) ) {

				codeAnomalie = "";
			}else {

				codeAnomalie = currentAnomaly.getCode();
			}

			if(!currentAnomaly.isBlocking())    {

				bloquantAnomalie = "non-bloquant";
			}
			else{

				bloquantAnomalie = "bloquant";
			}

			if(currentAnomaly.getMessage() == null ||  "".equals(currentAnomaly.getMessage())) {

				messageAnomalie = "";

			}else {

				messageAnomalie = currentAnomaly.getMessage(); 
			}

			// The line number is always written, 0 included.
			numeroLigneAnomalie = String.valueOf(currentAnomaly.getFieldLocalizer().getLineNumber());

			if(currentAnomaly.getFieldId() !=null ) {

				rubriqueDeclenchante = currentAnomaly.getFieldId();

			}
			if(currentAnomaly.getFieldLabel() != null) {

				rubriqueLibelle = currentAnomaly.getFieldLabel();

			}
			if(currentAnomaly.getFieldValue() != null) {

				valeur = currentAnomaly.getFieldValue();

			}

			// Identity and contract cells are filled only when the anomaly names a field;
			// otherwise rank and all identity cells stay empty.
			if(null !=currentAnomaly.getFieldId()) {

				rang = String.valueOf(employeeContext.getRank());

				// Matches are exact-case; null values are skipped and a repeated field name
				// overwrites the earlier value.
				for (ContextField employeeContextField : employeeContextFields) {

					if(employeeContextField.getReportSerializationName().equals("NIR") 
							&& !(null==employeeContextField.getValue())) {

						nir = employeeContextField.getValue();                      

					}

					if(employeeContextField.getReportSerializationName().equals("nom_usage") 
							&& !(null==employeeContextField.getValue())) {

						nomUsage = employeeContextField.getValue();

					}

					if(employeeContextField.getReportSerializationName().equals("nom_famille") 
							&& !(null==employeeContextField.getValue())) {

						nomFamille = employeeContextField.getValue();

					}

					if(employeeContextField.getReportSerializationName().equals("prenoms") &&
							!(null==employeeContextField.getValue())) {

						prenoms = employeeContextField.getValue();

					}

					if(employeeContextField.getReportSerializationName().equals("sexe") &&
							!(null==employeeContextField.getValue())) {

						sexe = employeeContextField.getValue();

					}

					if(employeeContextField.getReportSerializationName().equals("date_naissance") 
							&& !(null==employeeContextField.getValue())) {

						dateNaissance = employeeContextField.getValue();

					}

					if(employeeContextField.getReportSerializationName().equals("lieu_naissance") 
							&& !(null == employeeContextField.getValue())) {
						lieuNaissance = employeeContextField.getValue();

					}

					if(employeeContextField.getReportSerializationName().equals("code_pays") 
							&& !(null==employeeContextField.getValue())) {

						codePays = employeeContextField.getValue();

					}

					if(employeeContextField.getReportSerializationName().equals("matricule") 
							&& !(null==employeeContextField.getValue())) {

						matricule = employeeContextField.getValue();

					}

					if(employeeContextField.getReportSerializationName().equals("NTT") 
							&& !(null==employeeContextField.getValue())) {

						ntt = employeeContextField.getValue();
					}
				}

				// Contract start date and number come only from a contract context, matched
				// against names defined in ConfigurationDsn.
				if(!(null==contractContext)) {

					List<ContextField> contractContextFields = contractContext.getContextFields();

					for (ContextField field : contractContextFields) {

						if(field.getReportSerializationName().equals(ConfigurationDsn.REPORT_RUB_SALARIE_DATE_DEBUT_CONTRAT) && !(null==field.getValue())) {

							dateDebutContrat = field.getValue();
						}
						if(field.getReportSerializationName().equals(ConfigurationDsn.REPORT_RUB_SALARIE_DATE_NUMERO_CONTRAT) && !(null==field.getValue())) {

							numeroContrat = field.getValue();
						}
					}	
				}
			}

			// Nineteen cells: the eight anomaly cells, then NIR, family name, usage name, first
			// names, sex, birth date, birthplace, matricule, rank, contract start date and
			// contract number.
			strlistAnomalie.add(A_TYPE);
			strlistAnomalie.add(codeAnomalie);
			strlistAnomalie.add(bloquantAnomalie);
			strlistAnomalie.add(messageAnomalie);
			strlistAnomalie.add(numeroLigneAnomalie);
			strlistAnomalie.add(rubriqueDeclenchante);
			strlistAnomalie.add(rubriqueLibelle);
			strlistAnomalie.add(valeur);
			strlistAnomalie.add(nir);
			strlistAnomalie.add(nomFamille);
			strlistAnomalie.add(nomUsage);
			strlistAnomalie.add(prenoms);
			strlistAnomalie.add(sexe); 
			strlistAnomalie.add(dateNaissance);
			strlistAnomalie.add(lieuNaissance);
			strlistAnomalie.add(matricule);
			strlistAnomalie.add(rang);
			strlistAnomalie.add(dateDebutContrat);
			strlistAnomalie.add(numeroContrat);

			writer.writeNext(this.list_To_tabString(strlistAnomalie));		
			strlistAnomalie.clear();	
		}

	}
}
