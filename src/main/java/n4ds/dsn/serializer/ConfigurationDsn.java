/*
 * Holds the fixed strings used to build DSN validation reports: the XML declaration values,
 * namespace and schema location, element names for the sending, declaration, company and employee
 * data, the dotted rubric and group codes with their underscore tag forms, and placeholder texts.
 * It also returns the current time as text. The class has no state and cannot be instantiated, so
 * callers only read its static members.
 */
package n4ds.dsn.serializer;

import java.sql.Timestamp;
import java.util.Date;

public final class ConfigurationDsn {

    /**
     * Placeholder text written when the rubric is not present in the file.
     */
    public static final String REPORT_BLANK_VALUE = "rubrique absente dans le fichier";

    /**
     * Placeholder text written when a rubric's label cannot be found.
     */
    public static final String REPORT_BLANK_LABEL = "rubrique inconnue";

    public static final String REPORT_XML_VERSION = "1.0";

    /**
     * DSNReportSerializer hard-codes the same UTF-8 name for its writer without referring to this
     * constant, so the declared and actual encodings stay equal only if both are changed together.
     */
    public static final String REPORT_XML_ENCODING = "UTF-8";

    /** Namespace. */
    public static final String REPORT_NS_URI = "http://www.gip-mds.fr/";
    /**
     * Prefix bound to REPORT_NS_URI in the report.
     */
    public static final String REPORT_NS_PREFIX = "gipmds";

    /** Schema d'adresse. */
    public static final String REPORT_SCHEMA_LOCATION = "http://www.gip-mds.fr/dsn_bilans_v01r08.xsd";
    /** Version du format. */
    public static final String REPORT_VERSION = "v01r08";

    /** Champ type de fichier. */
    public static final String REPORT_TYPE = "BAN";
    /** Champ profil de fichier. */
    public static final String REPORT_PROFIL = "DSN";

    /**
     * Names for the sending software and sending details, given as plain lowercase words rather
     * than rubric codes.
     */
    public static final String REPORT_RUB_NOMLOGICIEL = "nom_logiciel";
    public static final String REPORT_RUB_EDITEURLOGICIEL = "editeur_logiciel";
    public static final String REPORT_RUB_VERSIONLOGICIEL = "version_logiciel";
    public static final String REPORT_RUB_CODEENVOI = "essai_reel";
    public static final String REPORT_RUB_VERSIONNORME = "version_norme";
    public static final String REPORT_RUB_POINTDEPOT = "point_de_depot";
    public static final String REPORT_RUB_TYPEENVOI = "type_envoi";

    public static final String REPORT_RUB_SIREN = "siren";
    public static final String REPORT_RUB_NIC = "nic";
    public static final String REPORT_RUB_DECL_NATURE = "nature";
    public static final String REPORT_RUB_DECL_TYPE = "type";
    /**
     * Rubrics 003 to 005 of group S20.G00.05, which is REPORT_DECLARATION_SUBGROUP.
     */
    public static final String REPORT_RUB_DECL_FRACTION = "S20.G00.05.003";
    public static final String REPORT_RUB_DECL_ORDRE = "S20.G00.05.004";
    public static final String REPORT_RUB_DECL_MOIS = "S20.G00.05.005";
    /**
     * Has the same text as REPORT_RUB_DECLARATION_SIREN, and REPORT_RUB_ENT_NIC has the same text
     * as REPORT_RUB_NIC_SIEGE; each is a separate constant, so editing one leaves the other
     * unchanged.
     */
    public static final String REPORT_RUB_ENT_SIREN = "SIREN";
    public static final String REPORT_RUB_ENT_NIC = "nic_siege";
    /**
     * Rubric of group S21.G00.11, for which no group constant is declared here.
     */
    public static final String REPORT_RUB_ETA_NIC = "S21.G00.11.001";
    public static final String REPORT_RUB_DECLARATION_SIREN = "SIREN";
    public static final String REPORT_RUB_NIC_SIEGE = "nic_siege";
    public static final String REPORT_RUB_NIC_AFFECTATION = "nic_affectation";
    /** Rubriques S21.G00.30. */
    public static final String REPORT_RUB_SALARIE_NIR = "NIR";
    public static final String REPORT_RUB_SALARIE_NOMFAMILLE = "nom_famille";
    public static final String REPORT_RUB_SALARIE_NOMUSAGE = "nom_usage";
    public static final String REPORT_RUB_SALARIE_PRENOMS = "prenoms";
    public static final String REPORT_RUB_SALARIE_SEXE = "sexe";
    public static final String REPORT_RUB_SALARIE_DATENAISSANCE = "date_naissance";
    public static final String REPORT_RUB_SALARIE_LIEUNAISSANCE = "lieu_naissance";
    public static final String REPORT_RUB_SALARIE_PAYS = "code_pays";
    public static final String REPORT_RUB_SALARIE_MATRICULE = "matricule";
    public static final String REPORT_RUB_SALARIE_NTT = "NTT";
    public static final Object REPORT_RUB_SALARIE_DATE_DEBUT_CONTRAT = "date_debut_contrat";
    public static final Object REPORT_RUB_SALARIE_DATE_NUMERO_CONTRAT = "num_contrat";
    /** Rubriques S21.G00.40. */
    public static final String REPORT_RUB_CONTRAT_DEBUT = "S21.G00.40.001";
    /** Rubriques S21.G00.40. */
    public static final String REPORT_RUB_CONTRAT_NUM = "S21.G00.40.009";
    /** Groupes de rubriques. */
    public static final String REPORT_DECLARATION_SUBGROUP = "S20.G00.05";
    /**
     * Each rubric code begins with its group code: S21.G00.30.019 and S21.G00.30.001 both fall
     * under S21.G00.30.
     */
    public static final String REPORT_SALARIE_SUBGROUP = "S21.G00.30";
    public static final String REPORT_CONTRAT_SUBGROUP = "S21.G00.40";
    public static final String REPORT_SALARIE_MATRICULE = "S21.G00.30.019";
    public static final String REPORT_ENVOI_SUBGROUP = "S10.G00.00";
    public static final String REPORT_SALARIE_BEGIN = "S21.G00.30.001";

    /** Balises du fichier XML. */
    public static final String REPORT_DECLARATION_TAG = "S20_G00_05";
    /**
     * Each tag is its group code with the dots replaced by underscores, so S21.G00.30 becomes
     * S21_G00_30; a change to one should be matched in the other.
     */
    public static final String REPORT_SALARIE_TAG = "S21_G00_30";
    public static final String REPORT_CONTRAT_TAG = "S21_G00_40";

    /** Groupe de rubriques 'Salarie'. */
    public static final String REPORT_SALARIE_LABEL = "salarie";
    /** Groupe de rubriques 'Contrat'. */
    public static final String REPORT_CONTRATS_LABEL = "contrats";

    /**
     * Private constructor.
     */

    private ConfigurationDsn() {
    }

    /**
     * Returns java.sql.Timestamp text in the default time zone, formatted as yyyy-mm-dd
     * hh:mm:ss.f. Date has only millisecond precision, and trailing zeros are dropped from the
     * fraction, so 2 ms past a second prints as .002 and a whole second prints as .0.
     */
    public static String getTimeStamp() {
        return new Timestamp(new Date().getTime()).toString();

    }
}
