/*
 * Looks up one typed phone number. The base class shows a search field with phone input, and each
 * query becomes a single contact holding only that number. That contact is sent through the same
 * CheckContactsRequestBuilder the address-book import uses.
 */
package ru.gartador.contacts;

import android.content.Context;
import android.text.InputType;

import ru.gartador.R;
import ru.gartador.request.RequestBuilder;
import ru.gartador.request.builder.CheckContactsRequestBuilder;
import ru.gartador.utils.RequestPerformer;

public class SearchByPhoneImporter extends SearchImporter {
  
  public SearchByPhoneImporter() {
    super(R.string.import_friends_by_phone);
  }

  /* (non-Javadoc)
   * @see ru.gartador.contacts.SearchImporter#getInputType()
   */
  @Override
  protected int getInputType() {
    return InputType.TYPE_CLASS_PHONE;
  }

  /* (non-Javadoc)
   * @see ru.gartador.contacts.SearchImporter#createRequestBuilder(java.lang.String, android.content.Context, ru.gartador.utils.RequestPerformer)
   */
  @Override
  protected RequestBuilder createRequestBuilder(final String query,
      final Context context, final RequestPerformer<?> rp) {
    // wrap the queried phone number into a single contact
    final Contact c = new Contact();
    // Only the value is filled: the detail has no type, and the contact has no name or id.
    final ContactDetail phone = new ContactDetail();
    phone.setValue(query);
    c.addPhone(phone);
    
    setFinished(true);
    // Marks the importer finished before the builder is returned, since no background read is
    // involved.
    return new CheckContactsRequestBuilder(context, rp).addContact(c);
  }
  
}
