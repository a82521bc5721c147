/*
 * Builds one combined friends import from a checkbox state. An ImportFriendsRequestBuilder is
 * flagged with the enabled networks and, when contacts are enabled, filled with the address book
 * on a background task before it reaches the caller. Only the params overload of startImport does
 * anything. The class also adds a search field whose queries load a SearchByContactsRequestBuilder
 * through the caller saved in onSetupLayout, and destroy cancels the read task and drops that
 * caller.
 */
package ru.gartador.contacts;

import android.os.AsyncTask;
import android.text.InputType;
import android.util.Log;

import ru.gartador.R;
import ru.gartador.activity.ImportFriendsActivity;
import ru.gartador.request.RequestBuilder;
import ru.gartador.request.builder.ImportFriendsRequestBuilder;
import ru.gartador.request.builder.SearchByContactsRequestBuilder;
import ru.gartador.utils.SearchSupport;

public class GeneralFriendsImporter extends FriendsImporter implements SearchSupport.OnSearchListener {
  
  private AsyncTask<Void, Void, RequestBuilder> readContactsTask;
  
  /**
   * Set only by onSetupLayout and cleared by destroy; onSearchQuery reads it, so searches need the
   * layout to be set up first.
   */
  private FriendsImporterCaller caller;
  /** If contacts have been sent. */
  private boolean contactSent;
  
  @Override
  public void destroy() {
    if (readContactsTask != null) {
      readContactsTask.cancel(true);
      readContactsTask = null;
    }
    this.caller = null;
  }
  
  @Override
  public void startImport(FriendsImporterCaller caller) {}
  
  @Override
  public void startImport(final FriendsImporterCaller caller, Object params) {
    // params must be an ImportFriendsActivity.CheckboxState, or this cast throws
    // ClassCastException.
    final ImportFriendsActivity.CheckboxState cbState = (ImportFriendsActivity.CheckboxState) params;
    final ImportFriendsRequestBuilder rb = new ImportFriendsRequestBuilder(caller.getContext(), caller.getRequestPerformer());
    rb
      .setFirstLoad(cbState.isFirstLoad())
      .setFacebook(cbState.fbEnabled())
      .setVkontakte(cbState.vkEnabled())
      .setTwitter(cbState.twitterEnabled());

    // Without contacts, the flagged builder goes to the caller immediately on the calling thread,
    // and the importer is finished at once.
    if (cbState.contactsEnabled()) {
      setFinished(false);
      caller.getResultsView().getStateWindowHelper().showProgress();
      readContactsTask = new AsyncTask<Void, Void, RequestBuilder>() {
        @Override
        protected RequestBuilder doInBackground(Void... params) {
          final ContactList list = ContactAPISdk5.newContactList(caller.getContext());
          if (DEBUG) { Log.d(TAG, "Got contacts: " + list); }
          
          // The builder is returned even when there are no contacts, so the selected networks
          // still load.
          if (list.getContacts() != null && !list.getContacts().isEmpty()) {
            for (Contact c : list.getContacts()) {
              rb.addContact(c);
            }
          }
          
          return rb;
        }
        
        @Override
        protected void onPostExecute(RequestBuilder result) {
          // A task cancelled by destroy returns here, before setFinished or load is called.
          if (isCancelled()) {
            return;
          }
          setFinished(true);
          caller.load(result);
        }
        
      };
      readContactsTask.execute();
    } else {
      setFinished(true);
      caller.load(rb);
    }
  }

  /* (non-Javadoc)
   * @see ru.gartador.contacts.FriendsImporter#onSetupLayout(ru.gartador.contacts.FriendsImporter.FriendsImporterCaller)
   */
  @Override
  public void onSetupLayout(final FriendsImporterCaller caller) {
    initSearchField(caller, this, R.string.places_search, InputType.TYPE_CLASS_TEXT);
    this.caller = caller;
  }

  /* (non-Javadoc)
   * @see ru.gartador.utils.SearchSupport.OnSearchListener#onSearchQuery(java.lang.String, java.lang.Object)
   */
  @Override
  public void onSearchQuery(final String query, final Object param) {
    // Each query builds a fresh request, and the one-argument load does not keep the previous
    // results.
    final SearchByContactsRequestBuilder rb = new SearchByContactsRequestBuilder(caller.getContext(), caller.getRequestPerformer());
    rb.addQuery(query);
    caller.load(rb);
  }
  
}
