/*
 * Lists the capture states; getMessage turns each one into a status line for display, and NONE
 * gives an empty string.
 */
package hidden;

public enum CaptureStatus {
	  NONE,
	  WAITING_GAME_START,
	  WAITING_PLAYER_TO_LAND,
	  CANNOT_FIND_WINDOW,
	  FINDING_MAP,
	  CHROME;
	  
	  /**
	   * valueOf needs the exact constant name, case included, and throws IllegalArgumentException
	   * for anything else.
	   */
	  private static CaptureStatus fromName(String name) {
		  return CaptureStatus.valueOf(name);
	  }
	  
	  public final String getMessage() {
		  switch (this) {
			  case NONE:
				  return "";
			  case WAITING_GAME_START:
				return "Waiting for game to start";
			  case WAITING_PLAYER_TO_LAND:
				return "Waiting for player to land to begin recording";
			  case CANNOT_FIND_WINDOW:
				return "Unable to find active game window";
			  case FINDING_MAP:
				return "Attempting to identify current map";
			  case CHROME:
				return "Error: Chrome must be installed to use Stream/VOD capture";
			  default:
				return "";
		  }
	  }
}
