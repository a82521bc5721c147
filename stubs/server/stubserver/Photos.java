/* Stand-in for the app's API server (not available): photo albums and photos of users and places. */
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.Req.ApiError;
import stubserver.State.Album;
import stubserver.State.Photo;
import stubserver.State.Place;
import stubserver.State.User;

/** Albums, uploads (bytes kept and served under /images/photo/), deletions and counts. */
final class Photos {
    private final State st;
    private final Places places;

    Photos(State st) {
        this.st = st;
        places = new Places(st);
    }

    void register(Dispatcher d) {
        d.on("apiuser/getphotoalbums", this::albums);
        d.on("apiuser/getphotosfromalbum", r -> {
            Album a = album(r, false);
            gallery(r, p -> p.album == a.id);
        });
        d.on("apiuser/addphotoalbum", this::addAlbum);
        d.on("apiuser/delphotoalbum", this::deleteAlbum);
        d.on("apiuser/addphototoalbum", this::uploadUserPhoto);
        d.on("apiuser/delphotofromalbum", this::deletePhoto);
        d.on("apiuser/getphotoscount", r -> {
            User u = st.users.get(r.l("user_id", r.user.id));
            r.out.leaf("photos_count", u == null ? 0 : Render.photos(st, u));
        });
        d.on("apiplace/getphotosfromalbum", r -> {
            Place p = places.place(r);
            gallery(r, ph -> ph.place == p.id);
        });
        d.on("apiplace/getphotoscount", r -> r.out.leaf("photos_count", Render.photos(st, places.place(r))));
        d.on("apiplace/addphototoalbum", this::uploadPlacePhoto);
    }

    private boolean sees(User v, Album a) {
        return a.user == v.id || a.privacy >= 20 || a.privacy >= 10 && v.friends.contains(a.user);
    }

    private Album album(Req r, boolean own) throws ApiError {
        Album a = st.albums.get(r.l("album_id", -1));
        if (a == null || !sees(r.user, a) || own && a.user != r.user.id) {
            throw new ApiError(14, "No such album");
        }
        return a;
    }

    private static byte[] jpeg(Req r, String part) throws ApiError {
        byte[] b = r.files.get(part);
        if (b == null || b.length == 0) {
            throw new ApiError(3, "No photo was sent");
        }
        return b;
    }

    private void albums(Req r) throws ApiError {
        User u = st.users.get(r.l("user_id", r.user.id));
        if (u == null) {
            throw new ApiError(14, "No such user");
        }
        List<Album> found = new ArrayList<>();
        for (Album a : st.albums.values()) {
            // albums the viewer can't open are listed too (the app shows them locked), their photos stay closed
            if (a.user == u.id) {
                found.add(a);
            }
        }
        r.list("albums", found.size());
        for (Album a : r.page(found)) {
            Render.album(r, a);
        }
        r.out.close();
    }

    private void gallery(Req r, java.util.function.Predicate<Photo> which) {
        List<Photo> found = new ArrayList<>();
        for (Photo p : st.photos.values()) {
            if (which.test(p)) {
                found.add(p);
            }
        }
        Collections.reverse(found);
        r.list("gallery", found.size());
        for (Photo p : r.page(found)) {
            Render.photo(r, p);
        }
        r.out.close();
    }

    private void addAlbum(Req r) throws ApiError {
        Album a = st.addAlbum(r.user, r.need("name"), r.s("description", ""), (int) r.l("privacy", 20));
        r.out.leaf("album_id", a.id);
    }

    private void deleteAlbum(Req r) throws ApiError {
        Album a = album(r, true);
        if (a.id == r.user.avatarAlbum) {
            throw new ApiError(18, "The avatar album can't be deleted");
        }
        st.albums.remove(a.id);
        for (Photo p : new ArrayList<>(st.photos.values())) {
            if (p.album == a.id) {
                st.photos.remove(p.id);
                st.images.remove(p.image);
            }
        }
        r.out.leaf("album_id", a.id);
    }

    private String cover(Req r, Album a) {
        String img = null;
        for (Photo p : st.photos.values()) {
            img = p.album == a.id ? p.image : img;
        }
        return img == null ? "" : r.base + img;
    }

    private void uploadUserPhoto(Req r) throws ApiError {
        Album a = album(r, true);
        Photo p = st.addPhoto(r.user, a.id, null, r.s("photo_name", ""), r.s("photo_description", ""), jpeg(r, "photo"));
        r.out.leaf("album_avatar", cover(r, a)).leaf("photo_count", Render.photos(st, r.user));
        r.msg = "Photo \"" + p.title + "\" uploaded";
    }

    private void deletePhoto(Req r) throws ApiError {
        Photo p = st.photos.get(r.l("photo_id", -1));
        if (p == null || p.user != r.user.id) {
            throw new ApiError(14, "No such photo");
        }
        st.photos.remove(p.id);
        st.images.remove(p.image);
        Album a = st.albums.get(p.album);
        if (p.image.equals(r.user.avatar)) {
            String c = cover(r, a);
            r.user.avatar = c.isEmpty() ? null : c.substring(r.base.length());
        }
        r.out.leaf("album_avatar", a == null ? "" : cover(r, a));
    }

    private void uploadPlacePhoto(Req r) throws ApiError {
        Place pl = places.place(r);
        Photo p = st.addPhoto(r.user, 0, pl, r.s("photo_name", ""), r.s("photo_description", ""), jpeg(r, "place_photo"));
        st.event(State.PHOTO, r.user, pl, null, p.title, p);
        r.out.open("gallery");
        Render.photo(r, p);
        r.out.close();
    }
}
