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

import ru.gartador.Gartador;
import ru.gartador.R;
import ru.gartador.TestHost;
import ru.gartador.data.AlbumData;
import ru.gartador.data.PhotoData;

@RunWith(RobolectricTestRunner.class)
public class PhotosJobsTest {

  @After
  public void freshServer() {
    TestHost.stopServer();
  }

  /**
   * Anna's albums, opened with the intent her profile's photo button sends (the profile screen
   * itself does not load under Robolectric's TabHost: see the report).
   */
  private AlbumListActivity myAlbums() {
    DashboardActivity dashboard = TestHost.login("anna@example.com", "anna123");
    albumsScreen = Robolectric.buildActivity(AlbumListActivity.class, Gartador.albumsIntent(dashboard, 2, 0)).setup();
    return albumsScreen.get();
  }

  private ActivityController<AlbumListActivity> albumsScreen;

  private static void type(Activity screen, int editBox, String text) {
    ((EditText) screen.findViewById(editBox).findViewById(R.id.editBoxText)).setText(text);
  }

  /** The result a finished screen hands back to the screen that started it. */
  private static void returnResult(Activity from, Activity to, Intent started) {
    assertTrue(TestHost.await(from::isFinishing));
    shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
  }

  /** Creates an album through the add button of the list; returns the album screen it opens. */
  private static PhotoListActivity createAlbum(AlbumListActivity albums, String name) {
    albums.findViewById(R.id.button_add_comment).performClick();
    Intent add = next(AddAlbumActivity.class);
    AddAlbumActivity form = open(AddAlbumActivity.class, add);
    type(form, R.id.photo_name, name);
    type(form, R.id.photo_comment, "Summer 2011");
    form.findViewById(R.id.privacy_friends).performClick();
    form.findViewById(R.id.photo_commit).performClick();
    returnResult(form, albums, add);
    Intent photos = next(PhotoListActivity.class);
    assertTrue(photos.getBooleanExtra("can_upload", false));
    return open(PhotoListActivity.class, photos);
  }

  @Test
  public void browseMyAlbumsAndCreateOneThatOpens() {
    AlbumListActivity albums = myAlbums();
    assertTrue(loaded(albums).startsWith(">|Avatars|0|Created "));
    PhotoListActivity album = createAlbum(albums, "Trips");
    loaded(album);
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
    int pos = albums.getAdapter().getCount() - 1;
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
    shadowOf(form).clickMenuItem(R.id.menu_photo_file);
    Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
    File file = new File(form.getCacheDir(), "river.png");
    BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
    ImageIO.write(img, "png", file);
    shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    assertTrue(TestHost.await(() -> form.getCurrentBitmap() != null));
    type(form, R.id.photo_name, "River");
    type(form, R.id.photo_comment, "Evening walk");
    form.findViewById(R.id.photo_commit).performClick();
    returnResult(form, album, add);
    assertTrue(TestHost.await(() -> album.getAdapter().getCount() == 1 && !album.getAdapter().isBusy()));
    PhotoData photo = (PhotoData) album.getAdapter().getItem(0);
    assertEquals("River", photo.getTitle());
    // the upload progress listener reports the end of the upload
    assertTrue(ShadowToast.showedToast("Upload finished"));

    album.getListView().getCoreView().performItemClick(null, 0, 0);
    GalleryActivity gallery = open(GalleryActivity.class, next(GalleryActivity.class));
    String shown = texts(gallery.getWindow().getDecorView(), new StringBuilder()).toString();
    assertTrue(shown, shown.contains("River|1/1|"));

    AdapterView<?> grid = album.getListView().getCoreView();
    grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, grid.getItemIdAtPosition(0));
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertTrue(TestHost.await(() -> album.getAdapter().getCount() == 0 && !album.getAdapter().isBusy()));
  }
}
