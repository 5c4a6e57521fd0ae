package hidden;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Pairs a captured image with the browser it came from. Also holds a shared file logger that is
 * created on first use.
 */
public class CaptureContext {
	
	public enum Browser {
		FIREFOX,
		CHROME
	}

	private BufferedImage image;
	private Browser browser;
	private static Logger logger;

	public CaptureContext(BufferedImage image, Browser browser) {
		super();
		this.image = image;
		this.browser = browser;
	}


	/**
	 * @return the image
	 */
	public final BufferedImage getImage() {
		return image;
	}
	
	/**
	 * @param image the image to set
	 */
	@SuppressWarnings("unused")
	private void setImage(BufferedImage image) {
		this.image = image;
	}


	/**
	 * @return the browser
	 */
	public final Browser getBrowser() {
		return browser;
	}


	/**
	 * @param browser the browser to set
	 */
	@SuppressWarnings("unused")
	private void setBrowser(Browser browser) {
		this.browser = browser;
	}



	public CaptureContext() {}

	/**
	   * Logs an info message into the log file
	   * @param message message to print into the log file
	   */
	  public static void logInfo(String message) {
	    // The logger is created by whichever log call comes first.
	    if (logger == null) {
	      initLogger();
	    }
	    logger.info(message);
	  }
	  /**
	   * Logs a warning message into the log file along with the exception
	   * @param message message to print into the log file
	   * @param e exception to print into the log file
	   */
	  public static void logWarning(String message, Exception e) {
	    if (logger == null) {
	      initLogger();
	    }
	    // Flattens the stack trace onto one line. e must not be null.
	    String stackTrace = Arrays.toString(e.getStackTrace());
	    logger.log(Level.WARNING, message + " | message: " + e.getMessage() + " | trace: " + stackTrace);
	  }

	  
	  /**
	   * The format property must be set before the SimpleFormatter is constructed, or it is not
	   * picked up. Each line has date, time, level, source, message and any throwable.
	   */
	  private static void initLogger() {
	    System.setProperty("java.util.logging.SimpleFormatter.format",
	                "%1$tF %1$tT %4$s %2$s %5$s%6$s%n");
	    logger = Logger.getLogger("logger");
	    FileHandler fileHandler;
	    try {
	      // Truncates an existing debug.log. If opening the file fails, messages still reach the
	      // parent handlers.
	      fileHandler = new FileHandler("./debug.log");
	      logger.addHandler(fileHandler);
	      fileHandler.setFormatter(new SimpleFormatter());
	    } catch (SecurityException e) {
	      e.printStackTrace();
	    } catch (IOException e) {
	      e.printStackTrace();
	    }
	  }


}
