/*
 * Wraps the address-book contacts in one collection; getContacts returns null until setContacts
 * has stored one.
 */
package ru.gartador.contacts;

import java.util.Collection;

/**
 * Snapshot of the address book.
 */
public class ContactList {

  private Collection<Contact> contacts;

  public Collection<Contact> getContacts() {
    return contacts;
  }

  public void setContacts(final Collection<Contact> contacts) {
    this.contacts = contacts;
  }

}
