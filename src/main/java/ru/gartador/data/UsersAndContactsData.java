/*
 * Serializable pair of a user list and a contact list. The has methods treat null and empty lists
 * alike, while the getters return the stored lists as given, which may be null.
 */
package ru.gartador.data;

import java.io.Serializable;
import java.util.List;

public class UsersAndContactsData implements Serializable {

	private static final long serialVersionUID = -3703906410103789301L;
	private List<PersonData> users;
	private List<ContactData> contacts;

	public UsersAndContactsData(List<PersonData> users, List<ContactData> contacts) {
		this.users = users;
		this.contacts = contacts;
	}
	
	public boolean hasUsers() {
		return users != null && !users.isEmpty();
	}
	
	public boolean hasContacts() {
		return contacts != null && !contacts.isEmpty();
	}
	
	public List<PersonData> getUsers() {
		return users;
	}
	
	public List<ContactData> getContacts() {
		return contacts;
	}
}
