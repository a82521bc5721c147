/*
 * Robolectric tests that drive the import-friends screen against a fake phone address book and the
 * test server. Before each test, two new users are registered and Vera proposes friendship to user
 * id 1. The static AddressBook provider is then refilled with six contacts and registered under
 * the ContactsContract authority, so the screen reads these rows as the phone's contacts. Tests
 * reach the screen through openImport and read its entries with items and item. They lay rows out
 * with row to press a row's button, and find the section buttons with sectionButton. The newUser,
 * next, nextIntent, press and toast helpers come statically from PeopleJobsTest.
 */
package ru.gartador.activity;

import static org.junit.Assert.*;
import static ru.gartador.activity.PeopleJobsTest.*;
import static ru.gartador.TestHost.api;
import static ru.gartador.TestHost.value;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ru.gartador.R;
import ru.gartador.ShadowTabs;
import ru.gartador.TestHost;
import ru.gartador.data.ContactData;
import ru.gartador.data.PersonData;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTabs.Group.class, ShadowTabs.Activity.class, ShadowTabs.Host.class})
public class ImportFriendsJobsTest {

  /** The phone's address book: contacts, their e-mails and phones, as ContactsContract serves them. */
  public static class AddressBook extends ContentProvider {
    /**
     * One static row list per table. A contact row is {id, name}, and an e-mail or phone row is
     * {contact id, value, type, label}. Being static, the lists outlive each test, which is why
     * the setup clears them before adding.
     */
    static final List<Object[]> CONTACTS = new ArrayList<>(), EMAILS = new ArrayList<>(), PHONES = new ArrayList<>();

    /**
     * A contact row is always added, but an e-mail or phone row only when that value is non-null.
     * So Boris, added with no e-mail, has a phone row only.
     */
    static void add(long id, String name, String email, String phone) {
      CONTACTS.add(new Object[] {id, name});
      if (email != null) {
        EMAILS.add(new Object[] {id, email, ContactsContract.CommonDataKinds.Email.TYPE_HOME, null});
      }
      if (phone != null) {
        PHONES.add(new Object[] {id, phone, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null});
      }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      String path = uri.getPath();
      // The table is chosen by the path suffix, and any other path, photo paths included, falls to
      // CONTACTS. Selection, arguments and sort order are ignored, so every query returns the
      // whole table.
      List<Object[]> rows = path.endsWith("/emails") ? EMAILS : path.endsWith("/phones") ? PHONES : CONTACTS;
      // The cursor's columns are whatever projection the caller passed, so each row is shaped to
      // it below.
      MatrixCursor c = new MatrixCursor(projection);
      if (path.endsWith("/photo")) {
        // Photo paths return before any row is added, so every contact has an empty photo cursor.
        return c; // no photos
      }
      for (Object[] row : rows) {
        // Arrays.copyOf trims a row to the projection length or pads it with nulls. For example,
        // {1, "Anna P."} under a three-column projection becomes {1, "Anna P.", null}. Values land
        // by position, not by column name, so the caller's projection order decides the meaning of
        // each column.
        c.addRow(java.util.Arrays.copyOf(row, projection.length));
      }
      return c;
    }

    /**
     * Returning true marks the provider as started. The write methods do nothing, so the tables
     * change only through add.
     */
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  // Each holds the newUser array {skey, user id, full name, e-mail} of a user registered for this
  // test.
  private String[] olga, vera;

  @Before
  public void addressBook() {
    olga = newUser("Olga");
    vera = newUser("Vera");
    // Only Vera proposes. addOrAcceptAFoundUser then expects her relation to read 2 and Olga's to
    // read 0.
    api(vera[0], "apiuser", "proposefriendship", "<user_id>1</user_id>");
    // The lists are static and would otherwise keep the previous test's rows.
    AddressBook.CONTACTS.clear();
    AddressBook.EMAILS.clear();
    AddressBook.PHONES.clear();
    AddressBook.add(1, "Anna P.", "anna@example.com", null);
    // Olga and Vera are entered under their registered e-mails, so the screen can match these
    // contacts to users on the server.
    AddressBook.add(2, "Olga", olga[3], null);
    AddressBook.add(3, "Vera", vera[3], null);
    AddressBook.add(4, "Boris", null, "+70001112233");
    AddressBook.add(5, "Clara", "clara@example.org", "+70004445566");
    // A contact with an empty name. findFriendsFromThePhonesContacts checks that its e-mail never
    // appears in the list, and that the contacts status counts 5 of the six rows.
    AddressBook.add(6, "", "nameless@example.org", null);
    // Registering under ContactsContract.AUTHORITY routes the app's contacts queries to this
    // provider.
    Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
  }

  /** From the start: log in, my friends, the add-friends button of the action bar. */
  static ImportFriendsActivity openImport() {
    // dashboard_button_5 opens the friends tabs, whose add-friends button starts the import
    // screen; next opens each one with the intent the app sent.
    TestHost.login().findViewById(R.id.dashboard_button_5).performClick();
    FriendsTabActivity tabs = next(FriendsTabActivity.class);
    tabs.findViewById(R.id.button_add_friends).performClick();
    return next(ImportFriendsActivity.class);
  }

  // Reads positions from the core ListView, so entries of any type are returned, and name maps
  // them to strings.
  static List<Object> items(ImportFriendsActivity a) {
    List<Object> items = new ArrayList<>();
    ListView core = (ListView) a.getListView().getCoreView();
    for (int i = 0; i < core.getCount(); i++) {
      items.add(core.getItemAtPosition(i));
    }
    return items;
  }

  static String name(Object o) {
    // PersonData gives its full name and ContactData its name. Any other entry gives
    // String.valueOf, so it matches a searched name only if that text is equal.
    return o instanceof PersonData ? ((PersonData) o).getFullName() : o instanceof ContactData ? ((ContactData) o).getName() : String.valueOf(o);
  }

  static Object item(ImportFriendsActivity a, String name) {
    // Waits for the asynchronous load to show the name. The await result is ignored, so a timeout
    // surfaces as the AssertionError on the next line.
    TestHost.await(() -> items(a).stream().anyMatch(o -> name.equals(name(o))));
    return items(a).stream().filter(o -> name.equals(name(o))).findFirst().orElseThrow(() -> new AssertionError(name + " not in the list"));
  }

  /** The row of the list that shows the name, laid out as the screen shows it. */
  static View row(ImportFriendsActivity a, String name) {
    // Waits until the item exists before laying the list out.
    item(a, name);
    ListView core = (ListView) a.getListView().getCoreView();
    // A 480 by 8000 pixel frame makes the ListView create child views for every row that fits. A
    // row lying below 8000 pixels gets no child and ends in the AssertionError.
    core.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
    core.layout(0, 0, 480, 8000);
    for (int i = 0; i < core.getChildCount(); i++) {
      TextView title = core.getChildAt(i).findViewById(R.id.title);
      // Rows are matched by the displayed text of their R.id.title view, compared exactly with the
      // name.
      if (title != null && name.equals(title.getText().toString())) {
        return core.getChildAt(i);
      }
    }
    throw new AssertionError("no row for " + name);
  }

  /** The "all" button of a section, by its text. */
  static View sectionButton(ImportFriendsActivity a, int text) {
    // Boris is a contact-only entry. Waiting for and laying out his row means the contacts have
    // loaded and child views exist before section buttons are searched.
    row(a, "Boris");
    ListView core = (ListView) a.getListView().getCoreView();
    for (int i = 0; i < core.getChildCount(); i++) {
      View b = core.getChildAt(i).findViewById(R.id.import_section_button);
      // Section buttons are told apart only by their text, compared with the string resource
      // passed in.
      if (b != null && a.getString(text).equals(((TextView) b).getText().toString())) {
        return b;
      }
    }
    throw new AssertionError("no section " + a.getString(text));
  }

  @Test
  public void findFriendsFromThePhonesContacts() {
    ImportFriendsActivity a = openImport();
    // The contact is stored as "Anna P.", yet the entry is found as the PersonData "Anna Petrova":
    // her address book e-mail matched a user on the server.
    Object anna = item(a, "Anna Petrova");
    List<Object> all = items(a);
    assertTrue(anna instanceof PersonData);
    assertTrue(item(a, "Boris") instanceof ContactData);
    // Both positions come from the same snapshot, so the order check is not affected by a reload
    // between reads.
    assertTrue("already here before not yet", all.indexOf(anna) < all.indexOf(item(a, "Boris")));
    // the two sections: users already here, contacts not yet
    assertEquals(View.VISIBLE, sectionButton(a, R.string.import_friends_users_btn).getVisibility());
    assertEquals(View.VISIBLE, sectionButton(a, R.string.import_friends_contacts_btn).getVisibility());
    // The nameless contact is left out of the list altogether.
    assertFalse(all.stream().anyMatch(o -> "nameless@example.org".equals(name(o))));
    // Six contacts are added, and the status expects 5, the number of contacts with a name.
    assertEquals("5 contacts", ((TextView) a.findViewById(R.id.contacts_social_status)).getText().toString());
    assertTrue(((TextView) a.findViewById(R.id.fb_social_status)).getText().toString().endsWith("friends"));
    assertEquals("Name, e-mail or phone", ((EditText) a.findViewById(R.id.search_field)).getHint().toString());
  }

  @Test
  public void findFriendsFromTwitter() throws Exception {
    // Tanya has no address book entry, so she can reach this list only through Twitter.
    String[] tanya = newUser("Tanya");
    String me = TestHost.session(TestHost.LOGIN, TestHost.PASSWORD);
    for (String skey : new String[] {tanya[0], me}) { // both connect Twitter on the site
      // Opening the server's Twitter completion page with each session key marks both accounts as
      // connected. The stream is opened only for the request's effect and is closed at once.
      new java.net.URL(ru.gartador.Constants.SERVER_BASE_URL + "/apihtml/twitterfinal?ok&skey=" + skey).openStream().close();
    }
    try {
      ImportFriendsActivity a = openImport(); // Twitter is on by default once connected
      assertTrue(((android.widget.CheckBox) a.findViewById(R.id.twitter_container).findViewById(R.id.social_checkbox)).isChecked());
      assertTrue(item(a, tanya[2]) instanceof PersonData);
      // The status must start with a non-zero digit, so at least one Twitter friend is counted.
      assertTrue(((TextView) a.findViewById(R.id.twitter_social_status)).getText().toString().matches("[1-9]\\d* friends"));
    } finally {
      // Runs in finally, so the logged-in user's Twitter link is unset even when an assertion
      // fails.
      api(me, "apiusersettings", "unset_twitter", "");
    }
  }

  @Test
  public void searchPeopleByNamePhoneOrMail() {
    ImportFriendsActivity a = openImport();
    item(a, "Anna Petrova");
    EditText field = a.findViewById(R.id.search_field);
    // A phone-number search replaces the list with its results: Anna must be there and the contact
    // Boris must not.
    field.setText("+7999000000");
    field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    assertTrue(TestHost.await(() -> items(a).stream().anyMatch(o -> "Anna Petrova".equals(name(o)))
        && items(a).stream().noneMatch(o -> "Boris".equals(name(o)))));
    field.setText("zzzzqq");
    field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    // A query that matches nothing shows the nothing_found toast.
    assertTrue(toastIs(a.getString(R.string.nothing_found)));
  }

  @Test
  public void addOrAcceptAFoundUser() {
    ImportFriendsActivity a = openImport();
    PersonData o = (PersonData) item(a, olga[2]);
    // Relation values as these tests use them: 0 none, 3 after my proposal, 2 when they proposed
    // to me, 1 friends.
    assertEquals(0, o.getRelation());
    row(a, olga[2]).findViewById(R.id.import_friend_button).performClick();
    assertTrue(toastIs(a.getString(R.string.import_friends_request_sent)));
    // The same PersonData object is updated in place by the click, so o shows the new relation
    // without re-reading the list.
    assertEquals(3, o.getRelation());
    PersonData v = (PersonData) item(a, vera[2]);
    assertEquals(2, v.getRelation());
    row(a, vera[2]).findViewById(R.id.import_friend_button).performClick();
    // Accepting completes asynchronously, hence the wait for relation 1.
    assertTrue(TestHost.await(() -> v.getRelation() == 1));
    // proposing twice: the server's refusal is shown
    o.setRelation(0);
    row(a, olga[2]).findViewById(R.id.import_friend_button).performClick();
    assertTrue(toastHas("already invited"));
  }

  @Test
  public void inviteAllOfASectionAndOneContact() {
    ImportFriendsActivity a = openImport();
    row(a, "Boris").findViewById(R.id.import_friend_button).performClick();
    assertTrue(toastIs(a.getString(R.string.import_friends_request_sent)));
    // Inviting a contact sets its relation to 3, as a proposal to a user does.
    assertEquals(3, ((ContactData) item(a, "Boris")).getRelation());

    View section = sectionButton(a, R.string.import_friends_contacts_btn);
    assertEquals(View.VISIBLE, section.getVisibility());
    section.performClick();
    // The section button asks for confirmation first; the invitations are sent only on the
    // positive button.
    press(android.content.DialogInterface.BUTTON_POSITIVE);
    // Olga, here but not a friend, is asked; Boris and Clara, not here yet, are invited; the list reloads
    assertTrue(toastHas("3 invitations"));
    // The list reloads with new objects, so Olga's entry is looked up again on every poll.
    assertTrue(TestHost.await(() -> ((PersonData) item(a, olga[2])).getRelation() == 3));
  }

  @Test
  public void chooseTheAddressesOfAContactToInvite() {
    ImportFriendsActivity a = openImport();
    // Clara has both an e-mail and a phone. Her button opens ImportFriendsOptionsA to choose
    // addresses, while Boris, who has a phone only, was invited at once.
    row(a, "Clara").findViewById(R.id.import_friend_button).performClick();
    Intent request = nextIntent(ImportFriendsOptionsA.class);
    // The started activity is built by hand from the request. Its result is later handed back with
    // receiveResult, because this test does not deliver it automatically.
    ImportFriendsOptionsA options = Robolectric.buildActivity(ImportFriendsOptionsA.class, request).setup().get();
    ListView details = (ListView) options.getListView().getCoreView();
    // The contact's details load asynchronously; the test waits for more than three entries.
    assertTrue(TestHost.await(() -> details.getCount() > 3));
    assertEquals("Clara", ((TextView) options.findViewById(R.id.title)).getText().toString());
    options.findViewById(R.id.button_invite).performClick();
    assertTrue(TestHost.await(options::isFinishing));
    org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(options);
    assertEquals(android.app.Activity.RESULT_OK, shadow.getResultCode());
    // Passing the options screen's result to the import screen makes it send the invitations, one
    // for each of Clara's two addresses.
    org.robolectric.Shadows.shadowOf(a).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
    assertTrue(toastHas("2 invitations"));
    assertEquals("2 invitations have been sent", ((ContactData) item(a, "Clara")).getFriendshipDescription());
  }
}
