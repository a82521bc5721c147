package ru.gartador.contacts;

import android.content.Context;
import android.text.InputType;

import ru.gartador.request.RequestBuilder;
import ru.gartador.utils.RequestPerformer;
import ru.gartador.utils.SearchSupport;

public abstract class SearchImporter extends FriendsImporter implements SearchSupport.OnSearchListener {
  
  /**
   * String resource id shown as the search field hint.
   */
  private final int hint;
  
  private FriendsImporterCaller caller;
  
  public SearchImporter(final int hint) {
    this.hint = hint;
  }
  
  @Override
  public void startImport(FriendsImporterCaller caller) {}

  @Override
  public void startImport(FriendsImporterCaller caller, Object params) {}
  
  /** @return input type */
  protected int getInputType() { return InputType.TYPE_CLASS_TEXT; }
  
  /* (non-Javadoc)
   * @see ru.gartador.contacts.FriendsImporter#onSetupLayout(ru.gartador.contacts.FriendsImporter.FriendsImporterCaller)
   */
  @Override
  public void onSetupLayout(final FriendsImporterCaller caller) {
    // The caller is stored before the field is created so that any early query event already finds
    // it.
    this.caller = caller;
    initSearchField(caller, this, hint, getInputType());
  }

  /* (non-Javadoc)
   * @see com.stanfy.Destroyable#destroy()
   */
  @Override
  public void destroy() {
    // Only the caller reference is released; a query arriving afterwards would hit a null caller.
    this.caller = null;
  }

  /* (non-Javadoc)
   * @see ru.gartador.utils.SearchSupport.OnSearchListener#onSearchQuery(java.lang.String, java.lang.Object)
   */
  @Override
  public void onSearchQuery(final String query, final Object cookie) {
    // Passes true so earlier results are kept and the new search results are added to them.
    caller.load(createRequestBuilder(query, caller.getContext(), caller.getRequestPerformer()), true);
  }

  /**
   * Create a request builder.
   * @param query query text
   * @param context calling context
   * @param rp request performer
   * @return a request builder
   */
  protected abstract RequestBuilder createRequestBuilder(final String query, final Context context, final RequestPerformer<?> rp);

}
