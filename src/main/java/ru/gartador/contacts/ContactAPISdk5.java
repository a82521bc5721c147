/*
 * Reads the device address book through the ContactsContract provider and builds a ContactList in
 * three queries: names first, then e-mails and phones attached by contact id. The contacts are
 * kept in a map keyed by id, so detail rows whose id is not in the map are dropped. A shared
 * resolver base turns each detail row into a ContactDetail, and two anonymous subclasses decide
 * whether the detail joins the phone or e-mail list and how its type label is made. The class also
 * builds a pick intent and loads a contact's photo thumbnail.
 */
package ru.gartador.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Contact API based on ContactsContract.
 */
public final class ContactAPISdk5 {
  
  private ContactAPISdk5() { }
  
  /** Log tag. */
  private static final String TAG = "Contacts";
  
  /**
   * Asks the system to let the user pick one entry from the contacts list.
   */
  public static Intent getContactIntent() {
    return new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
  }
  
  /**
   * Expects each cursor row in the column order contact id, value, type code, custom label, which
   * both detail queries below request.
   */
  private static abstract class DetailResolver {
    
    protected abstract void addDetail(Contact c, ContactDetail d);
    
    protected abstract void resolveType(ContactDetail d, final int type, Resources res);
    
    void setDetail(final Map<Long, Contact> map, final Cursor c, final Resources res) {
      final long id = c.getLong(0);
      
      final Contact contact = map.get(id);
      
      if (contact != null) {
        final ContactDetail d = new ContactDetail();
        d.setValue(c.getString(1));
        final int type = c.getInt(2);
        // Phone.TYPE_CUSTOM is the common custom-type code, which e-mail rows share, so this one
        // case serves both resolvers. A custom row carries its own label in column 3, and other
        // codes go to the subclass for a localized label.
        switch (type) {
          case Phone.TYPE_CUSTOM: {
            d.setType(c.getString(3));
            break;
          }
          default: {
            resolveType(d, type, res);
            break;
          }
        }
        addDetail(contact, d);
      }
      
    }
    
  }

  private static final DetailResolver PHONE_RESOLVER = new DetailResolver() {
    
    @Override
    protected void addDetail(Contact c, ContactDetail d) {
      c.addPhone(d);
    }

    @Override
    protected void resolveType(ContactDetail d, int type, Resources res) {
      // Custom codes never reach this method, so the empty default label passed here is not shown
      // for them.
      final CharSequence typeStr = Phone.getTypeLabel(res, type, "");
      d.setType(typeStr.toString());
    }
    
  };
  
  private static final DetailResolver EMAIL_RESOLVER = new DetailResolver() {

    @Override
    protected void addDetail(Contact c, ContactDetail d) {
      c.addEmail(d);
    }

    @Override
    protected void resolveType(ContactDetail d, int type, Resources res) {
      final CharSequence typeStr = Email.getTypeLabel(res, type, "");
      d.setType(typeStr.toString());
    }
    
  };
  
  /**
   * Iterates over the cursor in order to fill the contacts data.
   * @param data data cursor
   * @param contacts contacts map
   * @param resolver detail resolver
   * @param res resources
   */
  private static void iterateCursor(Cursor data, Map<Long, Contact> contacts, DetailResolver resolver, Resources res) {
    // Feeds every row to the resolver and then closes the cursor, so a cursor passed in cannot be
    // reused afterwards.
    while (data.moveToNext()) {
      resolver.setDetail(contacts, data, res);
    }
    data.close();
  }

  /**
   * @param context application's context
   * @return contact list
   */
  public static ContactList newContactList(final Context context) {
    final ContentResolver contentResolver = context.getContentResolver();
    final Resources res = context.getResources();
    
    final long startTime = System.currentTimeMillis();
    
    Cursor data;
    
    /*
     * First, load contacts' names.
     */
    
    data = contentResolver.query(Contacts.CONTENT_URI, new String[] {
      Contacts._ID, Contacts.DISPLAY_NAME
    }, null, null, null);
    
    final Map<Long, Contact> map;
    
    // Presizing with the row count avoids rehashing as contacts are added; with zero rows the
    // default capacity is used.
    int count = data.getCount();
    if (count > 0) {
      map = new HashMap<Long, Contact>(count);
    } else {
      map = new HashMap<Long, Contact>();
    }
    
    while (data.moveToNext()) {
      final long id = data.getLong(0);
      final String name = data.getString(1);
      // A contact with a null or empty name is skipped, so its later phone and e-mail rows find no
      // map entry and are ignored.
      if (TextUtils.isEmpty(name)) {
        continue;
      }
      final Contact contact = new Contact();
      contact.setDisplayName(name);
      contact.setId(id);
      map.put(id, contact);
    }
    data.close();
    
    /*
     * Now, fill the structure by phones and emails.
     */
    
    data = contentResolver.query(
        Email.CONTENT_URI,
        new String[] {
            Email.CONTACT_ID, Email.DATA, Email.TYPE, Email.LABEL
        }, 
        null, null, null);
    // Both detail passes must come after the name pass, because setDetail only attaches details to
    // contacts already in the map.
    iterateCursor(data, map, EMAIL_RESOLVER, res);
    
    data = contentResolver.query(
        Phone.CONTENT_URI,
        new String[] {
            Phone.CONTACT_ID, Phone.NUMBER, Phone.TYPE, Phone.LABEL
        }, 
        null, null, null);
    iterateCursor(data, map, PHONE_RESOLVER, res);
    
    final ContactList contacts = new ContactList();
    // The contacts come out in the map's iteration order, which is not sorted by name or id.
    contacts.setContacts(map.values());
    // Logs the elapsed time in milliseconds since startTime.
    Log.i(TAG, "Contacts fetched in " + (System.currentTimeMillis() - startTime));
    
    return contacts;
  }

  /**
   * For contact id 42 this gives the contacts URI with "/42" appended, followed by the photo
   * directory segment.
   */
  public static Uri getPhotoUri(long contactId) {
    Uri theUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
    return Uri.withAppendedPath(theUri, Contacts.Photo.CONTENT_DIRECTORY);
  }
  
  public static Bitmap getPhotoThumbnail(final Context context, final long contactId) {
    Bitmap photo = null;

    final Uri photoUri = getPhotoUri(contactId);
    // Only the PHOTO blob of the first row is used. A null cursor, no row, or a null blob leaves
    // the result null, and the finally closes the cursor even if decoding throws.
    final Cursor cursor = context.getContentResolver().query(photoUri, new String[] { Photo.PHOTO }, null, null, null);
    if (cursor != null) {
      try {
        if (cursor.moveToFirst()) {
          final byte[] data = cursor.getBlob(0);
          if (data != null) {
            final InputStream stream = new ByteArrayInputStream(data);
            photo = BitmapFactory.decodeStream(stream);
          }
        }
      } finally {
          cursor.close();
      }
    }
    return photo;
  }
  
}
