package n4ds.dsn.serializer.html;

/**
 * Enumération des types des exceptions possibles pour le produit saturne core.
 */
public enum ExceptionKind
{
	/** Erreur création projet. */
	CANNOT_CREATE_PRJ("Le cr\u00e9ation du projet %s a \u00e9chou\u00e9 (%s).", 21),
	/** Erreur préparation projet. */
	CANNOT_PERPARE_PRJ("La preparation du projet %s \u00e0 \u00e9chou\u00e9 (%s).", 22),
	/** ERREUR rafraichissement des dossiers. */
	CANNOT_REFRESH_FOLDER("Le rafaichissment des r\u00e9pertoires de validation ont \u00e9chou\u00e9.", 23),
	/**
	 * This message has no placeholder, so it is used as is whether or not arguments are given.
	 */
	CANNOT_PROCESS_SYNTACTIC_VALIDATION("La validation syntaxique a \u00e9chou\u00e9.", 24),
	/** ERREUR validation semantique. */
	CANNOT_PROCESS_SEMAMTIC_VALIDATION("La validation semantique a \u00e9chou\u00e9.", 25),
	/**
	 * This message takes exactly one argument, the file name, in the single %s.
	 */
	CANNOT_LOAD_FILE("Le chargement du fichier '%s' a \u00e9chou\u00e9.", 26),
	/**
	 * This message takes one argument, the file name, like CANNOT_LOAD_FILE.
	 */
	CANNOT_CLOSE_FILE("La fermeture du fichier '%s' a \u00e9chou\u00e9.", 27),
	/** Impossible de créer le norme descripteur. */
	CANNOT_CREATE_NORME_DESCRIPTOR("La cr\u00e9ation du norme descripteur a \u00e9chou\u00e9 : %s", 28),
	/** Impossible d'exporter en HTML, l'export HTML n'est pas encore supporté. */
	CANNOT_EXPORT_HTML("L'exportation html n'est pas encore support\u00e9.", 29),
	/** Impossible d'exporter en XML. */
	CANNOT_EXPORT_XML("L'export XML a \u00e9chou\u00e9.", 30),
	/** Impossible d'exporter le rapport du fichier courant dans un répertoire contentant. Verifier si le repertoire est valide. */
	CANNOT_EXPORT_CURRENT_REPORT("L'exportation du rapport du fichier dsn courant dans le rapport '%s' dans le r\u00e9pertoire contenteur %s a echou\u00e9. Verifier la validit\u00e9 du r\u00e9pertoire.", 31),
	/** L'exportation du fichier est incorrecte car le type d'export n'est pas supporté (XML, HTML, Texte...). */
	ERROR_UNSUPPORTED_EXPORT("L'exportation '%s' n'est pas support\u00e9.", 32),
	/** Le chemin ne correspond pas à un fichier. */
	ERROR_PATH_NOT_FILE("Le chemin '%s' ne correspond pas \u00e0 un fichier.", 33),
	/** ERREUR création du rapport. */
	ERROR_REPORT_CREATION("La creation du rapport de %s a \u00e9chou\u00e9 ( %s ).", 34),
	/**
	 * This message has no placeholder. ERROR_PROCESS_CONVERTION_FORMAT_DSN below takes the input
	 * file name.
	 */
	ERROR_PROCESS_CONVERTION("La conversion a \u00e9chou\u00e9.", 35),
	/**
	 * This message takes the input file name in its single %s.
	 */
	ERROR_PROCESS_CONVERTION_FORMAT_DSN("La validation a \u00e9t\u00e9 interrompue. Le fichier d'entr\u00e9e '%s' n'est pas un fichier DSN.", 36),
	/** ERREUR Validation semantique. */
	ERROR_VALIDATE_SEMANTIC("La validation semantique a \u00e9chou\u00e9 (%s).", 37),
	/** ERREUR Fusion des rapports. */
	ERROR_MERGE_REPORTS("La fusion des rapports a \u00e9chou\u00e9 (%s).", 38),
	/** Erreur fonctionnelle lors de l'ajout d'une nouvelle ligne dans le formater ini. */
	ERROR_FORMATER_INI_CANNOT_ADD_VALUE("L'ajout de la valeur %s est impossible. Le nombre de valeur ne doit pas \u00eatre plus grand que le nombre de titre %d.", 39),
	/** Erreur technique lors de l'initalisation du formateur ini, la taille n'est pas correcte. */
	ERROR_FORMATER_INI_NOT_EQUAL_LIST_SIZE("L'initalisation de formateur n'est pas correcte. Le nombre de %s %d et de %s %d est diff\u00e9rent", 40),
	/** Erreur technique lors de l'initalisation du formateur ini, la méthode prepareValueLineSeparator n'a pas été exécutée. */
	ERROR_FORMATER_INI_NOT_PREPARE_METHOD_EXECUTED("L'initalisation du formateur n'est pas correcte. La m\u00e9thode prepareValueLineSeparator n'a pas \u00e9t\u00e9 invoqu\u00e9", 41),
	/** Erreur technique lors de l'accès au fichier zip. */
	ERROR_ZIP_FILE_ACCESS("L'acc\u00e8s au fichier zip '%s' a \u00e9chou\u00e9 (%s).", 42),
	/** Erreur fermeture du fichier Zip si un fichier Zip à déjà été accédé. */
	CANNOT_CLOSE_ZIP_FILE("La fermeture du fichier Zip pr\u00e9c\u00e9dent '%s' a \u00e9chou\u00e9. (%s).", 43),
	/** Erreur récupération du salarié dans la déclaration. */
	ERROR_EXTRACT_SALARIE_MSG_LIST("L'extraction des salari\u00e9s du message a \u00e9chou\u00e9 (%s).", 44),
	/** Erreur lors de l'export, le template n'a pas pu être importé car le projet sur lequel est basé le template est introuvable. */
	ERROR_EXPORT_IMPORT_TEMPLATE("Le template n'a pas pu \u00eatre import\u00e9, le projet (%s) est introuvable.", 45),
	/** Erreur la validation syntaxique ne pas pu être effectué suite à un problème de configuration du type de validateur. */
	ERROR_PROCESS_SYNTACTIC_VALIDATION_PARAM("La validation syntaxique a \u00e9chou\u00e9 suite \u00e0 un probl\u00e8me de configuration du choix du type de validateur (XSD / Java).", 46),
	/** ERREUR Processus validation. */
	ERROR_PROCESS_ALL_IN_ONE("Le processus de conversion-validation a \u00e9chou\u00e9 (%s).", 47),
	/** Erreur lors de l'export, le template est mal formé. */
	ERROR_EXPORT_IMPORT_BAD_TEMPLATE("Le template d'entr\u00e9e de l'export est mal form\u00e9.", 48),
	/** Le fichier de destination n'a pu être sérialisé */
	ERROR_SERIALISATION_REPORT_HEADLESS("Le fichier de destination n'a pu \u00eatre s\u00e9rialis\u00e9", 49),
	/** Erreur technique de le process de validation */
	ERROR_TECHNIC_VALIDATION("Une erreur technique s'est produite lors de la validation. Veuillez regarder la vue erreur log pour plus de d\u00e9tails.", 50),
	/** Erreur technique lors de l'export */
	ERROR_TECHNIC_EXPORT("Une erreur technique s'est produite lors de l'export. Veuillez regarder la vue erreur log pour plus de d\u00e9tails.", 51),
	/** Erreur lors de l'ouverture de la vue ErrorLog */
	ERROR_OPENING_ERROR_LOG("Une erreur technique s'est produite lors de l'ouverture de la vue error log.", 52),
	/** Erreur lors de l'ouverture de la vue "salarié" */
	ERROR_INDIVIDUAL_VIEW_INITIALIZATION("Une erreur technique s'est produite lors de l'ouverture de la vue salari\u00e9.", 53),
	/** Erreur lors du rafraichissement de la vue "salarié" */
	ERROR_INDIVIDUAL_VIEW_REFRESH("Une erreur technique s'est produite lors du rafra\u00eechissement de la vue salari\u00e9.", 54),
	/** Erreur lors du rafraichissement de la vue "norme" */
	ERROR_NORME_VIEW_REFRESH("Une erreur technique s'est produite lors du rafra\u00eechissement de la vue norme.", 55),
	/** Erreur lors de l'ouverture de la vue "norme" */
	ERROR_NORME_VIEW_INITIALIZATION("Une erreur technique s'est produite lors de l'ouverture de la vue norme.", 56),
	/** Erreur lors du rafraichissement de la vue principale */
	ERROR_PRINCIPAL_VIEW_REFRESH("Une erreur technique s'est produite lors du rafra\u00eechissement de la vue principale.", 57),
	/** Erreur lors de l'ouverture de la vue principale */
	ERROR_PRINCIPALVIEW_INITIALIZATION("Une erreur technique s'est produite lors de l'ouverture de la vue principale.", 58),
	/** Impossible d'afficher les informations individuelles de la ligne de rapport donnée car il n'y a pas de rubrique */
	ERROR_NO_VALUE_FOR_INDIVIDUAL_FIELD("Impossible de trouver de rubrique correspondante \u00e0 celle fournie (%s) dans le message, pour l'affichage du champs individu %s", 59),
	/** Impossible de récupérer le bundle donné pour la norme donnée */
	ERROR_CANNOT_RETRIEVE_BUNDLE("Le bundle de la norme '%s' n'a pu \u00eatre r\u00e9cup\u00e9rer", 60),
	/** Impossible de sélectionner la norme donnée */
	CANNOT_SELECT_GIVEN_NORM("La norme dont l'identifiant est %s ne correspond \u00e0 aucune norme install\u00e9e. La liste des normes install\u00e9es est la suivante :", 71),
	/** Il n'y a aucune norme enregistrée */
	ERROR_NO_NORMS_REGISTERED("Il n'y a aucune norme install\u00e9e dans le produit.", 61);

	/** Message de l'erreur. */
	private String message;
	/** Code de l'erreur. */
	private int code;

	/**
	 * Each code is a fixed value set by hand. The codes in use are 21 to 61 and 71, and nothing
	 * checks that they are unique, so a new constant must take a free number.
	 */
	ExceptionKind(String message, int code)
	{
		this.message = message;
		this.code = code;
	}

	/**
	 * This value is returned by HTMLSerializerException.getCode(), where 0 means "no kind", so no
	 * constant may use 0.
	 */
	public int getCode()
	{
		return code;
	}

	/**
	 * Returns the raw template with its placeholders unfilled. For
	 * ERROR_FORMATER_INI_NOT_EQUAL_LIST_SIZE the arguments are (String, int, String, int). A
	 * non-integer in a %d slot makes String.format throw IllegalFormatConversionException.
	 */
	public String getMessage()
	{
		return message;
	}

}
