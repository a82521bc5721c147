/*
 * An ArrayList of InvitationResult entries, one per invitation.
 */
package ru.gartador.data;

import java.util.ArrayList;

public class InvitedList extends ArrayList<InvitationResult> {
	private static final long serialVersionUID = -8266994434574096619L;
	
	public InvitedList() {
		super();
	}
}
