/*
 * Extends StandardResponse with the offset and count of a paged list, both fixed at construction.
 */
package ru.gartador.data;

public class ListedResponse extends StandardResponse {

	private static final long serialVersionUID = 6262769721562038872L;

	private final int count;
	private final int offset;

	/**
	 * Offset comes before count in the parameters, the reverse of the field order.
	 */
	public ListedResponse(final boolean success, final int errorCode,
			final String errorMessage, final int offset, final int count) {
		super(success, errorCode, errorMessage);
		this.count = count;
		this.offset = offset;
	}

	public int getOffset() {
		return this.offset;
	}

	public int getCount() {
		return this.count;
	}
}
