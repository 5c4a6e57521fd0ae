/*
 * Names the supported maps and turns each into a display name and a compact name, while
 * fromDisplayName turns a display name back into its map. The strings in getDisplayName and
 * fromDisplayName must stay identical for each map, or the lookup breaks.
 */
package hidden;

public enum MapName {
	  BROKENMOON,
	  WORLDSEDGE,
	  STORMPOINT,
	  STORMPOINT_19,
	  OLYMPUS,
	  KINGSCANYON;
	  
	  /**
	   * valueOf needs the exact constant name, such as "STORMPOINT_19", and throws
	   * IllegalArgumentException otherwise.
	   */
	  private static MapName fromName(String name) {
		  return MapName.valueOf(name);
	  }
	  
	  public final String getDisplayName() {
		  switch (this) {
			  case BROKENMOON:
				  return "Broken Moon";
			  case WORLDSEDGE:
				return "World's Edge";
			  case STORMPOINT:
				return "Storm Point";
			  case STORMPOINT_19:
				return "Storm Point 19";
			  case OLYMPUS:
				return "Olympus";
			  case KINGSCANYON:
				return "Kings Canyon";
			  default:
				return null;
		  }
	  }
	  
	  /**
	 * @return the compact name
	 */
	public final String getCompactName() {
		 // Compact names drop spaces and apostrophes and differ in case from the constants, so
		 // STORMPOINT_19 gives "Stormpoint19".
		 switch (this) {
		  case BROKENMOON:
			  return "BrokenMoon";
		  case WORLDSEDGE:
			return "WorldsEdge";
		  case STORMPOINT:
			return "Stormpoint";
		  case STORMPOINT_19:
			return "Stormpoint19";
		  case OLYMPUS:
			return "Olympus";
		  case KINGSCANYON:
			return "KingsCanyon";
		  default:
			return null;
		 }
	}

	/**
	 * @param displayName the display name to look up
	 * @return the matching map, or null if none matches
	 */
	public static MapName fromDisplayName(String displayName) {
		// A null argument throws NullPointerException here, because a String switch calls
		// hashCode; unmatched text returns null, so "World's Edge" gives WORLDSEDGE but "Worlds
		// Edge" gives null.
		switch (displayName) {
		case ("Broken Moon"):
			  return BROKENMOON;
		  case ("World's Edge"):
			return WORLDSEDGE;
		  case ("Storm Point"):
			return STORMPOINT;
		  case ("Storm Point 19"):
			return STORMPOINT_19;
		  case ("Olympus"):
			return OLYMPUS;
		  case ("Kings Canyon"):
			return KINGSCANYON;
		  default:
			return null;
	 }
	}
}
