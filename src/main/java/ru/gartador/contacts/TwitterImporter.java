/*
 * Starts a Twitter friends import at once, with no background work: startImport marks the importer
 * finished and passes a new TwitterFriendsRequestBuilder to the caller. The params overload and
 * destroy do nothing.
 */
package ru.gartador.contacts;

import ru.gartador.request.builder.TwitterFriendsRequestBuilder;

public class TwitterImporter extends FriendsImporter {
  
  /* (non-Javadoc)
   * @see ru.gartador.contacts.FriendsImporter#startImport(ru.gartador.contacts.FriendsImporter.FriendsImporterCaller)
   */
  @Override
  public void startImport(FriendsImporterCaller caller) {
    setFinished(true);
    caller.load(new TwitterFriendsRequestBuilder(caller.getContext(), caller.getRequestPerformer()));
  }
  
  /* (non-Javadoc)
   * @see ru.gartador.contacts.FriendsImporter#startImport(ru.gartador.contacts.FriendsImporter.FriendsImporterCaller, java.lang.Object)
   */
  @Override
  public void startImport(FriendsImporterCaller caller, Object params) {}
  
  @Override
  public void destroy() {}

}
