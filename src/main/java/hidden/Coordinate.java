package hidden;

/**
 * A grid position that cannot be changed from outside this class.
 */
public final class Coordinate {

	private int column;
	private int row;

	/**
	 * Column comes first. Swapping the arguments transposes the position.
	 */
	public Coordinate(int column, int row) {
		this.column = column;
		this.row = row;
	}

	/**
	 * @return the column
	 */
	public final int getColumn() {
		return column;
	}

	/**
	 * @param column the column to set
	 */
	@SuppressWarnings("unused")
	private void setColumn(int column) {
		this.column = column;
	}

	/**
	 * @return the row
	 */
	public final int getRow() {
		return row;
	}

	/**
	 * @param row the row to set
	 */
	@SuppressWarnings("unused")
	private void setRow(int row) {
		this.row = row;
	}
}
