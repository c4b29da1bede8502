/*
 * Validates the example DSN resources into a temporary folder in each report format, reads each
 * report back with that format's charset, and pulls values out with regular expressions whose
 * first group is collected in order of appearance. The expected lists follow the order of the
 * anomalies in the file, envoi ones first. One test edits the faulty example's text before
 * validating it, to check which identifier the XML report puts in an anomaly's environment.
 */
package n4ds.dsn.serializer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.brisalor.saturne.DsnValidator;
import fr.brisalor.saturne.options.OptionMap;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The three reports, written by the start from the example files: mensuelle-anomalies.dsn has two
 * envoi anomalies (lines 9, 16) and three declaration anomalies (lines 70, 150, 160); mensuelle.dsn
 * has none.
 */
class ReportsTest {

    /**
     * Codes read rubrique/control; the XML, CSV and HTML checks all expect this order.
     */
    private static final List<String> ENVOI_CODES = List.of("S10.G00.01.002/CCH-11", "S10.G00.02.004/CSL-11");
    private static final List<String> DECLARATION_CODES = List.of("S21.G00.40/SYN-01", "S21.G00.30.015/CRE-11",
            "S21.G00.40.010/CCH-11");

    @TempDir
    Path dir;

    private String report(String example, String format, Charset charset) throws Exception {
        // Path.of on the resource URI needs the resources to be plain files on disk.
        return report(Path.of(ReportsTest.class.getResource("/dsn/" + example).toURI()), format, charset);
    }

    private String report(Path dsn, String format, Charset charset) throws Exception {
        // Both reports of a test go to the same path; Files.newOutputStream truncates by default,
        // so the second replaces the first.
        Path report = dir.resolve("report." + format);
        // No inhibition properties, so no rule is switched off.
        DsnValidator.validate(dsn, format, report, null, new OptionMap());
        return Files.readString(report, charset);
    }

    private static List<String> all(String regex, String text) {
        List<String> found = new ArrayList<>();
        // DOTALL lets . cross line ends, which the environment pattern needs to get from an
        // anomaly's code to its environnement element.
        Matcher matcher = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
        while (matcher.find()) {
            // Each pattern must put its wanted text in its first group.
            found.add(matcher.group(1));
        }
        return found;
    }

    @Test
    void xmlReport() throws Exception {
        String xml = report("mensuelle-anomalies.dsn", "xml", StandardCharsets.UTF_8);
        assertEquals(ENVOI_CODES, all("<envoi_anomalie><description><code>([^<]*)", xml));
        assertEquals(DECLARATION_CODES, all("<declaration_anomalie><description><code>([^<]*)", xml));
        // 5 is the two envoi anomalies plus the three declaration ones.
        assertTrue(xml.contains("<envoi_categorie>total</envoi_categorie><nombre>5</nombre>"), xml);
        assertEquals(List.of("KO"), all("<etat>([^<]*)", xml));

        String clean = report("mensuelle.dsn", "xml", StandardCharsets.UTF_8);
        assertEquals(List.of("OK"), all("<envoi_etat>([^<]*)", clean));
        assertEquals(List.of("OK"), all("<etat>([^<]*)", clean));
        assertEquals(List.of(), all("<code>([^<]*)", clean));
    }

    @Test
    void xmlEnvironmentFallsBackFromNirToNttThenToThePlaceholder() throws Exception {
        String faulty = Files.readString(Path.of(ReportsTest.class.getResource("/dsn/mensuelle-anomalies.dsn").toURI()));
        // The replace needs \n line ends in the resource; with \r\n it would remove nothing.
        String withoutNir = faulty.replace("S21.G00.30.001,'2900169123045'\n", "");
        Path ntt = Files.writeString(dir.resolve("ntt.dsn"),
                withoutNir.replace("S21.G00.30.019,'M0002'\n", "S21.G00.30.019,'M0002'\nS21.G00.30.020,'NTT0002'\n"));
        // The lazy .*? stops at the first environnement after that anomaly's code and captures the
        // element's start and text, e.g. "<NTT>NTT0002".
        String environment = "<code>S21.G00.30.015/CRE-11</code>.*?<environnement><salarie[^>]*>(<N[^<]*)";
        assertEquals(List.of("<NTT>NTT0002"), all(environment, report(ntt, "xml", StandardCharsets.UTF_8)));
        Path neither = Files.writeString(dir.resolve("neither.dsn"), withoutNir);
        assertEquals(List.of("<NIR>rubrique absente dans le fichier"),
                all(environment, report(neither, "xml", StandardCharsets.UTF_8)));
    }

    @Test
    void csvReport() throws Exception {
        String csv = report("mensuelle-anomalies.dsn", "csv", Charset.forName("ISO-8859-1"));
        // One G row per envoi anomaly, each with its own line and field.
        assertEquals(List.of("E", "G", "G", "D", "A", "A", "A"), all("(?m)^\"([A-Z])\";", csv));
        assertEquals(List.of("S10.G00.01.002/CCH-11\";\"bloquant", "S10.G00.02.004/CSL-11\";\"bloquant"),
                all("(?m)^\"G\";\"([^\"]*\";\"[^\"]*)\"", csv));
        assertEquals(List.of("9\";\"S10.G00.01.002", "16\";\"S10.G00.02.004"),
                all("(?m)^\"G\";(?:\"[^\"]*\";){3}\"([^\"]*\";\"[^\"]*)\"", csv));
        assertEquals(DECLARATION_CODES, all("(?m)^\"A\";\"([^\"]*)\"", csv));
        // The D row ends with the establishment's NIC, the state and the counts (3 blocking).
        assertTrue(csv.contains("\"66522\";\"KO\";\"0\";\"3\";\"0\""), csv);
        // The accented text matches only if the report was written in ISO-8859-1, the charset it
        // is read with.
        assertTrue(csv.contains("associé à son SIREN"), "ISO-8859-1 text: " + csv);

        String clean = report("mensuelle.dsn", "csv", Charset.forName("ISO-8859-1"));
        assertEquals(List.of("E", "D"), all("(?m)^\"([A-Z])\";", clean));
        assertEquals(List.of("OK"), all("(?m)^\"D\";.*\"66522\";\"([A-Z]+)\"", clean));
    }

    @Test
    void htmlReport() throws Exception {
        String html = report("mensuelle-anomalies.dsn", "html", StandardCharsets.UTF_8);
        assertTrue(html.contains("<tr><th>Nombre d'anomalies</th><td>5</td></tr>"), html);
        // Requiring the fifth cell to be an anomaly line keeps summary rows out.
        List<String> codes = all("<tr><td>(S[0-9.G/A-Z-]+)</td><td>[^<]*</td><td>[^<]*</td><td>[^<]*</td><td>(?:9|16|70|150|160)</td>", html);
        assertEquals(List.of(ENVOI_CODES.get(0), ENVOI_CODES.get(1), "S21.G00.40/SYN-01", "S21.G00.30.015/CRE-11",
                "S21.G00.40.010/CCH-11"), codes);
    }
}
