package au.ralsarex.apex.util;

import hidden.CaptureContext;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * This is responsible for checking if there is a new version available for download. Launcher version is edited and
 * compared here against the newest version published on the update server.
 *
 */
public final class VersionChecker
{
    /**
     * Compared as a decimal number against the published version.
     */
    private static String currentVersion = "0.4";

    /*
     * Return True if updated, false if otherwise.
     */
    public static Boolean isUpToDate()
    {
        try
        {
            final var respondedVersion = fetchLatestVersion();

            if (!respondedVersion.isEmpty())
            {
                // Versions compare as decimals, so 0.5 is newer than 0.4, but 0.10 parses as 0.1
                // and counts as older.
                final var latestVersionNumber = Double.parseDouble(respondedVersion);
                final var currentVersionNumber = Double.parseDouble(currentVersion);
                if (currentVersionNumber < latestVersionNumber)
                {
                    return false;
                }
            }
        }
        catch (final Exception e)
        {
            // Any failure, including a non-numeric response, is logged and treated as up to date.
            // An empty response is treated the same way.
            CaptureContext.logWarning("Unable to check for new versions", e);
        }
        return true;
    }

    private static String fetchLatestVersion()
    {
        try
        {
            // Create a URL instance
            final URL url = new URL("https://www.updates.example/currentVersion.txt");

            // Open a connection and get the response
            final BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));

            // Read the first line of the response
            final String line = reader.readLine();

            // Close the reader
            reader.close();

            // Only the first line is used. An empty body or any failure yields "".
            if (line != null)
            {
                return line;
            }
        }
        catch (final Exception e)
        {

        }
        return "";
    }
}
