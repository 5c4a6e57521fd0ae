package hidden;

/**
 * A named width and height. Any int is accepted, including zero and negative values.
 */
public final class LabeledSize {
    /**
	 * @return the label
	 */
	public final String getLabel() {
		return label;
	}
	/**
	 * @param label the label to set
	 */
	public final void setLabel(String label) {
		this.label = label;
	}
	/**
	 * @return the width
	 */
	public final int getWidth() {
		return width;
	}
	/**
	 * @param width the width to set
	 */
	public final void setWidth(int width) {
		this.width = width;
	}
	/**
	 * @return the height
	 */
	public final int getHeight() {
		return height;
	}
	/**
	 * @param height the height to set
	 */
	public final void setHeight(int height) {
		this.height = height;
	}
	private String label;
    private int width;
    private int height;

    /**
     * No validation. A null label is stored as is.
     */
    public LabeledSize(String label, int width, int height) {
        this.label = label;
        this.width = width;
        this.height = height;
    }

}
