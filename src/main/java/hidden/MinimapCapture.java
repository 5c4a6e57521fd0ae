/*
 * Stores one OCR read as a label, a confidence and a threshold, with plain getters and setters.
 * The static capture routine works apart from those fields. It starts a headless Chrome session,
 * opens a stream page and waits for the ad banner to go. It then screenshots the page, cuts out
 * the video element and hands that image to ScreenRegionCropper. The browser is quit on every path
 * out of the routine.
 */
package hidden;

import io.github.bonigarcia.wdm.WebDriverManager;

import java.awt.AWTException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Point;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Holds an OCR read: its label, confidence and threshold level. The static capture routine below opens its own browser
 * and does not read these fields.
 */
public class MinimapCapture {

	private String label;
    private int confidence;
    private int threshold;
    
	public MinimapCapture() {}
	
	private static void captureMinimap() throws InterruptedException {
		
		// Finds or downloads a chromedriver that fits the installed Chrome, which must happen
		// before the ChromeDriver is built.
		WebDriverManager.chromedriver().setup();

		// Set up Chrome options
		ChromeOptions chromeOptions = new ChromeOptions();
		chromeOptions.setHeadless(true);

		// Initialize the ChromeDriver
		WebDriver webDriver = new ChromeDriver(chromeOptions);
		// This implicit wait applies to every element lookup in the session, not just the ones
		// below.
		webDriver.manage().timeouts().implicitlyWait(10, TimeUnit.SECONDS);
		webDriver.manage().window().maximize();

		// The window is set to 1920 by 1080 after maximize, so the screenshot size does not depend
		// on the display of the host.
		webDriver.manage().window().setSize(new Dimension(1920, 1080));

		String url = "https://www.twitch.tv/examplechannel";
		webDriver.get(url);
		
		// The driver is quit below however the capture ends.
		try {
		// Waits up to 30 seconds for the banner to be hidden or gone; on timeout a
		// TimeoutException leaves the method, but the finally block still quits the driver.
		new WebDriverWait(webDriver, Duration.ofSeconds(30)).until(
		        ExpectedConditions.invisibilityOfElementLocated(
		            By.cssSelector("div[data-test-selector='ad-banner-container']")
		        )
		    );
		
		 // Wait for the video element to be visible
        WebElement video = new WebDriverWait(webDriver, Duration.ofSeconds(10))
                .until(ExpectedConditions.visibilityOfElementLocated(By.cssSelector(".video-player video")));

        // Hover over the video element
        Actions actions = new Actions(webDriver);
        // Moves the pointer over the video before the screenshot is taken.
        actions.moveToElement(video).perform();

		// These page coordinates serve straight away as pixel offsets into the screenshot.
		Point location = video.getLocation();
        Dimension size = video.getSize();
        
        // crop the screenshot to the video element

        File shot = ((TakesScreenshot) webDriver).getScreenshotAs(OutputType.FILE);
        
        try {
			// The crop shares its pixels with the full screenshot, and getSubimage throws
			// RasterFormatException if the rectangle goes past the image edge.
			BufferedImage img = ImageIO.read(shot).getSubimage(location.getX(),location.getY(),size.getWidth(),size.getHeight());
			new ScreenRegionCropper();
			ScreenRegionCropper.cropSquareLeftTop(img);
			System.out.println("captured minimap");
		} catch (IOException e) {
			// A failed read is only printed, and the method then returns normally.
			System.out.println("Failed to save the video screenshot: " + e.getMessage());
		} catch (AWTException e) {
			// AWTException from the cropper is wrapped unchecked, so this method need not declare
			// it.
			throw new RuntimeException(e);
		}
        
		} finally {
		// Runs on success and on any exception, so the browser and driver process never outlive
		// the call.
		webDriver.quit();
		}
	}

	
	public MinimapCapture (String label, int confidence, int threshold) {
		this.label = label;
		this.confidence = confidence;
		this.threshold = threshold;
	}

	public String getLabel() {
		return label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
    public int getConfidence() {
        return confidence;
    }
    
    public void setConfidence(int confidence) {
    	this.confidence = confidence;
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
    	this.threshold = threshold;
    }
}
