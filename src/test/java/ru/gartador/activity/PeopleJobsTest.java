/*
 * Robolectric tests of friends lists, profiles, friendship changes, status, profile editing and a
 * friend's settings. They also provide helpers that other test classes import statically. Screen
 * helpers open the activity the app just started with its own intent (next, nextIntent) and start
 * a tab's child as its host would (tab). Others find and click list rows and read tab badges,
 * dialogs and toasts. newUser registers and logs in a new user straight through the server API.
 * Tests log in through TestHost, move on by clicking and opening each started activity with next,
 * and check both the screens and the server's state through api calls.
 */
package ru.gartador.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.gartador.TestHost.api;
import static ru.gartador.TestHost.value;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.gartador.R;
import ru.gartador.ShadowTabs;
import ru.gartador.TestHost;
import ru.gartador.data.PersonData;
import ru.gartador.utils.Format;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTabs.Group.class, ShadowTabs.Activity.class, ShadowTabs.Host.class})
public class PeopleJobsTest {

  // ---- screen flow ----

  /** Waits for the next started activity of the type and opens it with the intent the app sent. */
  static <T extends Activity> T next(Class<T> type) {
    // setup drives the activity through create, start and resume before it is returned.
    return Robolectric.buildActivity(type, nextIntent(type)).setup().get();
  }

  static Intent nextIntent(Class<?> type) {
    final Intent[] next = new Intent[1];
    // Each poll takes one intent off the application's started-activity queue. An intent for
    // another class is dropped while waiting, and a timeout fails with the type's name.
    assertTrue("no " + type.getSimpleName() + " started", TestHost.await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
        && next[0].getComponent() != null && next[0].getComponent().getClassName().equals(type.getName())));
    return next[0];
  }

  /** Starts a tab's child with the intent of its TabSpec, in its host, as LocalActivityManager would. */
  static <T extends Activity> T tab(android.app.TabActivity host, String tag, Class<T> type) {
    // The tab's content intent is read from its TabSpec through the shadows of the tab host and
    // the spec.
    Intent intent = shadowOf(shadowOf(host.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
    ActivityController<T> c = Robolectric.buildActivity(type, intent);
    // The parent is set before setup, so the child has its host as parent from onCreate on, as an
    // embedded tab child does.
    shadowOf(c.get()).setParent(host);
    return c.setup().get();
  }

  // Only PersonData entries are listed; other adapter items are skipped.
  static List<String> names(RequestBuilderListActivity<?, ?, ?> list) {
    List<String> names = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      Object o = list.getAdapter().getItem(i);
      if (o instanceof PersonData) {
        names.add(((PersonData) o).getFullName());
      }
    }
    return names;
  }

  // Returns the first position holding that full name, or -1 when there is none.
  static int indexOf(RequestBuilderListActivity<?, ?, ?> list, String name) {
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      Object o = list.getAdapter().getItem(i);
      if (o instanceof PersonData && name.equals(((PersonData) o).getFullName())) {
        return i;
      }
    }
    return -1;
  }

  static void clickRow(RequestBuilderListActivity<?, ?, ?> list, String name) {
    TestHost.await(() -> indexOf(list, name) >= 0);
    // On failure the message lists the names that were present.
    assertTrue(name + " not in " + names(list), indexOf(list, name) >= 0);
    android.widget.AbsListView lv = list.getListView().getCoreView();
    // The click goes by the core view's own adapter positions, so the name is searched again
    // there.
    for (int i = 0; i < lv.getAdapter().getCount(); i++) {
      Object o = lv.getAdapter().getItem(i);
      if (o instanceof PersonData && name.equals(((PersonData) o).getFullName())) {
        // No row view is passed; the click listener gets only the position and id.
        lv.performItemClick(null, i, lv.getAdapter().getItemId(i));
        return;
      }
    }
  }

  static String indicator(android.app.TabActivity host, int tab) {
    // Reads the count badge of the tab at this index in the tab widget.
    return ((TextView) host.getTabHost().getTabWidget().getChildTabViewAt(tab).findViewById(R.id.indicator_count)).getText().toString();
  }

  static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  static String html(Activity a, int id) {
    // Html.fromHtml removes the markup, so the text compares equal to what a TextView shows for an
    // HTML string resource.
    return android.text.Html.fromHtml(a.getString(id)).toString();
  }

  static AlertDialog alert() {
    // The wait result is ignored, so with no dialog shown this returns null or whatever dialog was
    // last created.
    TestHost.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  static void press(int which) {
    AlertDialog d = alert();
    d.getButton(which).performClick();
    TestHost.await(() -> true);
  }

  static boolean toastIs(String text) {
    // fail always throws, so the call either returns true or fails with every toast listed. The
    // boolean return lets assertTrue wrap it.
    return TestHost.await(() -> toasts().contains(text)) || fail("toasts: " + toasts());
  }

  static boolean toastHas(String text) {
    // Matches any shown toast containing the text, skipping null texts.
    return TestHost.await(() -> toasts().stream().anyMatch(t -> t != null && t.contains(text))) || fail("toasts: " + toasts());
  }

  /** Texts of the toasts shown so far. */
  static List<String> toasts() {
    List<String> texts = new ArrayList<>();
    for (android.widget.Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
      // The toast's text is read by reflection from its shadow's field named text.
      texts.add(org.robolectric.util.ReflectionHelpers.getField(org.robolectric.shadow.api.Shadow.extract(t), "text"));
    }
    return texts;
  }

  static boolean fail(String message) {
    // Declared boolean only so it can sit inside the boolean expressions above; it never returns.
    throw new AssertionError(message);
  }

  // ---- another user, straight through the server ----

  /** Registers and logs in another user: {skey, user id, full name, e-mail}. */
  static String[] newUser(String first) {
    TestHost.startServer();
    // nanoTime makes each e-mail distinct, so repeated registrations in one run do not collide.
    String email = first.toLowerCase() + System.nanoTime() + "@example.com";
    api(null, "apiregistration", null, "<email>" + email + "</email><pwd>secret1</pwd><first_name>" + first
        + "</first_name><last_name>Test</last_name><sex>F</sex>");
    // Registration sends the password as it is, while login sends its MD5 hash.
    String r = api(null, "apiauth", "login", "<login>" + email + "</login><pwd>" + Format.getMd5("secret1") + "</pwd>");
    // The array layout {skey, user id, full name, e-mail} that the other tests index into.
    return new String[] {value(r, "skey"), value(r, "user_id"), first + " Test", email};
  }

  /** Opens the friends screen from the dashboard, then the child list of the tab. */
  static FriendsListActivity friendsTab(String tag) {
    TestHost.login().findViewById(R.id.dashboard_button_5).performClick();
    FriendsTabActivity tabs = next(FriendsTabActivity.class);
    FriendsListActivity list = tab(tabs, tag, FriendsListActivity.class);
    // Waits until the tab's list has at least one entry.
    TestHost.await(() -> list.getAdapter().getCount() > 0);
    return list;
  }

  static ProfileTabActivity myProfile(String login, String password) {
    TestHost.login(login, password).findViewById(R.id.dashboard_button_6).performClick();
    ProfileTabActivity me = next(ProfileTabActivity.class);
    // The profile data loads asynchronously after the screen opens.
    assertTrue(TestHost.await(() -> me.getProfileData() != null));
    return me;
  }

  /** Types into the shown edit text dialog and presses OK. */
  static void type(String value) {
    // Waits for a dialog that holds android.R.id.edit, not just any shown dialog, before typing.
    TestHost.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
        && ShadowDialog.getLatestDialog().findViewById(android.R.id.edit) != null);
    AlertDialog d = alert();
    ((EditText) d.findViewById(android.R.id.edit)).setText(value);
    press(DialogInterface.BUTTON_POSITIVE);
  }

  static ProfileTabActivity profileOf(String tag, String name) {
    FriendsListActivity list = friendsTab(tag);
    clickRow(list, name);
    ProfileTabActivity p = next(ProfileTabActivity.class);
    assertTrue(TestHost.await(() -> p.getProfileData() != null));
    return p;
  }

  // ---- jobs ----

  @Test
  public void myFriendsInvitationsAndSearch() {
    String[] olga = newUser("Olga");
    api(olga[0], "apiuser", "proposefriendship", "<user_id>1</user_id>");
    TestHost.login().findViewById(R.id.dashboard_button_5).performClick();
    FriendsTabActivity tabs = next(FriendsTabActivity.class);
    FriendsListActivity friends = tab(tabs, "friends", FriendsListActivity.class);
    FriendsListActivity invitedMe = tab(tabs, "invited_me", FriendsListActivity.class);
    // Olga proposed to user id 1, so she is under invited_me and, as the next line checks, not
    // among friends.
    assertTrue(TestHost.await(() -> names(friends).contains("Anna Petrova") && names(invitedMe).contains(olga[2])));
    assertFalse(names(friends).contains(olga[2]));
    // Badge 0 counts friends and badge 2 counts invitations, each equal to the names listed in its
    // tab.
    assertEquals(String.valueOf(names(friends).size()), indicator(tabs, 0));
    assertEquals(String.valueOf(names(invitedMe).size()), indicator(tabs, 2));

    // the search field filters the current tab by name
    EditText field = (EditText) tabs.findViewById(R.id.search_field);
    field.setText("zzz");
    field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    // The search narrows the friends tab, and "zzz" leaves no names in it.
    assertTrue(TestHost.await(() -> names(friends).isEmpty()));
    field.setText("anna");
    field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    assertTrue(TestHost.await(() -> names(friends).contains("Anna Petrova")));
  }

  @Test
  public void profilesMineAndAnothersWithTheirFriends() {
    ProfileTabActivity anna = profileOf("friends", "Anna Petrova");
    // The wait result is ignored; the equality check below reports a mismatch.
    TestHost.await(() -> "Coffee first".equals(text(anna, R.id.user_status)));
    assertEquals("Coffee first", text(anna, R.id.user_status));
    assertEquals(html(anna, R.string.my_friend_button), text(anna, R.id.user_friendship));
    // her friends tab (FIND_FRIENDS) lists me
    FriendsListActivity hers = tab(anna, "friends", FriendsListActivity.class);
    // Tab "friends" of Anna's profile lists her friends, which include the logged-in user Ivan
    // Demo.
    assertTrue(TestHost.await(() -> names(hers).contains("Ivan Demo")));

    // my own profile from the dashboard
    ProfileTabActivity me = myProfile(TestHost.LOGIN, TestHost.PASSWORD);
    assertEquals("Ivan Demo", me.getProfileData().getFullName());
    // My own profile hides the friendship button.
    assertEquals(View.GONE, me.findViewById(R.id.user_friendship).getVisibility());

    // offline: the cached current user, with a toast
    TestHost.stopServer();
    try {
      // Rebuilt with the server stopped, the screen shows an error toast and still fills in the
      // cached current user.
      ProfileTabActivity offline = Robolectric.buildActivity(ProfileTabActivity.class, me.getIntent()).setup().get();
      assertTrue(toastIs(offline.getString(R.string.error_profile_connection)));
      assertTrue(TestHost.await(() -> offline.getProfileData() != null));
      assertEquals("Ivan Demo", offline.getProfileData().getFullName());
    } finally {
      // Runs in finally so the server is back up for whatever runs next.
      TestHost.startServer();
    }
  }

  @Test
  public void friendshipAcceptDeleteProposeCancelDeny() {
    String[] olga = newUser("Olga");
    String[] vera = newUser("Vera");
    api(olga[0], "apiuser", "proposefriendship", "<user_id>1</user_id>");
    api(vera[0], "apiuser", "proposefriendship", "<user_id>1</user_id>");
    ProfileTabActivity p = profileOf("invited_me", olga[2]);
    TextView button = p.findViewById(R.id.user_friendship);
    // Relation 2 means she proposed to me. Each step below checks the next value after the
    // confirming button.
    assertEquals(2, p.getProfileData().getRelation());

    button.performClick();
    press(DialogInterface.BUTTON_POSITIVE); // accept
    assertTrue(TestHost.await(() -> p.getProfileData().getRelation() == 1));
    assertEquals(html(p, R.string.my_friend_button), button.getText().toString());
    // Background level 1 goes with the friend state of the button.
    assertEquals(1, button.getBackground().getLevel());

    button.performClick();
    press(DialogInterface.BUTTON_POSITIVE); // delete
    assertTrue(TestHost.await(() -> p.getProfileData().getRelation() == 0));
    assertEquals(html(p, R.string.not_friend_button), button.getText().toString());

    // Proposing needs no dialog and moves the relation straight to 3.
    button.performClick(); // propose, no dialog
    assertTrue(TestHost.await(() -> p.getProfileData().getRelation() == 3));

    button.performClick();
    press(DialogInterface.BUTTON_POSITIVE); // cancel my invitation
    assertTrue(TestHost.await(() -> p.getProfileData().getRelation() == 0));

    ProfileTabActivity v = profileOf("invited_me", vera[2]);
    v.findViewById(R.id.user_friendship).performClick();
    // The dialog's neutral button denies the invitation, so the relation drops to 0.
    press(DialogInterface.BUTTON_NEUTRAL); // hide: deny
    assertTrue(TestHost.await(() -> v.getProfileData().getRelation() == 0));
  }

  @Test
  public void setMyStatus() {
    ProfileTabActivity me = myProfile(TestHost.LOGIN, TestHost.PASSWORD);
    me.findViewById(R.id.user_status).performClick();
    Intent request = nextIntent(FormActivity.class);
    FormActivity form = Robolectric.buildActivity(FormActivity.class, request).setup().get();
    // a blank status is refused
    ((ru.gartador.widget.EditBox) form.findViewById(R.id.checkin_form_comment)).setText("   ");
    form.findViewById(R.id.status_commit).performClick();
    assertTrue(toastIs(form.getString(R.string.status_empty)));
    ((ru.gartador.widget.EditBox) form.findViewById(R.id.checkin_form_comment)).setText("Reading a book");
    form.findViewById(R.id.status_commit).performClick();
    assertTrue(TestHost.await(form::isFinishing));
    ((org.robolectric.shadows.ShadowActivity) org.robolectric.shadow.api.Shadow.extract(me)).receiveResult(request, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    assertEquals("Reading a book", text(me, R.id.user_status));
    // the server keeps it: a new profile screen shows it
    ProfileTabActivity again = Robolectric.buildActivity(ProfileTabActivity.class, me.getIntent()).setup().get();
    assertTrue(TestHost.await(() -> again.getProfileData() != null));
    assertEquals("Reading a book", again.getProfileData().getUserStatusText());
  }

  @Test
  public void aFriendsStatusOpensTheEventThatSetIt() throws Exception {
    TestHost.startServer();
    // Sets Anna's status on the server with her own session.
    api(TestHost.session("anna@example.com", "anna123"), "apistatus", null, "<status>At the gallery</status>");
    ProfileTabActivity anna = profileOf("friends", "Anna Petrova");
    assertTrue(TestHost.await(() -> "At the gallery".equals(text(anna, R.id.user_status))));
    anna.findViewById(R.id.user_status).performClick();
    // Tapping the status starts a web view whose URL the test fetches itself, to read the event
    // page text.
    try (java.io.InputStream in = new java.net.URL(nextIntent(WebViewActivity.class).getDataString()).openStream()) {
      assertTrue(new String(in.readAllBytes(), "UTF-8").contains("Anna Petrova changed status"));
    }
  }

  @Test
  public void myRanksAndBadgesPages() {
    ProfileTabActivity me = myProfile(TestHost.LOGIN, TestHost.PASSWORD);
    me.findViewById(R.id.titles_text).performClick();
    WebViewActivity ranks = next(WebViewActivity.class);
    // The URL goes in the failure message, so a wrong path shows in full.
    assertTrue(ranks.getIntent().getData().toString(), ranks.getIntent().getData().getPath().startsWith(Constants_USER_RANKS()));
    // The badges page is checked only when the user has any badges.
    if (me.getProfileData().getBadgeCount() > 0) {
      me.findViewById(R.id.medals_text).performClick();
      assertTrue(next(WebViewActivity.class).getIntent().getData().getPath().startsWith("/apihtml/getbadges/"));
    }
  }

  private static String Constants_USER_RANKS() {
    return ru.gartador.Gartador.USER_RANKS_URL;
  }

  @Test
  public void editMyProfileWithBirthDateMailAndPhone() {
    String[] user = newUser("Olga");
    ProfileTabActivity me = myProfile(user[3], "secret1");
    me.findViewById(R.id.edit_profile_button).performClick();
    EditProfileActivity edit = next(EditProfileActivity.class);
    assertTrue(TestHost.await(() -> "Olga".equals(text(edit, R.id.edit_first_name_text))));
    assertEquals(user[3], text(edit, R.id.edit_email_text));

    // a first name over 30 characters is refused
    edit.findViewById(R.id.edit_first_name).performClick();
    // Thirty-one characters, one over the 30-character limit.
    type("Olga-Anastasia-Konstantinovna-X");
    edit.findViewById(R.id.button_save).performClick();
    // error_long is formatted with the field's label and the limit 30.
    assertTrue(toastIs(edit.getString(R.string.error_long, edit.getString(R.string.edit_profile_first_name), 30)));

    edit.findViewById(R.id.edit_first_name).performClick();
    type("Olya");
    // with no birth date stored, a save sends none
    edit.findViewById(R.id.button_save).performClick();
    // The saved first name is polled from the server's getinfo.
    assertTrue(TestHost.await(() -> "Olya".equals(value(api(user[0], "apiuser", "getinfo", ""), "first_name"))));
    String before = api(user[0], "apiuser", "getinfo", "");
    // (?s) lets "." match line breaks in the XML, so any non-empty birth_date element anywhere
    // would match.
    assertFalse(before, before.matches("(?s).*<birth_date>[^<]+</birth_date>.*"));
    edit.findViewById(R.id.edit_site).performClick();
    type("olya.example.org");
    edit.findViewById(R.id.edit_birth_date).performClick();
    Dialog slider = ShadowDialog.getLatestDialog();
    // The date dialog's first content child holds the DatePicker at index 0 and its confirm
    // control at index 1.
    android.view.ViewGroup pickers = (android.view.ViewGroup) ((android.view.ViewGroup) slider.findViewById(android.R.id.content)).getChildAt(0);
    ((android.widget.DatePicker) pickers.getChildAt(0)).updateDate(1986, 4, 20);
    pickers.getChildAt(1).performClick();
    // Calendar months count from 0, so month 4 is May; the server later reports 1986-05-20.
    assertEquals(EditProfileActivity.BDATE_FORMAT.format(new java.util.GregorianCalendar(1986, 4, 20).getTime()), text(edit, R.id.edit_birth_date_text));
    edit.findViewById(R.id.edit_phone).performClick();
    type("+79995550011");
    edit.findViewById(R.id.button_save).performClick();
    assertTrue(toastHas("+79995550011"));
    // The greedy ".*: " removes everything up to the last ": " of the matching toast, leaving the
    // code.
    String code = toasts().stream().filter(t -> t != null && t.contains("+79995550011")).findFirst().get().replaceAll(".*: ", "");
    // The new phone is not shown until it is confirmed.
    assertEquals("", text(edit, R.id.edit_phone_text));
    String profile = api(user[0], "apiuser", "getinfo", "");
    assertEquals("Olya", value(profile, "first_name"));
    assertEquals("olya.example.org", value(profile, "site"));
    assertEquals("1986-05-20", value(profile, "birth_date"));

    // confirm the phone with the code
    edit.findViewById(R.id.edit_phone).performClick();
    // Pressing the phone field again while unconfirmed shows the confirm dialog for that number.
    assertEquals(edit.getString(R.string.confirm_phone_dialog_text, "+79995550011"), ((TextView) alert().findViewById(R.id.confirm_text)).getText().toString());
    alert().findViewById(R.id.enter_code_button).performClick();
    type(code);
    assertTrue(TestHost.await(() -> "+79995550011".equals(text(edit, R.id.edit_phone_text))));

    // change the e-mail, then cancel the change
    edit.findViewById(R.id.edit_email).performClick();
    type("olya@example.net");
    edit.findViewById(R.id.button_save).performClick();
    assertTrue(toastHas("olya@example.net"));
    // Likewise, the new e-mail is shown only after confirmation, so the field is empty.
    assertEquals("", text(edit, R.id.edit_email_text));
    edit.findViewById(R.id.edit_email).performClick();
    assertTrue(TestHost.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.confirm_mail_dialog) != null));
    assertEquals(edit.getString(R.string.confirm_mail_dialog_text, "olya@example.net"),
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.confirm_text)).getText().toString());
    ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
    // Cancelling brings back the old e-mail, and the server no longer reports an unconfirmed one.
    assertTrue(TestHost.await(() -> user[3].equals(text(edit, R.id.edit_email_text))));
    assertFalse(api(user[0], "apiuser", "authinfo", "").contains("<unconfirmed>"));
  }

  @Test
  public void anotherUsersContactDetails() {
    ProfileTabActivity anna = profileOf("friends", "Anna Petrova");
    anna.findViewById(R.id.edit_profile_button).performClick();
    ViewProfileActivity view = next(ViewProfileActivity.class);
    assertEquals("Anna", text(view, R.id.edit_first_name_text));
    assertEquals("anna@example.com", text(view, R.id.edit_email_text));
    // Another user's screen shows her contact details read-only.
    assertEquals("+79990000002", text(view, R.id.edit_phone_text));
  }

  static boolean loaded(UserSettingsActivity a) {
    // The settings count as loaded once their main view becomes visible.
    return a.findViewById(R.id.user_setting_main_view).getVisibility() == View.VISIBLE;
  }

  @Test
  public void muteAFriendsEventsAndOpenMySettings() {
    ProfileTabActivity anna = profileOf("friends", "Anna Petrova");
    anna.findViewById(R.id.settings_profile_button).performClick();
    Intent request = nextIntent(UserSettingsActivity.class);
    UserSettingsActivity settings = Robolectric.buildActivity(UserSettingsActivity.class, request).setup().get();
    android.widget.ToggleButton toggle = settings.findViewById(R.id.checkbox);
    assertTrue(TestHost.await(() -> loaded(settings)));
    // Checked means the friend's events are not muted.
    assertTrue(toggle.isChecked());
    toggle.performClick(); // mute
    // Waits until the toggle is clickable again before reading the saved state.
    assertTrue(TestHost.await(toggle::isClickable));
    // A second screen with the same request reads the state back from the server.
    UserSettingsActivity again = Robolectric.buildActivity(UserSettingsActivity.class, request).setup().get();
    android.widget.ToggleButton toggle2 = again.findViewById(R.id.checkbox);
    assertTrue(TestHost.await(() -> loaded(again)));
    assertFalse(toggle2.isChecked());
    // Unmuting puts the friend's events back as the test found them.
    toggle2.performClick(); // unmute
    assertTrue(TestHost.await(toggle2::isClickable));

    ProfileTabActivity me = myProfile(TestHost.LOGIN, TestHost.PASSWORD);
    me.findViewById(R.id.settings_profile_button).performClick();
    // Only the start of MySettingsActivity is checked.
    assertNotNull(nextIntent(MySettingsActivity.class));
  }
}
