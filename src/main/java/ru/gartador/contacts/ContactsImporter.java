/*
 * Imports the phone's address book. startImport shows progress and reads all contacts on a
 * background AsyncTask, packs them into a CheckContactsRequestBuilder, and hands it to the caller
 * on the main thread. destroy cancels that task, and a cancelled task neither marks itself
 * finished nor calls the caller.
 */
package ru.gartador.contacts;

import android.os.AsyncTask;
import android.util.Log;

import ru.gartador.request.RequestBuilder;
import ru.gartador.request.builder.CheckContactsRequestBuilder;

public class ContactsImporter extends FriendsImporter {
  
  private AsyncTask<Void, Void, RequestBuilder> readContactsTask;
  
  /* (non-Javadoc)
   * @see ru.gartador.contacts.FriendsImporter#startImport(ru.gartador.contacts.FriendsImporter.FriendsImporterCaller)
   */
  @Override
  public void startImport(final FriendsImporterCaller caller) {
    // The importer stays unfinished until the background read delivers its builder in
    // onPostExecute.
    setFinished(false);
    caller.getResultsView().getStateWindowHelper().showProgress();
    readContactsTask = new AsyncTask<Void, Void, RequestBuilder>() {
      @Override
      protected RequestBuilder doInBackground(Void... params) {
        final ContactList list = ContactAPISdk5.newContactList(caller.getContext());
        if (DEBUG) { Log.d(TAG, "Got contacts: " + list); }
        
        CheckContactsRequestBuilder rb = null;
        // When there are no contacts, no builder is made and the caller's load receives null.
        if (list.getContacts() != null && !list.getContacts().isEmpty()) {
          rb = new CheckContactsRequestBuilder(caller.getContext(), caller.getRequestPerformer());
          for (Contact c : list.getContacts()) {
            rb.addContact(c);
          }
        }
        
        return rb;
      }
      
      @Override
      protected void onPostExecute(RequestBuilder result) {
        // This check stops a result that arrives after destroy from marking the import finished or
        // reaching the caller.
        if (isCancelled()) {
          return;
        }
        setFinished(true);
        caller.load(result);
      }
    };
    readContactsTask.execute();
  }
  
  /* (non-Javadoc)
   * @see ru.gartador.contacts.FriendsImporter#startImport(ru.gartador.contacts.FriendsImporter.FriendsImporterCaller, java.lang.Object)
   */
  @Override
  public void startImport(FriendsImporterCaller caller, Object params) {}
  
  @Override
  public void destroy() {
    if (readContactsTask != null) {
      readContactsTask.cancel(true);
      readContactsTask = null;
    }
  }

}
