/*
 * Starts a Facebook friends import at once, with no background work: startImport marks the
 * importer finished and passes a new FacebookFriendsRequestBuilder to the caller. The params
 * overload and destroy do nothing.
 */
package ru.gartador.contacts;

import ru.gartador.request.builder.FacebookFriendsRequestBuilder;

public class FacebookImporter extends FriendsImporter {
  
  /* (non-Javadoc)
   * @see ru.gartador.contacts.FriendsImporter#startImport(ru.gartador.contacts.FriendsImporter.FriendsImporterCaller)
   */
  @Override
  public void startImport(FriendsImporterCaller caller) {
    setFinished(true);
    caller.load(new FacebookFriendsRequestBuilder(caller.getContext(), caller.getRequestPerformer()));
  }
  
  /* (non-Javadoc)
   * @see ru.gartador.contacts.FriendsImporter#startImport(ru.gartador.contacts.FriendsImporter.FriendsImporterCaller, java.lang.Object)
   */
  @Override
  public void startImport(FriendsImporterCaller caller, Object params) {}
  
  @Override
  public void destroy() {}

}
