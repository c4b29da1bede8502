package n4ds.dsn.p03v01.common;

import fr.brisalor.saturne.dsl.runtime.BuiltinFunctions;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import n4ds.dsn.p03v01.all.StdIdxBlocksFields.S20_G00_05;
import n4ds.dsn.p03v01.all.StdIdxBlocksFields.S21_G00_06;
import n4ds.dsn.p03v01.all.StdIdxBlocksFields.S21_G00_11;
import n4ds.dsn.p03v01.all.StdIdxBlocksFields.S21_G00_30;
import n4ds.dsn.p03v01.all.StdIdxBlocksFields.S21_G00_40;

public class ExternalFunctions {

	public static boolean isSiren(String value) {
		// retour positif si la valeur de la variable passée est null
		return value == null ? true : ExternalFunctions.isLuhnValid(value,9);
	}

	public static boolean isSiren(IMessageFieldAlphanum value) {
		return isSiren(BuiltinFunctions.getValueOfMessageFieldAlphanum(value));
	}

	public static boolean isSiret_WithSirenNic(String siren, String nic) {
		// A missing SIREN or NIC leaves nothing to check, so it passes.
		if (siren != null && nic != null) {
			return isSiret(siren + nic);
		} else {
			return true;
		}
	}

	public static boolean isSiret_WithSirenNic(IMessageFieldAlphanum siren, IMessageFieldAlphanum nic) {
		return isSiret_WithSirenNic(BuiltinFunctions.getValueOfMessageFieldAlphanum(siren),
				BuiltinFunctions.getValueOfMessageFieldAlphanum(nic));
	}

	public static boolean isSiret(String siret) {
		boolean retVal = false;
		// retour positif si la valeur de la variable passée est null
		if (siret != null) {
			retVal = ExternalFunctions.isLuhnValid(siret,14);
			// For values starting with 356000000 that fail the Luhn check, a second rule applies:
			// the sum of all digits must be a multiple of 5.
			if (!retVal && siret.startsWith("356000000")) {
				int sum = 0;
				for (int i=0; i < siret.length(); i++) {
					sum += Character.digit(siret.charAt(i), 10);
				}
				retVal = sum % 5 == 0;
			}
		} else {
			retVal = true;
		}
		return retVal;
	}

	public static boolean isSiret(IMessageFieldAlphanum siret) {
		return isSiret(BuiltinFunctions.getValueOfMessageFieldAlphanum(siret));
	}

	public static boolean isSiretAgircArrco(String siret) {
		// Unlike isSiret, a null value is rejected here, because a specific organisation is
		// required.
		return siret == null ? false : ExternalFunctions.isSiret(siret) && siret.startsWith("442542023");
	}

	public static boolean isSiretCAMIEG(String siret) {
		return siret == null ? false : siret.equals("49914777500013");
	}

	public static boolean isSiretCCVRP(String siret) {
		return siret == null ? false : siret.equals("78480958400013");
	}

	public static boolean isSiretCNIEG(String siret) {
		return siret == null ? false : siret.equals("47865038500014");
	}

	public static boolean isSiretCRPCEN(String siret) {
		return siret == null ? false : siret.equals("77567188600064");
	}

	public static boolean isSiretCRPNPAC(String siret) {
		return siret == null ? false : siret.equals("78542230400192");
	}

	public static boolean isSiretPoleEmploi(String siret) {
		return siret == null ? false : ExternalFunctions.isSiret(siret) && siret.startsWith("130005481");
	}

	public static boolean isSiretIRCANTEC(String siret) {
		return siret == null ? false : ExternalFunctions.isSiret(siret) && siret.startsWith("784301525");
	}
	public static boolean isSiretCongesSpectacle(String siret) {
		return siret == null ? false : ExternalFunctions.isSiret(siret) && siret.startsWith("448323758");
	}

	public static boolean isDsnBirthday(String date) {
		//Un collaborateur né l'année de la DSN doit être accepté (une DSN se projette par rapport à une période,
		//il n'est pas impossible qu'un collaborateur soit né en cours de période)

		boolean retVal = false;
		// retour négatif si la valeur de la variable passée n'est pas une date contenant l'année en dernier
		if (date != null && date.length()>=4) {
			try {
				// Everything after the fourth character is read as the year, so a ddMMyyyy value
				// gives its yyyy part. A string of exactly four characters yields an empty year
				// and is rejected.
				int birthYear = Integer.parseInt(date.substring(4));
				Calendar curDate = Calendar.getInstance();
				int curYear = curDate.get(Calendar.YEAR);
				//La date ne peut être antérieure à l'année courante - 120 ans et postérieure à l'année courante
				retVal = (curYear - 120) < birthYear && birthYear <= curYear;
			} catch( NumberFormatException e ) {
				// Nothing to do, means that the year part was not a valid numerical integer
			}
		}
		return retVal;
	}

	public static boolean isDsnBirthday(IMessageFieldAlphanum date) {
		return isDsnBirthday(BuiltinFunctions.getValueOfMessageFieldAlphanum(date));
	}

	public static boolean isDsnBirthdayDate(java.util.Date date) {
		//Un collaborateur né l'année de la DSN doit être accepté (une DSN se projette par rapport à une période,
		//il n'est pas impossible qu'un collaborateur soit né en cours de période)

		boolean retVal = false;
		if (date != null) {
			try {
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				int birthYear = cal.get(Calendar.YEAR);
				Calendar curDate = Calendar.getInstance();
				int curYear = curDate.get(Calendar.YEAR);
				//La date ne peut être antérieure à l'année courante - 120 ans et postérieure à l'année courante
				retVal = (curYear - 120) < birthYear && birthYear <= curYear;
			} catch( NumberFormatException e ) {
			}
		}
		return retVal;
	}

	public static boolean isDsnBirthdayDate(IMessageFieldDate date) {
		return isDsnBirthdayDate(BuiltinFunctions.getValueOfMessageFieldDate(date));
	}

	public static boolean alternateOverlap(java.util.Date d1, java.util.Date f11, java.util.Date f12, java.util.Date d2, java.util.Date f21, java.util.Date f22) {
		// Each period needs a start and at least one end. The first end date is used, and the
		// second is the fallback when the first is null.
		if (d1 != null && d2 != null && (f11 != null || f12 != null) && (f21 != null || f22 != null)){
			if (f11 == null) {
				f11 = f12;
			}
			if (f21 == null) {
				f21 = f22;
			}
			return BuiltinFunctions.overlapPeriod(d1, f11, d2, f21);
		} else {
			return false;
		}
	}

	/**
	 * On fait remonter le 'i' en 'I'
	 */
	private static char getEmployLabelValue(char c) {
		return c == 'i' ? Character.toUpperCase(c) : c;
	}

	public static boolean isEmployLabel(String label) {
		boolean retVal = true;

		if (label != null && label.length()>0) {
			// On considère qu'une chaine normée est une chaine commençant par un
			// caractère alphanumérique dont la répétition d'un même caractère n'excède pas
			// 2, sauf pour 'I' dont on autorise une suite de 3 ; les chiffres ne sont pas limités
			char m = ExternalFunctions.getEmployLabelValue(label.charAt(0));
			retVal = Character.isLetterOrDigit(m);
			int repeatCount = 1;
			// 'i' and 'I' count as the same character for runs, but other letters are
			// case-sensitive, so "aA" is not a run. "III" passes and "IIII" fails, "aaa" fails,
			// and digits may repeat without limit. A null or empty label passes.
			for(int i = 1; retVal &&  i < label.length(); i++) {
				char c = ExternalFunctions.getEmployLabelValue(label.charAt(i));
				if (c == m && !Character.isDigit(c)) {
					repeatCount++;
					retVal = repeatCount <= (m == 'I' ? 3 : 2);
				} else {
					m = c;
					repeatCount = 1;
				}
			}
		}
		return retVal;
	}

	public static boolean isEmployLabel(IMessageFieldAlphanum label) {
		return isEmployLabel(BuiltinFunctions.getValueOfMessageFieldAlphanum(label));
	}

	public static String toLowerCase(String value) {
		// Null gives an empty string. Lower-casing uses the JVM default locale.
		if (value == null || value.equalsIgnoreCase("")) {
			return "";
		} else {
			return value.toLowerCase();
		}
	}

	public static String toLowerCase(IMessageFieldAlphanum value) {
		return toLowerCase(BuiltinFunctions.getValueOfMessageFieldAlphanum(value));
	}

	public static boolean isIban(String iban) {
		boolean retVal = true;
		// retour positif si la valeur de la variable passée est null
		if (iban != null) {
			String countryCode = iban.length() >= 2 ? iban.substring(0, 2) : "";
			int expectedLength = getExpectedLengthByCountry(countryCode);
			// The length check counts every character, separators included, so a spaced IBAN fails
			// here even though separators after the first four characters are skipped below. An
			// unknown country gives -1, which no length can match.
			retVal = iban.length() == expectedLength;
			if (retVal) {
				StringBuilder dgIban = new StringBuilder(iban.length());
				for(char currentChar : iban.substring(4).toCharArray()) {
					int value = Character.digit(currentChar, 36);
					// Discard all non alphanumeric characters
					if (value >= 0) {
						dgIban.append(value);
					}
				}
				for(char currentChar : iban.substring(0, 4).toCharArray()) {
					dgIban.append(Character.digit(currentChar, 36));
				}
				// Standard IBAN check: the first four characters move to the end, every letter
				// becomes its base-36 value (A=10 … Z=35), and the resulting number must leave
				// remainder 1 modulo 97. For example, an IBAN starting "FR76" ends its digit
				// string with "152776".
				retVal = new BigDecimal(dgIban.toString()).remainder(new BigDecimal(97)).intValue() == 1;
			}
		}
		return retVal;
	}

	public static boolean isIban(IMessageFieldAlphanum iban) {
		return isIban(BuiltinFunctions.getValueOfMessageFieldAlphanum(iban));
	}

	private static int getExpectedLengthByCountry(String countryCode) {
		switch (countryCode) {
		case "AD": return 24;
		case "AL": return 28;
		case "AT": return 20;
		case "AZ": return 28;
		case "BA": return 20;
		case "BE": return 16;
		case "BG": return 22;
		case "CH": return 21;
		case "CY": return 28;
		case "CZ": return 24;
		case "DE": return 22;
		case "DK": return 18;
		case "EE": return 20;
		case "ES": return 24;
		case "FI": return 18;
		case "FO": return 18;
		case "FR": return 27;
		case "GB": return 22;
		case "GE": return 22;
		case "GF": return 27; //IBAN à la norme BBAN standard
		case "GI": return 23;
		case "GP": return 27; //IBAN à la norme BBAN standard
		case "GR": return 27;
		case "HR": return 21;
		case "HU": return 28;
		case "IE": return 22;
		case "IS": return 26;
		case "IT": return 27;
		case "LI": return 21;
		case "LT": return 20;
		case "LU": return 20;
		case "LV": return 21;
		case "MC": return 27; //IBAN à la norme BBAN standard
		case "MD": return 24;
		case "ME": return 22;
		case "MK": return 19;
		case "MQ": return 27; //IBAN à la norme BBAN standard
		case "MT": return 31;
		case "NC": return 27; //IBAN à la norme BBAN standard
		case "NL": return 18;
		case "NO": return 15;
		case "PF": return 27; //IBAN à la norme BBAN standard
		case "PL": return 28;
		case "PM": return 27; //IBAN à la norme BBAN standard
		case "PT": return 25;
		case "RE": return 27; //IBAN à la norme BBAN standard
		case "RO": return 24;
		case "RS": return 22;
		case "SE": return 24;
		case "SI": return 19;
		case "SK": return 24;
		case "SM": return 27;
		case "TF": return 27; //IBAN à la norme BBAN standard
		case "TR": return 26;
		case "UA": return 29;
		case "VA": return 22;
		case "VG": return 24;
		case "WF": return 27; //IBAN à la norme BBAN standard
		case "XK": return 20;
		case "YT": return 27; //IBAN à la norme BBAN standard
		default:   return -1; // An invalid length to ensure us false
		}
	}

	public static boolean isBban(String iban) {
		boolean retVal = true;
		// retour positif si la valeur de la variable passée est null
		if (iban != null) {
			retVal = iban.length() > 4;
			// Le BBAN d'un IBAN doit faire au moins 5 caractères donc plus que le code pays + la clé de contrôle.
			if (retVal) {
				if (iban.startsWith("FR")) {
					StringBuilder extendedRib = new StringBuilder(iban.length());
					for(char currentChar : iban.substring(4).toCharArray()) {
						int value = Character.digit(currentChar, 36);
						// Discard all non alphanumeric characters
						if (value >= 0) {
							// French RIB key rule: a letter maps to a digit by its base-36 value
							// modulo 9, with 0 turned into 9. S and later are shifted by one
							// first, so S (28) becomes 29 and then 2. A zero digit stays 0.
							if (value > 0) {
								// Letters are translated to digits : A-I --> 1-9, J-R --> 1-9, S-Z --> 2-9
								if (value > 27) {
									value += 1;
								}
								value = value % 9;
								if (value == 0) {
									value = 9;
								}
							}
							extendedRib.append(value);
						}
					}
					// implements the Modulo 97 method described by the International Organisation for Standardisation (ISO 7064) to calculate the check key of a domestic account number.
					retVal = new BigDecimal(extendedRib.toString()).remainder(new BigDecimal(97)).intValue() == 0;
				}
			}
		}
		return retVal;
	}

	public static boolean isBban(IMessageFieldAlphanum iban) {
		return isBban(BuiltinFunctions.getValueOfMessageFieldAlphanum(iban));
	}

	public static boolean isDate(String date) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
			// Non-lenient parsing rejects impossible days and months such as 31 February instead
			// of rolling them over.
			sdf.setLenient(false);
			sdf.parse(date);
			return true;
		} catch (ParseException e) {
			return false;
		} catch (IllegalArgumentException e) {
			return false;
		}

	}

	public static boolean isDate(IMessageFieldAlphanum date) {
		return isDate(BuiltinFunctions.getValueOfMessageFieldAlphanum(date));
	}

	public static boolean notEmptyDate(Date date) {
		return date != null;
	}

	public static boolean notEmptyDate(IMessageFieldDate date) {
		return notEmptyDate(BuiltinFunctions.getValueOfMessageFieldDate(date));
	}

	public static boolean isValidPeriodeAffectationCode(String code, Date dtRef) {
		if (code != null && code.length() == 7 && dtRef != null) {
			dtRef = BuiltinFunctions.dayAfter(BuiltinFunctions.lastDayOfMonth(dtRef));

			// The reference date is moved to the first day of the following month, so a December
			// reference moves to the next year. The bound is built as year + period letter +
			// two-digit sub-period, for example "YYYYT04" for a reference in October to December.
			// The code is compared to it as a string, so a later year or sub-period fails.
			String cmpVal = BuiltinFunctions.yearFromDate(dtRef).toString() + code.charAt(4);
			switch (code.charAt(4)) {
			case 'A' :
			case 'E' :
				cmpVal += "00";
				break;
			case 'M' :
				cmpVal += BuiltinFunctions.month(dtRef);
				break;
			case 'S' :
				cmpVal += (BuiltinFunctions.month(dtRef).compareTo("06") <= 0 ? "01" : "02");
				break;
			case 'T' :
				String mois = BuiltinFunctions.month(dtRef);
				if (mois.compareTo("03") <= 0) {
					cmpVal += "01";
				} else if (mois.compareTo("06") <= 0) {
					cmpVal += "02";
				} else {
					cmpVal += (mois.compareTo("09") <= 0 ? "03" : "04");
				}
				break;
			default :
				break;
			}
			// An unknown period letter leaves the bound five characters long, so that code is
			// always rejected.
			if (cmpVal.length() == 7 && code.compareTo(cmpVal) <= 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public static boolean isValidPeriodeAffectationCode(IMessageFieldAlphanum code, IMessageFieldDate dtRef) {
		return isValidPeriodeAffectationCode(
				BuiltinFunctions.getValueOfMessageFieldAlphanum(code),
				BuiltinFunctions.getValueOfMessageFieldDate(dtRef));
	}

	public static boolean isCodeOrganismeNonFedere(String code) {
		// Exactly nine letters or digits, with at least one letter. All-digit codes are rejected.
		if (code != null && code.length() == 9 && code.matches("[0-9A-Za-z]{9}")) {
			for (char c : code.toCharArray()) {
				if (Character.isLetter(c)) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	public static boolean isCodeOrganismeNonFedere(IMessageFieldAlphanum code) {
		return isCodeOrganismeNonFedere(BuiltinFunctions.getValueOfMessageFieldAlphanum(code));
	}
	
	public static boolean isLuhnValid(String value, int maxint) {
		// retour positif si la valeur de la variable passée est null
		if (value == null) {
			return true;
		}
		if(value.length()<maxint) {
			return false;
		}
		int sum = 0;
		// The digit at index maxint-1 and every second digit to its left are added as they are.
		// The other digits are doubled, with 9 subtracted when the result is over 9. Only the
		// first maxint characters are read, and anything after them is ignored. For example,
		// "000000018" gives 8 + 2 = 10, so it passes for maxint 9.
		for (int i = maxint-1; i >= 0; i -= 2) {
			int val = Character.digit(value.charAt(i), 10);
			if (val < 0) {
				return false;
			}
			sum += val;
		}
		for (int i = maxint-2; i >= 0; i -= 2) {
			int val = Character.digit(value.charAt(i), 10);
			if (val < 0) {
				return false;
			}
			val *= 2;
			sum += val > 9 ? (val - 9) : val;
		}
		// A zero sum means all checked digits are zero, and that is refused even though 0 is a
		// multiple of 10.
		return sum == 0 ? false : sum % 10 == 0;
	}

	public static boolean overlapPeriodExt(java.util.Date deb1, java.util.Date fin1, java.util.Date deb2, java.util.Date fin2){
		if (deb1 == null || fin1==null || deb2 == null || fin2==null) {
			return false;
		}
		// Bounds are inclusive, and a period whose start is after its end never overlaps.
		if (!(deb1.compareTo(fin1)<=0) || !(deb2.compareTo(fin2)<=0)) {
			return false;
		}
		if (deb1.compareTo(fin2)<=0 && deb2.compareTo(fin1)<=0){
			return true;
		}
		return false;
	}
	public static BigDecimal sigma_external (Iterable<? extends IMessageFieldNum> _values)
	{
		if (_values == null) {
			return BigDecimal.valueOf(0);
		} else {
			// The sum is built exactly in BigDecimal, so an empty input gives 0.
			BigDecimal result = BigDecimal.ZERO;
			for (fr.brisalor.saturne.validator.message.api.IMessageFieldNum _value : _values) {
				result = result.add((BigDecimal) _value.getValue());
			}
			return result;
		}
	}

	public static Date stringToDate(String date) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
			sdf.setLenient(false);
			return sdf.parse(date);
		} catch (ParseException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		}

	}
	
	public static Date stringToDate(IMessageFieldAlphanum date) {
		return stringToDate(BuiltinFunctions.getValueOfMessageFieldAlphanum(date));
	}
	
	// Fonction qui mesure l'anteriorité de date1 par rapport à date2
	public static boolean isDateMMAAAALaterOrEqual(String date1, String date2) { 
		if ( date1.length() == 6 && date2.length() == 6 ) {
			try {
				int mois1 = Integer.parseInt(date1.substring(0, 2));
				int mois2 = Integer.parseInt(date2.substring(0, 2));
				int annee1 = Integer.parseInt(date1.substring(2, 6));
				int annee2 = Integer.parseInt(date2.substring(2, 6));
				// Returns true only when date1 (MMYYYY) is strictly after date2. An equal month
				// and year give false, as do inputs that are not six digits.
				if ( annee1 == annee2 ) {
					if ( mois1 > mois2 ) return true;
					else return false;
				} else if (annee1 > annee2) return true;
					else return false;
			} catch (NumberFormatException e)  { 
				// Une erreur de conversion survient si les chaines ne contiennent pas que des chiffres
				return false;
			} 
		} else return false;
	}
	public static boolean isDateMMAAAALaterOrEqual(IMessageFieldAlphanum date1, IMessageFieldAlphanum date2) {
		return isDateMMAAAALaterOrEqual(BuiltinFunctions.getValueOfMessageFieldAlphanum(date1),BuiltinFunctions.getValueOfMessageFieldAlphanum(date2)); 
	}
	public static boolean isDateMMAAAALaterOrEqual(IMessageFieldAlphanum date1, String date2) {
		return isDateMMAAAALaterOrEqual(BuiltinFunctions.getValueOfMessageFieldAlphanum(date1), date2); 
	}
	public static boolean isDateMMAAAALaterOrEqual(String date1, IMessageFieldAlphanum date2) {
		return isDateMMAAAALaterOrEqual(date1,BuiltinFunctions.getValueOfMessageFieldAlphanum(date2)); 
	}
	
	
	public static boolean isDateMMYYYY(String date) {
		// The length is checked first because DateFormat.parse(String) can succeed without
		// consuming the whole text.
		if ( date.length() != 6 ) return false; // verification de la longueur de la date
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("MMyyyy");
			sdf.setLenient(false);
			sdf.parse(date);
			return true;
		} catch (ParseException e) {
			return false;
		} catch (IllegalArgumentException e) {
			return false;
		}

	}
	public static boolean isDateMMYYYY(IMessageFieldAlphanum date) {
		return isDateMMYYYY(BuiltinFunctions.getValueOfMessageFieldAlphanum(date));
	}
	
	// Permet de tester si le bloc contient une rubrique autre que les deux rubriques passées en paramètre (identifiées par leur id complet)
	public static boolean otherFieldinConteneur(IMessageBlock bloc, String ChampNom, String ChampPrenom) {
		Objects.requireNonNull(ChampNom);
		Objects.requireNonNull(ChampPrenom);
		// True as soon as one field's full ID matches neither given ID. An empty block gives
		// false.
		for (IMessageField<?> field : bloc.getFields()) {
			if(!(ChampNom.equals(field.getStandardFieldDescription().getFullQualifiedId()))) {
				if(!(ChampPrenom.equals(field.getStandardFieldDescription().getFullQualifiedId()))) {
					return true;
				}
			}
		}
		return false;
	}
	
	// Dans un fichier CSV figurant dans le répertoire des datasources, la fonction vérifie que la concaténation d'au maximum 2 colonnes est présente ou non
	public static boolean isInExternalRefConcat(String referential_name_col1,String referential_name_col2,String _value) {
		String column1Id = null;
		String column2Id = null;
		String fileName1 = null;
		String fileName2 = null;
		String dataSourcePath = "n4ds/dsn/p03v01/all/datasources/";
		// Le nom du fichier est suffixé du nom de la colonne à vérifier, extraction du
		// nom des fichiers et du n° de colonne
		if(!referential_name_col1.contains("#") || !referential_name_col2.contains("#")) {
			return false;
		}
		int colmnIdSep = referential_name_col1.indexOf('#');
		int colmnIdSep2 = referential_name_col2.indexOf('#');
		column1Id = referential_name_col1.substring(colmnIdSep + 1);
		column2Id = referential_name_col2.substring(colmnIdSep2 + 1);
		try {
			Integer.parseInt(column1Id);
			Integer.parseInt(column2Id);
		} catch (NumberFormatException e) {
			return false;
		}

		int fileNameStart = 0;
		if (referential_name_col1.startsWith("csv://") && referential_name_col2.startsWith("csv://")) {
			fileNameStart = "csv://".length();
		}
		fileName1 = referential_name_col1.substring(fileNameStart, colmnIdSep);
		fileName2 = referential_name_col2.substring(fileNameStart, colmnIdSep2);
		// ".csv" is added only when neither name already ends with it.
		if (!fileName1.endsWith(".csv") && !fileName2.endsWith(".csv")) {
			// Ajout automatique de l'extension si elle est absente
			fileName1 += ".csv";
		}
		String filePath = dataSourcePath + fileName1;
		// Ouverture du flux et consultation à la recherche de la valeur
		InputStream dataSource = ExternalFunctions.class.getClassLoader().getResourceAsStream(filePath);
		if (dataSource == null) {
			return false;
		}
		try (BufferedReader br = new BufferedReader(new InputStreamReader(dataSource, Charset.forName("UTF-8")))) {
			String line;
			br.readLine(); // Skip header
			while((line = br.readLine()) != null) {
				String[] values = line.split(";");
				if (BuiltinFunctions.concat(values[Integer.parseInt(column1Id) - 1], values[Integer.parseInt(column2Id) - 1]).contentEquals(_value))
					return true;
			}
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
		return false;
	}
	
	public static BigDecimal monthBetween(IMessageFieldDate date_inf, IMessageFieldDate date_sup) {
		// Convertir les dates java.util.Date en LocalDate
		LocalDate date1 = ((Date)date_inf.getValue()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		LocalDate date2 = ((Date)date_sup.getValue()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();

		// Calculer la différence en mois entière
		long fullMonths = ChronoUnit.MONTHS.between(date1, date2);

		// Obtenir la date intermédiaire après avoir ajouté les mois complets
		LocalDate adjustedDate1 = date1.plusMonths(fullMonths);

		// Calculer la différence en jours entre la date intermédiaire et date2
		long extraDays = ChronoUnit.DAYS.between(adjustedDate1, date2);

		// Vérifier si date2 est le dernier jour du mois
		boolean isEndOfMonth = date2.getDayOfMonth() == date2.lengthOfMonth();

		// When the end date is the last day of its month, the leftover days are dropped and one
		// full month is added. For example, from the 1st to the 31st of a 31-day month gives 1.
		if (isEndOfMonth) {
			// Si date2 est le dernier jour du mois, ajouter un mois complet
			return BigDecimal.valueOf(fullMonths + 1);
		} else {
			// Calculer la fraction de mois restante basée sur le nombre de jours
			int daysInMonth = adjustedDate1.lengthOfMonth();
			BigDecimal fraction = BigDecimal.valueOf(extraDays)
					.divide(BigDecimal.valueOf(daysInMonth),2,RoundingMode.HALF_UP);
			// Retourner la somme des mois complets et de la fraction de mois
			return BigDecimal.valueOf(fullMonths).add(fraction);
		}
	}
	
	public static boolean annuleRemplace(IMessageBlock declaration1, IMessageBlock declaration2) {
		ArrayList<String> typeAnnule = new ArrayList<String>();
		//"03" Annule et remplace
		//"04" Annulation globale
		//"05" Annulation partielle
		typeAnnule.add("03");
		typeAnnule.add("04");
		typeAnnule.add("05");


		//Fonction pour Verification de l'annule remplace, prend en parametre deux formulaires 

		//Recupere le type du formulaire
		String type1 = declaration1.getField(S20_G00_05._002).getValueAsString();
		String type2 = declaration2.getField(S20_G00_05._002).getValueAsString();

		declaration1.getField(S20_G00_05._003).getValueAsString();

		// Exactly one of the two declarations must be a cancellation type (03, 04 or 05). Two
		// normal declarations, or two cancellations, never match.
		if (!typeAnnule.contains(type1) && !typeAnnule.contains(type2)) { // aucune des deux n'est une annulation = pas annule remplace
			return false;
		} else if (typeAnnule.contains(type1) && typeAnnule.contains(type2)) { // les deux sont des annulations
			return false;
		} else { //seulement un annule remplace, cherche le deuxieme normal 
			ArrayList<IMessageBlock> entreprise1 = (ArrayList<IMessageBlock>) declaration1.getBlock(S20_G00_05.S21_G00_06); //Bloc entreprise
			ArrayList<IMessageBlock> entreprise2 = (ArrayList<IMessageBlock>) declaration2.getBlock(S20_G00_05.S21_G00_06); //Bloc entreprise
			IMessageBlock ent1 = entreprise1.get(0);
			IMessageBlock ent2 = entreprise2.get(0);

			IMessageField siren1 = ent1.getField(S21_G00_06._001);
			IMessageField siren2 = ent2.getField(S21_G00_06._001);
			ArrayList<IMessageBlock> etablissement1 = (ArrayList<IMessageBlock>) ent1.getBlock(S21_G00_06.S21_G00_11);
			ArrayList<IMessageBlock> etablissement2 = (ArrayList<IMessageBlock>) ent2.getBlock(S21_G00_06.S21_G00_11);

			IMessageBlock eta1 = etablissement1.get(0);
			IMessageBlock eta2 = etablissement2.get(0);
			IMessageField nic1 = eta1.getField(S21_G00_11._001);
			IMessageField nic2 = eta2.getField(S21_G00_11._001);

			String siret1Bis = siren1.getValueAsString().concat(nic1.getValueAsString());
			String siret2Bis = siren2.getValueAsString().concat(nic2.getValueAsString());
			// Both declarations use only their first company block and first establishment block.
			// SIREN+NIC is compared case-insensitively.
			if(siret1Bis.equalsIgnoreCase(siret2Bis)) {
				ArrayList<IMessageBlock> listeIndiv1 = (ArrayList<IMessageBlock>) eta1.getBlock(S21_G00_11.S21_G00_30);
				ArrayList<IMessageBlock> listeIndiv2 = (ArrayList<IMessageBlock>) eta2.getBlock(S21_G00_11.S21_G00_30);
				// The first individual pair with equal identifiers whose contract lists share a
				// contract ID makes the declarations redundant. Two establishments with no
				// individuals also count as redundant.
				if(listeIndiv1.size() == listeIndiv2.size()) {
					ArrayList<IMessageBlock> listeContrat1 = new ArrayList<IMessageBlock>();
					ArrayList<IMessageBlock> listeContrat2 = new ArrayList<IMessageBlock>();

					for (IMessageBlock indiv1 : listeIndiv1) {
						for (IMessageBlock indiv2 : listeIndiv2) {
							if(isEquaIndiv(indiv1, indiv2)) {

								listeContrat1 = getContratFromInd(indiv1);
								listeContrat2 = getContratFromInd(indiv2);
								if(isSameContratList(listeContrat1, listeContrat2)) {
									//Toutes les conditions ont été vérifiées et les declarations sont bien redondantes 
									return true;
								}
							}
						}
					}
					if(listeIndiv1.isEmpty() && listeIndiv2.isEmpty()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static boolean isEquaIndiv(IMessageBlock indiv1, IMessageBlock indiv2) {
		// si aucun nir est spécifié alors on ne controle pas les identités 
		if (indiv1.getField(S21_G00_30._001) != null && indiv2.getField(S21_G00_30._001) != null) {
			if(!indiv1.getField(S21_G00_30._001).getValueAsString().equalsIgnoreCase(indiv2.getField(S21_G00_30._001).getValueAsString())) {
				return false;
			}
		} else if ((indiv1.getField(S21_G00_30._001) == null &&
				indiv2.getField(S21_G00_30._001) != null) || (indiv1.getField(S21_G00_30._001) != null && indiv2.getField(S21_G00_30._001) == null)) {
			return false;
		}
		return true;
	}

	private static ArrayList<IMessageBlock> getContratFromInd(IMessageBlock indiv) {

		//Récupère la liste des contrats d'un salarié
		return (ArrayList<IMessageBlock>) indiv.getBlock(S21_G00_30.S21_G00_40);
	}

	private static boolean isSameContratList(ArrayList<IMessageBlock> listeContrat1, ArrayList<IMessageBlock> listeContrat2) {

		if(listeContrat1.size() != listeContrat2.size()) {
			return false;
		} else {
			// Lists of equal size match as soon as any contract ID in one list equals any contract
			// ID in the other, ignoring case. Two empty lists also match.
			for(IMessageBlock c1 : listeContrat1) {
				c1.getAllFieldsSize();
				c1.getField(S21_G00_40._001);
				for(IMessageBlock c2 : listeContrat2) {
					if(c1.getField(S21_G00_40._001) != null && c2.getField(S21_G00_40._001) != null) {
						if(c1.getField(S21_G00_40._001).getValueAsString().equalsIgnoreCase(c2.getField(S21_G00_40._001).getValueAsString())) { //ID Contrat
							return true;
						}
					}
				}
			}
		}
		if (listeContrat1 == null && listeContrat2 == null) {
			return true;
		} else if(listeContrat1.isEmpty() && listeContrat2.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}


}
