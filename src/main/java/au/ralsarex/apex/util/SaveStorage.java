/*
 * Reads and writes recorded matches as rows of quoted CSV in ./Saves/saves.csv, and reads or
 * updates single keys in ./Settings/preferences.properties. loadSaves turns each data row into a
 * Recording, appendSave writes one Recording as a new row in the same column layout, and
 * findSavesByDate loads everything and then rewrites the file without the rows for one date. The
 * writer and both readers share the English-locale pattern "dd-MMM-yyyy HH:mm:ss", so the
 * formatted date text is what ties a row to its Recording. Each settings method loads the whole
 * properties file, and the two writers store the whole set back.
 */
package au.ralsarex.apex.util;

import hidden.LineSegment;
import hidden.MapName;
import hidden.Recording;
import hidden.TimestampedPoint;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;
import org.opencv.core.Point;

/**
 * This class is responsible for handling any saving or loading of data as well as the preparation files themselves.
 *
 */
public class SaveStorage
{
    /**
     * Looks the name up through this class's loader; a null result becomes an
     * IllegalArgumentException, so a caller never receives null.
     */
    private static InputStream getResourceStream(final String name)
    {
        final InputStream resource =
            SaveStorage.class.getClassLoader().getResourceAsStream(name);
        if (resource == null)
        {
            throw new IllegalArgumentException("file not found! " + name);
        }
        return resource;
    }

    /*
     * This method will load the saves present in Saves/saves.csv
     */
    public static List<Recording> loadSaves()
                                             throws IOException,
                                             ParseException,
                                             URISyntaxException
    {
        // Column names in file order. setSkipHeaderRecord below drops the file's first row
        // whatever it contains, so the file must begin with a header line or the first match is
        // lost.
        final String[] HEADERS = {"duration",
                        "date",
                        "map",
                        "stream",
                        "points",
                        "kills",
                        "placement",
                        "zones",
                        "landpoint"};
        // Relative to the working directory, so the file is found only when the program runs from
        // the folder that holds Saves.
        final File targetFile = new File(new File("./Saves"), "saves.csv");
        final FileInputStream fis = new FileInputStream(targetFile);
        final Reader in = new InputStreamReader(fis);

        final Iterable<CSVRecord> records = CSVFormat.DEFAULT.builder()
                                                             .setHeader(HEADERS)
                                                             .setSkipHeaderRecord(true)
                                                             .build()
                                                             .parse(in);
        final List<Recording> matches = new ArrayList<>();
        // Counts data rows in file order and becomes each Recording's index, so indices are
        // 0-based positions with the header excluded.
        int i = 0;

        for (final CSVRecord csvRecord : records)
        {
            final Recording result = new Recording();
            result.setDurationMillis(Integer.parseInt(csvRecord.get("duration")));
            // converting date
            final DateFormat format = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.ENGLISH);
            // A date not in the pattern throws ParseException, which is not caught here and ends
            // the whole load.
            final Date date = format.parse(csvRecord.get("date"));
            result.setRecordedAt(date);
            // appendSave writes getDisplayName into this column, so the name read back is the one
            // fromDisplayName must accept.
            result.setMap(MapName.fromDisplayName(csvRecord.get("map")));

            final String stream = csvRecord.get("stream");
            // A blank stream column leaves the title unset; appendSave writes a null title as an
            // empty field.
            if (StringUtils.isNotBlank(stream))
            {
                result.setTitle(stream);
            }
            // handles points
            // parse points format
            final List<String> rawPoints = Arrays.asList(csvRecord.get("points").split(","));

            for (int j = 0; j < rawPoints.size(); j++)
            {
                // A blank entry, as an empty points field gives, holds no point.
                if (StringUtils.isBlank(rawPoints.get(j)))
                {
                    continue;
                }
                // Each entry is timestamp-x-y; for example "12-100.0-200.0" gives timestamp 12 at
                // (100.0, 200.0).
                final String[] pinfo = rawPoints.get(j).split("-");
                final TimestampedPoint newpoint = new TimestampedPoint();
                newpoint.setLocation(new Point(Double.parseDouble(pinfo[1]),
                                               Double.parseDouble(pinfo[2])));
                newpoint.setTimestamp(Integer.parseInt(pinfo[0]));
                result.getPoints().add(newpoint);

            }

            // landpoint holds either a bare landing index or index-x1,y1-x2,y2, where the two
            // points form the flight line. Any parse failure is swallowed and leaves both unset, for
            // this record only.
            try
            {
                final String landpoint = csvRecord.get("landpoint");
                if (landpoint != null)
                {
                    final String[] format3 = landpoint.split("-");
                    if (format3.length == 3)
                    {
                        // The index is set before the points are parsed, so a good index followed
                        // by a bad point keeps the index and leaves only the flight line unset.
                        result.setLandingIndex(Integer.parseInt(format3[0]));
                        final String[] pcords1 = format3[1].split(",");
                        final Point p1 = new Point(Double.parseDouble(pcords1[0]),
                                                   Double.parseDouble(pcords1[1]));
                        final String[] pcords2 = format3[2].split(",");
                        final Point p2 = new Point(Double.parseDouble(pcords2[0]),
                                                   Double.parseDouble(pcords2[1]));
                        result.setFlightLine(new LineSegment(p1, p2));
                    }
                    else
                    {
                        // Any split that does not give three parts is parsed whole, so the 0 that
                        // appendSave writes for a null index loads back as 0, not null.
                        result.setLandingIndex(Integer.parseInt(landpoint));
                    }
                }
            }
            catch (final Exception ignored)
            {

            }

            // kills is a comma-separated list of integers. Blank entries are skipped, so an empty
            // column gives no kills.
            for (final String rawKill : Arrays.asList(csvRecord.get("kills").split(",")))
            {
                if (StringUtils.isNotBlank(rawKill))
                {
                    result.addKill(Integer.parseInt(rawKill));
                }
            }

            // Unlike landpoint and zones, a bad duration, points, kills or placement value throws
            // out of loadSaves and stops the whole load.
            result.setPlacement(Integer.parseInt(csvRecord.get("placement")));

            try
            {
                // The try wraps the whole loop, so a bad entry ends zone parsing there while
                // keeping the zones already added.
                for (final String rawZone : Arrays.asList(csvRecord.get("zones").split(",")))
                {
                    if (StringUtils.isNotBlank(rawZone))
                    {
                        // Each zone is radius-x-y, the order appendSave writes; "150-300.5-400.0"
                        // gives the int 150 and position (300.5, 400.0). The last four constructor
                        // arguments are fixed, so only these three values come back from a saved
                        // row.
                        final List<String> values = Arrays.asList(rawZone.split("-"));
                        result.addZone(new MapRingDetector.CircleHit(new Point(Double.parseDouble(values.get(1)),
                                                                                Double.parseDouble(values.get(2))),
                                                                      Integer.parseInt(values.get(0)),
                                                                      1,
                                                                      1,
                                                                      1,
                                                                      false));

                    }
                }
            }
            catch (final Exception ignored)
            {

            }

            // Set only after every field parsed, so an index always matches the row's place among
            // the returned list.
            result.setIndex(i);
            i++;
            matches.add(result);

        }
        in.close();
        fis.close();

        return matches;
    }

    /**
     * Builds one row with the same nine columns loadSaves expects, each wrapped in double quotes,
     * and appends it to the saves file.
     */
    public static void appendSave(final Recording data)
    {
        final DateFormat f = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.ENGLISH);
        final StringBuilder sb = new StringBuilder();
        // The row begins with CRLF instead of ending with one, so each append starts a new line
        // after the previous last row.
        sb.append("\r\n");
        sb.append("\"").append(data.getDurationMillis()).append("\",");
        sb.append("\"").append(f.format(data.getRecordedAt())).append("\",");
        sb.append("\"").append(data.getMap().getDisplayName()).append("\",");
        // Doubling quotes is CSV escaping, so a title holding quotes or commas stays one field
        // when the parser reads it back.
        sb.append("\"").append(StringUtils.defaultString(data.getTitle()).replace("\"", "\"\"")).append("\",");
        sb.append("\"");
        // adding points
        for (int i = 0; i < data.getPoints().size(); i++)
        {
            final Point p = data.getPoints().get(i).getLocation();
            // Points are joined with commas inside one quoted field; two points give
            // "5-1.0-2.0,9-3.0-4.0", and the quote after the last point closes the field.
            sb.append(data.getPoints().get(i).getTimestamp())
              .append("-")
              .append(p.x)
              .append("-")
              .append(p.y);
            if (i == data.getPoints().size() - 1)
            {
                sb.append("\"");
            }
            else
            {
                sb.append(",");
            }
        }
        // With no points, the opening quote is closed here, leaving an empty field.
        if (data.getPoints().isEmpty())
        {
            sb.append("\"");
        }
        sb.append("," + "\"");
        // Same layout as the points field: kills joined by commas, with the closing quote after
        // the last one.
        for (int i = 0; i < data.getKills().size(); i++)
        {
            sb.append(data.getKills().get(i));
            if (i == data.getKills().size() - 1)
            {
                sb.append("\"");
            }
            else
            {
                sb.append(",");
            }

        }
        // With no kills, the opening quote is closed here, leaving an empty field.
        if (data.getKills().isEmpty())
        {
            sb.append("\"");
        }
        // The leading comma ends the kills field before placement is written as its own quoted
        // field.
        sb.append("," + "\"").append(data.getPlacement()).append("\"");

        sb.append(",");
        sb.append("\"");

        for (int i = 0; i < data.getZones().size(); i++)
        {
            final MapRingDetector.CircleHit c = data.getZones().get(i);
            // Radius comes first, then x and y, matching the order loadSaves splits on '-'.
            sb.append(c.radius).append("-").append(c.position.x).append("-").append(c.position.y);
            if (i == data.getZones().size() - 1)
            {
                sb.append("\"");
            }
            else
            {
                sb.append(",");
            }
        }
        if (data.getZones().isEmpty())
        {
            sb.append("\"");
        }

        // addresult
        sb.append(",");
        // A null landing index is written as 0.
        int landingIndex = 0;
        if (data.getLandingIndex() != null)
        {
            landingIndex = data.getLandingIndex();
        }
        sb.append("\"");
        sb.append(landingIndex);
        // Writes the flight line as -x1,y1-x2,y2, giving the three '-'-separated parts loadSaves
        // checks for. Example: landing index 3 with line (10.0,20.0)-(30.0,40.0) is written
        // 3-10.0,20.0-30.0,40.0.
        if (data.getFlightLine() != null)
        {
            sb.append("-");
            sb.append(data.getFlightLine().getStart().x).append(",").append(data.getFlightLine().getStart().y);
            sb.append("-");
            sb.append(data.getFlightLine().getEnd().x).append(",").append(data.getFlightLine().getEnd().y);
        }
        sb.append("\"");

        // Resolves to the same file loadSaves opens. Append mode creates the file if absent but
        // not the Saves directory; an IOException is only printed and the row is not saved.
        final File targetFile = new File(new File("."), "/Saves/saves.csv");
        try (FileOutputStream fos = new FileOutputStream(targetFile, true))
        {
            // getBytes uses the platform default charset.
            fos.write(sb.toString().getBytes());
        }
        catch (final IOException e)
        {
            System.err.println(e);
        }

    }

    /**
     * For any loaded save whose date equals the given one to the millisecond, rewrites the file
     * without lines whose date column matches, and drops those records from the returned list. It
     * returns the remaining saves, or null after printing any exception thrown inside.
     */
    public static List<Recording> findSavesByDate(final Date date)
                                                                   throws IOException,
                                                                   ParseException,
                                                                   URISyntaxException
    {

        try
        {
            final List<Recording> saves = loadSaves();

            // Iterates a copy because removeIf below changes saves while the loop is still walking
            // it.
            for (final Recording data : new ArrayList<>(saves))
            {
                if (data.getRecordedAt().getTime() == date.getTime())
                {

                    final File targetFile = new File(new File("./Saves"), "saves.csv");
                    // Step 1: Read the file into an ArrayList
                    final List<String> lines = new ArrayList<>();

                    try (BufferedReader reader = new BufferedReader(new FileReader(targetFile)))
                    {
                        String line;
                        while ((line = reader.readLine()) != null)
                            lines.add(line);
                    }
                    // Step 2: Remove the desired line
                    final List<String> filteredLines = new ArrayList<>();

                    final DateFormat f = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss",
                                                              Locale.ENGLISH);
                    final String match = "\"" + f.format(date) + "\"";

                    for (final String line : lines)
                    {
                        // Splitting on every comma finds the date in parts[1] only because the
                        // duration field before it holds no comma. The header keeps its own text
                        // there and is kept, while a blank line gives one part, throws, is printed
                        // and is not written back.
                        final String[] parts = line.split(",");
                        try
                        {
                            if (!parts[1].trim().equals(match))
                            {
                                filteredLines.add(line);
                            }
                            else
                            {
                                // remove every record with that date from the saves list
                                saves.removeIf(save -> save.getRecordedAt().getTime() == date.getTime());
                            }
                        }
                        catch (final Exception e)
                        {
                            System.err.println(e);

                        }

                    }
                    // Step 3: Write the updated content back to the file

                    try (final FileOutputStream fos = new FileOutputStream(targetFile, false))
                    {
                        // Each kept line is written back followed by the platform line separator,
                        // replacing the file's previous content.
                        for (final String filteredLine : filteredLines)
                        {
                            fos.write(filteredLine.getBytes());
                            fos.write(System.lineSeparator().getBytes());
                        }
                    }
                    catch (final IOException e)
                    {
                        System.err.println(e);

                    }
                }
            }
            return saves;
        }
        catch (final Exception e)
        {
            System.err.println(e);

        }
        return null;
    }

    @SuppressWarnings("PMD.UnusedPrivateMethod")
    private static void reserved()
    {
        try
        {

        }
        catch (final Exception e)
        {

        }
    }

    /**
     * reads the Firefox size to crop in browser
     */
    private static int readBrowserTopPixels() throws IOException
    {
        // A missing key makes get return null, so toString throws a NullPointerException; a value
        // that is not an integer throws NumberFormatException.
        final File settingsFile = new File(new File("./Settings"), "preferences.properties");
        final Properties prop = new Properties();
        prop.load(new FileInputStream(settingsFile));

        final String browserFirefoxGameScreenTopPixelsAsString = prop.get("browserFirefoxGameScreenTopPixels")
                                                                 .toString();

        return Integer.parseInt(browserFirefoxGameScreenTopPixelsAsString);
    }

    /**
     * update the Firefox size to crop in browser
     */
    private static void writeBrowserTopPixels(final int browserFirefoxGameScreenTopPixels)
                                                                                          throws IOException
    {
        final File settingsFile = new File(new File("./Settings"), "preferences.properties");
        final Properties prop = new Properties();
        prop.load(new FileInputStream(settingsFile));

        // Other keys loaded above are kept, since the full set is stored back over the file.
        prop.setProperty("browserFirefoxGameScreenTopPixels",
                         String.valueOf(browserFirefoxGameScreenTopPixels));

        prop.store(new FileOutputStream(settingsFile, false), null);
    }

    /**
     * reads whether the user has accepted the EULA
     *
     * @throws IOException
     */
    public static int readEulaAccepted() throws IOException
    {
        final File settingsFile = new File(new File("./Settings"), "preferences.properties");
        final Properties prop = new Properties();
        prop.load(new FileInputStream(settingsFile));

        // A missing EULA key throws a NullPointerException; acceptEula stores 1.
        return Integer.parseInt(prop.get("EULA").toString());

    }

    /**
     * marks the EULA as accepted
     *
     * @throws IOException
     */
    public static void acceptEula() throws IOException
    {
        final File settingsFile = new File(new File("./Settings"), "preferences.properties");
        final Properties prop = new Properties();
        prop.load(new FileInputStream(settingsFile));

        // Stores "1", which readEulaAccepted parses back as the integer 1.
        prop.setProperty("EULA", "1");

        prop.store(new FileOutputStream(settingsFile, false), null);

    }

}
