/*
 * Holds one address-book entry: a display name, an optional photo URI, and two ordered lists of
 * phone and e-mail details. The lists are filled one detail at a time through the add methods,
 * which keep call order and duplicates.
 */
package ru.gartador.contacts;

import android.net.Uri;

import java.util.LinkedList;
import java.util.List;

import ru.gartador.data.UniqueObject;

/**
 * Contact details.
 */
public class Contact extends UniqueObject {
  
  private static final long serialVersionUID = 4651145581115992689L;
  
  /** List of phone numbers. */
  private List<ContactDetail> phones = new LinkedList<ContactDetail>();
  /** List of e-mails. */
  private List<ContactDetail> emails = new LinkedList<ContactDetail>();
  /** Display name. */
  private String displayName;
  /** Photo URI. */
  private Uri photoUri;
  
  public void addEmail(final ContactDetail email) {
    emails.add(email);
  }
  
  public void addPhone(final ContactDetail phone) {
    phones.add(phone);
  }
  
  public void setDisplayName(final String dName) {
    this.displayName = dName;
  }
  
  public String getDisplayName() {
    return displayName;
  }
  
  /**
   * Returns the field's own list rather than a copy, so a caller that changes it changes this
   * contact's e-mails; the same holds for getPhones.
   */
  public List<ContactDetail> getEmails() {
    return emails;
  }
  
  public List<ContactDetail> getPhones() {
    return phones;
  }
  
  public void setPhotoUri(final Uri photoUri) {
    this.photoUri = photoUri;
  }
  
  public Uri getPhotoUri() {
    return photoUri;
  }
  
}
