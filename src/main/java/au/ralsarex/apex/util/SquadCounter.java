package au.ralsarex.apex.util;

import hidden.Coordinate;
import hidden.FrameAnalysis;
import hidden.MinimapCapture;
import hidden.OcrReader;
import hidden.ScreenRegionCropper;

import java.awt.image.BufferedImage;

/**
 * This class is responsible for providing processing to read the squad counter
 */
public final class SquadCounter
{

    private OcrReader                  reader;
    private ScreenRegionCropper cropper;

    public SquadCounter(final OcrReader reader)
    {
        this.reader = reader;
    }

    /**
     * Returns a new squad count only when two consecutive readings pass the checks below and
     * match. Otherwise, and on any exception, it returns the starting count from getPlacement().
     */
    public final int readSquadCount(final BufferedImage img, final FrameAnalysis analysis)
    {
        final int startingSquads = analysis.getPlacement();
        try
        {

            // cut out the squads digits
            final BufferedImage squadsImage = img.getSubimage(0,
                                                              0,
                                                              Double.valueOf(img.getWidth() / 4.5).intValue(),
                                                              img.getHeight());

            // The digits are read from the left 1/4.5 of the image. For example, a width of 900
            // gives a 200-pixel strip.
            final MinimapCapture result = //
                reader.readNumberInRange(squadsImage,
                                                analysis.getPlacement(),
                                                true,
                                                190,
                                                220);
            // A non-numeric label throws NumberFormatException, which is caught and returns the
            // starting count.
            final int squadCount = Integer.parseInt(result.getLabel());

            // These values are turned away before they reach the squad reads, so they never count
            // toward a match.
            if (squadCount == 0
                || squadCount == 1
                || squadCount == startingSquads - 10
                || squadCount == startingSquads - 11
                || squadCount > 30)
            {
                return startingSquads;
            }

            // The squad reads list acts as a window of two. Once it holds two entries it is either
            // cleared on a match or loses its oldest entry, so each reading is compared with the
            // next one.
            analysis.addSquadRead(new Coordinate(analysis.getTrail().size() - 1,
                                                       squadCount));

            // consistency check

            if (analysis.getSquadReads().size() == 2)
            {
                // Both entries need equal getRow() values, and that value must differ from the
                // starting count.
                if (analysis.getSquadReads().get(0).getRow() == analysis.getSquadReads()
                                                                                  .get(1)
                                                                                  .getRow() //Check that its a duplicate in rows
                    && analysis.getSquadReads().get(0).getRow() != startingSquads)
                {
                    System.out.println(squadCount
                        + " SQUADS LEFT | Confidence:"
                        + result.getConfidence());

                    analysis.getSquadReads().clear();

                    return squadCount;
                }
                // On a mismatch, keep only the newer reading for the next call.
                analysis.getSquadReads().remove(0);
            }

        }
        catch (final Exception e)
        {

            return startingSquads;
        }
        return startingSquads;

    }

    /**
     * Reads the squad count, returning it once two consecutive readings agree,
     * otherwise the starting squad count.
     */
    private int parseSquadCount(final BufferedImage img, final FrameAnalysis analysis)
    {

        int squadCount = 20;
        final int startingSquads = analysis.getPlacement();

        try
        {

            // cut out the squads digits
            final BufferedImage squadsImage = img.getSubimage(0,
                                                              0,
                                                              Double.valueOf(img.getWidth() / 4.5).intValue(),
                                                              img.getHeight());

            final MinimapCapture result = //
                reader.readNumberInRange(squadsImage,
                                                analysis.getPlacement(),
                                                true,
                                                190,
                                                220);

            squadCount = Integer.parseInt(result.getLabel());

            // Unlike readSquadCount, the reading is added without the range checks.
            analysis.addSquadRead(new Coordinate(analysis.getTrail().size() - 1,
                                                       squadCount));

            if (analysis.getSquadReads().size() == 2)
            {
                if (analysis.getSquadReads().get(0).getRow() == analysis.getSquadReads()
                                                                                  .get(1)
                                                                                  .getRow() //Check that its a duplicate in rows
                    && analysis.getSquadReads().get(0).getRow() != startingSquads)
                {
                    System.out.println(squadCount
                        + " SQUADS LEFT | Confidence:"
                        + result.getConfidence());

                    analysis.getSquadReads().clear();

                }
                else
                {
                    analysis.getSquadReads().remove(0);
                    return startingSquads;
                }
            }
            else
            {
                return startingSquads;
            }

        }
        catch (final Exception ignored)
        {

            return startingSquads;

        }
        return squadCount;

    }

}
