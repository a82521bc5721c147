/*
 * Drives the photo-album screens end to end under Robolectric, with TestHost logging in and
 * answering the app's requests. Most tests reach the album list the same way: resolve a profile
 * link from the dashboard, wait for the profile tabs, press the photo button, and build the list
 * screen whose controller is kept in a field. Keeping that controller lets a test cycle the list
 * through its lifecycle to make it reload after a change. One test seeds albums and photos
 * straight through the HTTP API before opening a photo link. The server is stopped after every
 * test.
 */
package ru.gartador.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.gartador.activity.CouponsTasksJobsTest.loaded;
import static ru.gartador.activity.CouponsTasksJobsTest.next;
import static ru.gartador.activity.CouponsTasksJobsTest.open;
import static ru.gartador.activity.CouponsTasksJobsTest.texts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.view.View;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ru.gartador.R;
import ru.gartador.TestHost;
import ru.gartador.data.AlbumData;
import ru.gartador.data.PhotoData;
import ru.gartador.utils.GartadorLinksHelper;

@RunWith(RobolectricTestRunner.class)
public class PhotosJobsTest {

  /**
   * Runs after every test, including the one that starts the server itself with
   * TestHost.startServer.
   */
  @After
  public void freshServer() {
    TestHost.stopServer();
  }

  /** The albums that the photo button of a profile (opened by its link) lists. */
  private AlbumListActivity albumsOf(DashboardActivity dashboard, String profile) {
    // The link must be recognised and a screen started; the started ProfileTabActivity is then
    // taken from the intents the app launched and opened.
    assertTrue(GartadorLinksHelper.resolveAndStart(dashboard, profile));
    ProfileTabActivity tabs = open(ProfileTabActivity.class, next(ProfileTabActivity.class));
    // The photo button is pressed only after the tab host holds a spec tagged "events", which
    // shows the profile has built its tabs.
    assertTrue(TestHost.await(() -> shadowOf(tabs.getTabHost()).getSpecByTag("events") != null));
    tabs.findViewById(R.id.photo_button).performClick();
    // Built here rather than through open() so the controller can be kept in albumsScreen and
    // later driven through pause, stop, restart, start and resume.
    albumsScreen = Robolectric.buildActivity(AlbumListActivity.class, next(AlbumListActivity.class)).setup();
    return albumsScreen.get();
  }

  /** Anna's albums, from her own profile. */
  private AlbumListActivity myAlbums() {
    // A profile link with no user id opens the logged-in user's own profile, so the list shows
    // that user's albums.
    return albumsOf(TestHost.login("anna@example.com", "anna123"), "gartador://user/profile");
  }

  /**
   * Set by albumsOf and null until then; tests that cycle it must first have called albumsOf or
   * myAlbums.
   */
  private ActivityController<AlbumListActivity> albumsScreen;

  /**
   * The id names a compound edit box; its inner EditText carries the id editBoxText and is found
   * beneath it.
   */
  private static void type(Activity screen, int editBox, String text) {
    ((EditText) screen.findViewById(editBox).findViewById(R.id.editBoxText)).setText(text);
  }

  /** The result a finished screen hands back to the screen that started it. */
  private static void returnResult(Activity from, Activity to, Intent started) {
    // Waits until the started screen is finishing, then hands its result code and data to the
    // caller. `started` must be the intent the caller launched, because Robolectric uses it to
    // look up the request code.
    assertTrue(TestHost.await(from::isFinishing));
    shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
  }

  /** Creates an album through the add button of the list; returns the album screen it opens. */
  private static PhotoListActivity createAlbum(AlbumListActivity albums, String name) {
    // The add button of the album list reuses the id button_add_comment.
    albums.findViewById(R.id.button_add_comment).performClick();
    Intent add = next(AddAlbumActivity.class);
    AddAlbumActivity form = open(AddAlbumActivity.class, add);
    type(form, R.id.photo_name, name);
    type(form, R.id.photo_comment, "Summer 2011");
    // The friends privacy choice later shows in the album's row as "|Friends|".
    form.findViewById(R.id.privacy_friends).performClick();
    form.findViewById(R.id.photo_commit).performClick();
    // The list receives the form's result and then starts PhotoListActivity for the new album. The
    // can_upload extra must be true because the album belongs to the logged-in user.
    returnResult(form, albums, add);
    Intent photos = next(PhotoListActivity.class);
    assertTrue(photos.getBooleanExtra("can_upload", false));
    return open(PhotoListActivity.class, photos);
  }

  @Test
  public void browseMyAlbumsAndCreateOneThatOpens() {
    AlbumListActivity albums = myAlbums();
    // Before anything is created, the first row is the Avatars album with a photo count of 0.
    assertTrue(loaded(albums).startsWith(">|Avatars|0|Created "));
    PhotoListActivity album = createAlbum(albums, "Trips");
    loaded(album);
    // A new album holds no photos, so its state panel shows only the empty message and the
    // add-photo action.
    assertEquals("Nothing found|Add photo|", texts(album.findViewById(R.id.state_panel), new StringBuilder()).toString());
    // back on the list, it shows the new album
    albumsScreen.pause().stop().restart().start().resume();
    String rows = loaded(albums);
    assertTrue(rows, rows.contains(">|Trips|0|Created ") && rows.contains("|Friends|"));
  }

  @Test
  public void deleteAnAlbumWithALongPress() {
    AlbumListActivity albums = myAlbums();
    loaded(albums);
    createAlbum(albums, "Trips");
    albumsScreen.pause().stop().restart().start().resume();
    assertTrue(loaded(albums).contains("Trips"));
    AdapterView<?> list = albums.getListView().getCoreView();
    // The created album is expected as the last row. After deletion the count must drop back to 1,
    // leaving only Avatars.
    int pos = albums.getAdapter().getCount() - 1;
    // The long-press listener is called directly with a null view and must return true, meaning it
    // took the press and opened a confirmation dialog.
    assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, pos, list.getItemIdAtPosition(pos)));
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertTrue(TestHost.await(() -> !albums.getAdapter().isBusy() && albums.getAdapter().getCount() == 1));
  }

  @Test
  public void uploadAPhotoOpenTheGalleryAndDeleteIt() throws Exception {
    AlbumListActivity albums = myAlbums();
    loaded(albums);
    PhotoListActivity album = createAlbum(albums, "Trips");
    loaded(album);
    album.findViewById(R.id.button_add_comment).performClick();
    Intent add = next(AddPhotoActivity.class);
    AddPhotoActivity form = open(AddPhotoActivity.class, add);
    // The file menu item starts a picker for a result. The test answers it with a PNG it writes
    // into the form's cache directory.
    shadowOf(form).clickMenuItem(R.id.menu_photo_file);
    Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
    File file = new File(form.getCacheDir(), "river.png");
    // A blank 40×30 image is enough, since the form only needs something it can decode into a
    // bitmap.
    BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
    ImageIO.write(img, "png", file);
    shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    // The picked file is decoded asynchronously, so the name and comment are typed only once the
    // bitmap exists.
    assertTrue(TestHost.await(() -> form.getCurrentBitmap() != null));
    type(form, R.id.photo_name, "River");
    type(form, R.id.photo_comment, "Evening walk");
    form.findViewById(R.id.photo_commit).performClick();
    returnResult(form, album, add);
    // Waits until the uploaded photo is the album's only item and the adapter has stopped loading.
    assertTrue(TestHost.await(() -> album.getAdapter().getCount() == 1 && !album.getAdapter().isBusy()));
    PhotoData photo = (PhotoData) album.getAdapter().getItem(0);
    assertEquals("River", photo.getTitle());
    // the upload progress listener reports the end of the upload
    assertTrue(ShadowToast.showedToast("Upload finished"));
    NotificationManager nm = (NotificationManager) album.getSystemService(Context.NOTIFICATION_SERVICE);
    // The upload also posts a notification under id 102.
    assertTrue(shadowOf(nm).getNotification(102) != null);

    // Tapping the first grid item opens the gallery. It shows the photo's title followed by its
    // position, 1 of 1.
    album.getListView().getCoreView().performItemClick(null, 0, 0);
    GalleryActivity gallery = open(GalleryActivity.class, next(GalleryActivity.class));
    String shown = texts(gallery.getWindow().getDecorView(), new StringBuilder()).toString();
    assertTrue(shown, shown.contains("River|1/1|"));

    AdapterView<?> grid = album.getListView().getCoreView();
    // The long press on the only photo asks for confirmation. Confirming deletes it, and the album
    // then holds no items.
    grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, grid.getItemIdAtPosition(0));
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertTrue(TestHost.await(() -> album.getAdapter().getCount() == 0 && !album.getAdapter().isBusy()));
  }

  /** Anna uploads a photo to her album through the API, as another of her devices would. */
  private static void upload(String skey, String album, String name) throws Exception {
    // Sends the request the way another client would: a hand-built multipart body with boundary
    // "xx", holding an "xml" part with the request and a "photo" part with a 4×3 PNG.
    String xml = "<query><request id=\"1\" type=\"apiuser\" action=\"addphototoalbum\"><photo_name>" + name
        + "</photo_name><album_id>" + album + "</album_id><skey>" + skey + "</skey></request></query>";
    java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
    java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(ru.gartador.Constants.API3_BASE_URL).openConnection();
    // Turning on output makes HttpURLConnection send the body as a POST.
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "multipart/form-data; boundary=xx");
    try (java.io.OutputStream out = c.getOutputStream()) {
      out.write(("--xx\r\nContent-Disposition: form-data; name=\"xml\"\r\n\r\n" + xml + "\r\n--xx\r\n"
          + "Content-Disposition: form-data; name=\"photo\"; filename=\"p\"\r\n\r\n").getBytes("UTF-8"));
      out.write(png.toByteArray());
      // The closing boundary ends with "--", so the server sees that no parts follow.
      out.write("\r\n--xx--\r\n".getBytes("UTF-8"));
    }
    // Reading the response sends the request. The reply must mention album_avatar, which shows the
    // upload was accepted.
    assertTrue(new String(c.getInputStream().readAllBytes(), "UTF-8").contains("album_avatar"));
  }

  @Test
  public void aPhotoLinkOpensTheGalleryAtThatPhoto() throws Exception {
    DashboardActivity dashboard = TestHost.login();
    // A session key for the same user lets the test create an album and upload to it directly
    // through the API.
    String skey = TestHost.session("anna@example.com", "anna123");
    String album = TestHost.value(TestHost.api(skey, "apiuser", "addphotoalbum", "<name>Trips</name><privacy>20</privacy>"), "album_id");
    upload(skey, album, "River");
    upload(skey, album, "Bridge");
    // River is uploaded before Bridge, and the listing at offset 1 returns River. This matches the
    // gallery later showing River as photo 2 of 2, with the newest photo first.
    String river = TestHost.value(TestHost.api(skey, "apiuser", "getphotosfromalbum",
        "<album_id>" + album + "</album_id><offset>1</offset>"), "id");
    // a page or a notification hands the link over
    assertTrue(GartadorLinksHelper.resolveAndStart(dashboard, "gartador://photos/user/2/" + album + "/" + river));
    // The forced extra marks a list that was opened only to reach one photo. It starts the gallery
    // itself and finishes.
    Intent forced = next(PhotoListActivity.class);
    assertTrue(forced.getBooleanExtra("forced", false));
    PhotoListActivity list = open(PhotoListActivity.class, forced);
    GalleryActivity gallery = open(GalleryActivity.class, next(GalleryActivity.class));
    assertTrue(list.isFinishing());
    String shown = texts(gallery.getWindow().getDecorView(), new StringBuilder()).toString();
    assertTrue(shown, shown.contains("River|2/2|"));
  }

  @Test
  public void aFriendsOnlyAlbumOfAStrangerIsLockedAndOffersFriendship() throws Exception {
    // Started explicitly, because the new user is registered through the API before any login.
    TestHost.startServer();
    TestHost.api(null, "apiregistration", "", "<email>olga@example.com</email><pwd>olga123</pwd><first_name>Olga</first_name>");
    String skey = TestHost.session("olga@example.com", "olga123");
    TestHost.api(skey, "apiuser", "addphotoalbum", "<name>Family</name><privacy>10</privacy>");
    // Reads the new user's numeric id from getinfo, to build a profile link that opens that user's
    // albums for the default logged-in user.
    long olga = Long.parseLong(TestHost.value(TestHost.api(skey, "apiuser", "getinfo", ""), "user_id"));
    AlbumListActivity albums = albumsOf(TestHost.login(), "gartador://user/profile/" + olga);
    String rows = loaded(albums);
    assertTrue(rows, rows.contains("Family|0|Created ") && rows.contains("|Friends|"));
    int pos = albums.getAdapter().getCount() - 1;
    AlbumData family = (AlbumData) albums.getAdapter().getItem(pos);
    assertEquals("Family", family.getTitle());
    // A row view is built straight from the adapter so its icon can be checked: the friends-only
    // album of a stranger shows the lock drawable.
    View row = albums.getAdapter().getView(pos, null, albums.getListView().getCoreView());
    assertEquals(R.drawable.icon_avatar_lock,
        shadowOf(((ImageView) row.findViewById(R.id.image_main)).getDrawable()).getCreatedFromResId());
    albums.getListView().getCoreView().performItemClick(row, pos, family.getId());
    // Tapping a locked album starts no screen. It asks whether to propose friendship instead, and
    // confirming sends the invitation.
    assertEquals(null, shadowOf(albums).getNextStartedActivity());
    AlertDialog propose = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(albums.getString(R.string.album_privacy_friend_suggestion), shadowOf(propose).getMessage().toString());
    propose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Waits for a second dialog, distinct from the proposal, that is showing and contains the
    // invitation-success text.
    assertTrue(TestHost.await(() -> ShadowDialog.getLatestDialog() != propose && ShadowDialog.getLatestDialog().isShowing()
        && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new StringBuilder()).toString()
            .contains(albums.getString(R.string.album_privacy_invitation_success))));
  }
}
