/* Stand-in for the app's API server (not available): accounts, sessions, profiles, settings, social links and positions. */
package stubserver;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import stubserver.Req.ApiError;
import stubserver.State.Place;
import stubserver.State.User;

/** LOGIN, REGISTER, profile and settings operations. */
final class Accounts {
    static final String SECRET = System.getProperty("gartador.secret", "YOUR_API_SECRET");
    static final String[] NETS = {"twitter", "facebook", "livejournal", "vkontakte"};
    private final State st;

    Accounts(State st) {
        this.st = st;
    }

    void register(Dispatcher d) {
        d.anon("apiauth/login", this::login);
        d.anon("apiregistration", this::registration);
        d.anon("apiuser/changepass", this::remindPassword);
        d.anon("apiposition", this::position);
        d.anon("apisystem/get_vkontakte_auth_url", r -> r.out.leaf("url", r.base + "/apihtml/vkauth/"));
        d.on("apiuser/getinfo", r -> selfInfo(r));
        d.on("apisearch/user", this::userInfo);
        d.on("apiuser/editinfo", this::editInfo);
        d.on("apiuser/changephone", this::changePhone);
        d.on("apiuser/changeemail", this::changeMail);
        d.on("apiuser/confirm_phone", this::confirmPhone);
        d.on("apiuser/authinfo", this::authInfo);
        d.on("apiuser/revokeconfirmation", this::revoke);
        d.on("apiuser/setvisibilitystatus", this::visibility);
        d.on("apistatus", this::status);
        d.on("apiusersettings/set_facebook_uid", r -> connect(r, "facebook", r.need("facebook_id")));
        d.on("apiusersettings/update_livejournal", r -> connect(r, "livejournal", r.need("login")));
        d.on("apiusersettings/set_vkontakte", this::setVkontakte);
        d.on("apiusersettings/get_twitter_auth_url", r -> r.out.leaf("url", r.base + "/apihtml/twitterauth/?skey=" + r.skey));
        for (String net : new String[] {"facebook_uid", "twitter", "livejournal", "vkontakte"}) {
            d.on("apiusersettings/unset_" + net, r -> r.user.social.remove(net.replace("_uid", "")));
        }
        d.on("apiusersettings/get_notify_settings", this::notifySettings);
        d.on("apiusersettings/set_notify_settings", this::setNotifySettings);
    }

    private void login(Req r) throws ApiError {
        User u;
        if (r.s("login") != null) {
            u = st.userByLogin(r.s("login", ""));
            if (u == null || !u.pwd.equals(r.s("pwd", ""))) {
                throw new ApiError(11, "Wrong login or password");
            }
        } else if (r.s("facebook_uid") != null) {
            String uid = secret(r, "facebook_uid", "facebook_secret_key");
            u = st.userBySocial("facebook", uid);
            if (u == null) {
                u = st.addUser(st.next(), "", "", "", "Facebook", "user " + uid, "");
                u.social.put("facebook", uid);
            }
        } else {
            String uid = secret(r, "vkontakte_uid", "vkontakte_secret_key");
            u = st.userBySocial("vkontakte", uid);
            if (u == null && !"reg".equals(r.s("vkontakte_action_flag"))) {
                throw new ApiError(30, "No account is linked to this VKontakte profile yet. Create a new account?");
            }
            if (u == null) {
                u = st.addUser(st.next(), "", "", "", "VKontakte", "user " + uid, "");
                u.social.put("vkontakte", uid);
            }
        }
        r.user = u;
        r.out.leaf("skey", st.login(u));
        for (String net : NETS) {
            r.out.leaf("has_" + net, u.social.containsKey(net) ? 1 : 0);
        }
        r.out.leaf("help_url", r.base + "/apihtml/help/").leaf("help_force_appearance", 0);
        Render.personFields(r, u);
    }

    private String secret(Req r, String uidName, String keyName) throws ApiError {
        String uid = r.need(uidName);
        if (!State.md5(uid + "_" + SECRET).equals(r.s(keyName, ""))) {
            throw new ApiError(11, "Social network login could not be verified");
        }
        return uid;
    }

    private void registration(Req r) throws ApiError {
        String email = r.s("email", ""), phone = r.s("phone", ""), pwd = r.s("pwd", "");
        String login = email.isEmpty() ? phone : email;
        if (login.isEmpty()) {
            throw new ApiError(3, "Enter an e-mail or a phone number");
        }
        if (st.userByLogin(login) != null) {
            throw new ApiError(12, "A user with this e-mail or phone is already registered");
        }
        if (pwd.length() < 6 || pwd.length() > 20) {
            throw new ApiError(3, "The password must be 6 to 20 characters long");
        }
        String sex = r.s("sex", "").toUpperCase();
        st.addUser(st.next(), email, phone, State.md5(pwd), r.s("first_name", ""), r.s("last_name", ""), sex.equals("M") || sex.equals("F") ? sex : "");
        r.msg = "Registration complete. Welcome!";
    }

    /** A stand-in for mailing a new password: the new password is set and shown in the message. */
    private void remindPassword(Req r) throws ApiError {
        String login = r.s("email", r.s("phone", ""));
        User u = login.isEmpty() ? null : st.userByLogin(login);
        if (u == null) {
            throw new ApiError(14, "No user with this e-mail or phone");
        }
        String pwd = "pw" + st.code() + st.code();
        u.pwd = State.md5(pwd);
        for (java.util.Map.Entry<String, Long> e : st.sessions.entrySet()) {
            if (e.getValue() == u.id) {
                st.signouts.put(e.getKey(), "Your password has been changed. Please log in with the new one.");
            }
        }
        r.msg = "A new password has been sent to " + login + ": " + pwd;
    }

    private void position(Req r) {
        User u = r.user;
        double lat = r.d("glatitude", r.d("iphlat", u != null && u.lat != null ? u.lat : 55.7474));
        double lng = r.d("glongitude", r.d("iphlon", u != null && u.lng != null ? u.lng : 37.6227));
        double acc = r.d("gaccuracy", r.d("iphaccuracy", 50));
        Place p = st.nearest(lat, lng);
        String address = p == null ? "" : p.address();
        if (u != null) {
            u.lat = lat;
            u.lng = lng;
            u.address = address;
            u.posTime = State.now();
        }
        boolean gps = r.s("glatitude") != null;
        r.out.leaf("auth", u == null ? 0 : 1).open("iamhere").leaf("latitude", lat).leaf("longitude", lng).leaf("precision", acc)
            .leaf("pos_type_int", gps ? 1 : 2).leaf("pos_type_string", gps ? "gps" : "network").leaf("address", address);
        if (p != null) {
            r.out.leaf("check_in_place_id", p.id);
        }
        r.out.close();
    }

    private void selfInfo(Req r) {
        User u = r.user;
        r.out.open("person");
        Render.personFields(r, u);
        r.out.open("social");
        for (String net : NETS) {
            if (u.social.containsKey(net)) {
                r.out.open(net).leaf("login", u.social.get(net)).leaf("avatar", Render.avatar(r, u)).close();
            }
        }
        r.out.close().close();
    }

    private void userInfo(Req r) throws ApiError {
        User u = st.users.get(r.l("uid", r.user.id));
        if (u == null) {
            throw new ApiError(14, "No such user");
        }
        Render.person(r, "person", u);
    }

    private void editInfo(Req r) {
        User u = r.user;
        u.first = r.s("first_name", u.first);
        u.last = r.s("last_name", u.last);
        u.bday = r.s("bday", u.bday);
        String sex = r.s("sex", "");
        u.sex = sex.equals("m") ? "M" : sex.equals("w") ? "F" : u.sex;
        u.site = r.s("site", "");
        u.blog = r.s("blog", "");
        u.skype = r.s("skype", "");
        u.icq = r.s("icq", "");
        String email = r.s("email", ""), phone = r.s("phone", "");
        if (!email.isEmpty() && !email.equalsIgnoreCase(u.email)) {
            requestEmail(r, email);
            r.out.leaf("request_email_change", email);
        }
        if (!phone.isEmpty() && !phone.equals(u.phone)) {
            requestPhone(r, phone);
            r.out.leaf("request_phone_change", phone);
        }
        if (r.msg == null) {
            r.msg = "Profile saved";
        }
    }

    /** Mail can't be sent: the confirmation link is given in the message instead. */
    private void requestEmail(Req r, String email) {
        r.user.newEmail = email;
        r.user.emailToken = st.token();
        r.msg = "To confirm " + email + " open " + r.base + "/apihtml/confirm_email/" + r.user.emailToken;
    }

    /** SMS can't be sent: the confirmation code is given in the message instead. */
    private void requestPhone(Req r, String phone) {
        r.user.newPhone = phone;
        r.user.phoneCode = st.code();
        r.msg = "Confirmation code for " + phone + ": " + r.user.phoneCode;
    }

    private void changePhone(Req r) throws ApiError {
        requestPhone(r, r.need("phone"));
    }

    private void changeMail(Req r) throws ApiError {
        requestEmail(r, r.need("email"));
    }

    private void confirmPhone(Req r) throws ApiError {
        User u = r.user;
        if (u.newPhone == null || !u.phoneCode.equals(r.s("code", ""))) {
            throw new ApiError(15, "Wrong confirmation code");
        }
        u.phone = u.newPhone;
        u.newPhone = u.phoneCode = null;
        r.out.leaf("phone", u.phone);
        r.msg = "Phone number confirmed";
    }

    private void authInfo(Req r) {
        User u = r.user;
        r.out.open("email").leaf("value", u.email).leaf("confirmed", u.email.isEmpty() ? 0 : 1).leaf("unconfirmed", u.newEmail).close();
    }

    private void revoke(Req r) {
        if ("phone".equals(r.s("type"))) {
            r.user.newPhone = r.user.phoneCode = null;
        } else {
            r.user.newEmail = r.user.emailToken = null;
        }
    }

    private void visibility(Req r) throws ApiError {
        String s = r.need("status");
        if (!Arrays.asList("visible", "friends", "hidden").contains(s)) {
            throw new ApiError(3, "Bad visibility status");
        }
        r.user.visibility = s;
    }

    private void status(Req r) {
        String s = r.s("status");
        if (s != null) {
            r.user.status = s;
            st.event(State.STATUS, r.user, null, null, s, null);
        }
        r.out.leaf("custom_status", r.user.status);
    }

    private void connect(Req r, String net, String login) throws ApiError {
        User other = st.userBySocial(net, login);
        if (other != null && other != r.user) {
            throw new ApiError(16, "This profile is already linked to another account");
        }
        r.user.social.put(net, login);
        r.out.leaf("login", login).leaf("avatar", r.base + "/images/social/" + net + ".png");
    }

    private void setVkontakte(Req r) throws ApiError {
        String uid = secret(r, "vkontakte_uid", "vkontakte_secret_key");
        User other = st.userBySocial("vkontakte", uid);
        if (other != null && other != r.user) {
            if (r.s("vkontakte_action_flag") == null) {
                throw new ApiError(69, "This VKontakte profile is linked to another account. Link it to this one?");
            }
            other.social.remove("vkontakte");
        }
        connect(r, "vkontakte", uid);
    }

    private void notifySettings(Req r) {
        User u = r.user;
        r.out.open("notification_settings");
        r.list("objects", st.notifyTypes.size());
        st.notifyTypes.forEach((id, t) -> r.out.open("notification_type").leaf("id", id).leaf("type", t[0]).leaf("title", t[1])
            .leaf("email", u.emailOn.contains(id) ? 1 : 0).leaf("push", u.pushOn.contains(id) ? 1 : 0).leaf("sort_group_id", t[2]).close());
        r.out.close().open("sort_groups");
        st.notifyGroups.forEach((id, title) -> r.out.open("group").leaf("id", id).leaf("text", title).close());
        r.out.close().close();
    }

    private void setNotifySettings(Req r) {
        ids(r.s("email_ids", ""), r.user.emailOn);
        ids(r.s("push_ids", ""), r.user.pushOn);
        r.msg = "Settings saved";
    }

    private static void ids(String list, Set<Long> into) {
        into.clear();
        for (String s : list.split(",")) {
            if (!s.trim().isEmpty()) {
                into.add(Long.parseLong(s.trim()));
            }
        }
    }

    static Set<Long> idSet(String list) {
        Set<Long> s = new HashSet<>();
        ids(list == null ? "" : list, s);
        return s;
    }
}
