/*
 * Searches people by name. The SearchImporter base shows a text search field and calls
 * createRequestBuilder here for each query. That method returns a PeopleSearchRequestBuilder over
 * all states, limited to people who are neither friends nor among the user's contacts.
 */
package ru.gartador.contacts;

import android.content.Context;

import java.util.Arrays;

import ru.gartador.R;
import ru.gartador.request.RequestBuilder;
import ru.gartador.request.builder.PeopleSearchRequestBuilder;
import ru.gartador.utils.RequestPerformer;

public class SearchByNameImporter extends SearchImporter {
  
  public SearchByNameImporter() {
    super(R.string.import_friends_by_name);
  }
  
  /* (non-Javadoc)
   * @see ru.gartador.contacts.SearchImporter#createRequestBuilder(java.lang.String, android.content.Context, ru.gartador.utils.RequestPerformer)
   */
  @Override 
  protected RequestBuilder createRequestBuilder(final String query, final Context context, final RequestPerformer<?> rp) {
    // Marks the importer finished each time a query's builder is created, because nothing here
    // runs in the background.
    setFinished(true);
    return new PeopleSearchRequestBuilder(context, rp)
      .setState(PeopleSearchRequestBuilder.State.ALL)
      .setTypes(Arrays.asList(PeopleSearchRequestBuilder.Type.NO_FRIEND, PeopleSearchRequestBuilder.Type.NOT_MY_CONTACTS))
      .setName(query);
  }

  /* (non-Javadoc)
   * @see ru.gartador.contacts.FriendsImporter#startImport(ru.gartador.contacts.FriendsImporter.FriendsImporterCaller, java.lang.Object)
   */
  @Override
  public void startImport(FriendsImporterCaller caller, Object params) {}
  
}
