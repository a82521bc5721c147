/*
 * Drives a screen of import-source checkboxes for Facebook, VKontakte, Twitter and contacts, each
 * inside a clickable container. The three social containers get togglers from SocialFacade, while
 * the contacts container toggles its own box. Choices are stored as booleans under keys from
 * SocialConnection.getBroadcastFlagsKeys("import"), with contacts at index 0 and each connection
 * at its ordinal plus one. Until the user saves, defaults follow which networks are connected.
 * Observers, including the context when it is an Observer, are notified when contacts is switched
 * on, when any box is unchecked and when a connection event arrives.
 */
package ru.gartador.social;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.Observer;

import ru.gartador.R;

public class SocialCheckboxGUIHelper extends SocialGUIHelper implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private CheckBox fbCb;
    private CheckBox vkCb;
    private CheckBox twitterCb;
    private CheckBox contactsCb;
    
    private View fbContainer;
    private View vkContainer;
    private View twitterContainer;
    private View contactsContainer;

    private String[] keys;

    /**
     * Written as true only by commitCurrentFlags, so defaults stop being written once the user's
     * choices have been saved.
     */
    private final static String FLAG_CHANGED_KEY = "import_flags_changed";
    
    public SocialCheckboxGUIHelper(View v) {
        super(v);
    }

    @Override
    public void prepare() {

        View v = getView();
        Context ctx = getContext();

        if (ctx instanceof Observer) {
            addObserver((Observer) ctx);
        }
        fbContainer = v.findViewById(R.id.fb_container);
        vkContainer = v.findViewById(R.id.vk_container);
        twitterContainer = v.findViewById(R.id.twitter_container);
        contactsContainer = v.findViewById(R.id.contacts_container); 
        fbCb = (CheckBox)fbContainer.findViewById(R.id.social_checkbox);
        vkCb = (CheckBox)vkContainer.findViewById(R.id.social_checkbox);
        twitterCb = (CheckBox)twitterContainer.findViewById(R.id.social_checkbox);
        contactsCb = (CheckBox)contactsContainer.findViewById(R.id.social_checkbox);

        SocialFacade.SocialToggler toggler = SocialFacade.createCheckboxToggler(getContext(), SocialConnection.FACEBOOK, this);
        addToggler(SocialConnection.FACEBOOK.ordinal(), toggler);
        fbContainer.setOnClickListener(toggler);
        toggler = SocialFacade.createCheckboxToggler(getContext(), SocialConnection.VKONTAKTE, this);
        addToggler(SocialConnection.VKONTAKTE.ordinal(), toggler);
        vkContainer.setOnClickListener(toggler);
        toggler = SocialFacade.createCheckboxToggler(getContext(), SocialConnection.TWITTER, this);
        addToggler(SocialConnection.TWITTER.ordinal(), toggler);
        twitterContainer.setOnClickListener(toggler);
        contactsContainer.setOnClickListener(this);
        
        // The key array holds the contacts flag at index 0 and each SocialConnection at its
        // ordinal plus one.
        keys = SocialConnection.getBroadcastFlagsKeys("import");
        boolean hasChanged = getSharedPreferences().getBoolean(FLAG_CHANGED_KEY, false);
        // commitDefaultFlags does not set FLAG_CHANGED_KEY, so defaults are rewritten on every
        // prepare until the current flags are committed once.
        if (!hasChanged) {
            commitDefaultFlags();
        }
    }

    @Override
    public void commitCurrentFlags() {
        SharedPreferences.Editor e = getSharedPreferences().edit();
        // The contacts flag is saved from its checkbox.
        e.putBoolean(keys[0], isContacts());
        // Writes one flag per SocialConnection value, so keys must hold values().length + 1
        // entries.
        for (SocialConnection sc : SocialConnection.values()) {
            e.putBoolean(keys[sc.ordinal() + 1], isFlag(sc));
        }
        e.putBoolean(FLAG_CHANGED_KEY, true);
        e.commit();
    }
    
    private void commitDefaultFlags() {
        Context context = getContext();
        boolean fbConnected = SocialFacade.isConnected(context, SocialConnection.FACEBOOK);
        boolean vkConnected = SocialFacade.isConnected(context, SocialConnection.VKONTAKTE);
        boolean twitterConnected = SocialFacade.isConnected(context, SocialConnection.TWITTER);
        // Contacts defaults to on only when no network is connected; for example, with just
        // VKontakte connected the stored flags are contacts false, Facebook false, VKontakte true
        // and Twitter false.
        boolean z = !fbConnected && !vkConnected && !twitterConnected;
        SharedPreferences.Editor e = getSharedPreferences().edit();
        e.putBoolean(keys[0], z);
        e.putBoolean(keys[SocialConnection.FACEBOOK.ordinal() + 1], fbConnected);
        e.putBoolean(keys[SocialConnection.VKONTAKTE.ordinal() + 1], vkConnected);
        e.putBoolean(keys[SocialConnection.TWITTER.ordinal() + 1], twitterConnected);
        e.commit();
    }

    @Override
    public void setupCurrentStateView(String broadcast) {
        setupCheckView(keys[SocialConnection.TWITTER.ordinal() + 1], twitterCb, getSharedPreferences());
        setupCheckView(keys[SocialConnection.FACEBOOK.ordinal() + 1], fbCb, getSharedPreferences());
        setupCheckView(keys[SocialConnection.VKONTAKTE.ordinal() + 1], vkCb, getSharedPreferences());
        // The contacts box is not read from its stored flag: it is checked only when all three
        // social boxes are clear.
        contactsCb.setChecked(!fbCb.isChecked() && !vkCb.isChecked() && !twitterCb.isChecked());
        // Listeners are attached only after the initial states are set, so restoring the view does
        // not notify observers.
        fbCb.setOnCheckedChangeListener(this);
        vkCb.setOnCheckedChangeListener(this);
        twitterCb.setOnCheckedChangeListener(this);
        contactsCb.setOnCheckedChangeListener(this);
    }

    @Override
    public void onSocialConnection(SocialConnection connection) {
        setChanged();
        notifyObservers();
    }

    @Override
    public void onClick(View v) {
        // Clicking the contacts container flips its box; switching it on notifies observers here,
        // while switching it off is reported through onCheckedChanged.
        contactsCb.toggle();
        if (contactsCb.isChecked()) {
            onSocialConnection(null);
        }
    }

    @Override
    protected boolean isGartador() {
        // Not offered on this screen, so always false.
        return false;
    }

    @Override
    protected boolean isFacebook() {
        return getValue(fbContainer, fbCb);
    }

    @Override
    protected boolean isTwitter() {
        return getValue(twitterContainer, twitterCb);
    }

    @Override
    protected boolean isLiveJournal() {
        // Not offered on this screen, so always false.
        return false;
    }

    @Override
    protected boolean isVkontakte() {
        return getValue(vkContainer, vkCb);
    }

    private boolean isContacts() {
        return getValue(contactsContainer, contactsCb);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only unchecking a box notifies observers from this listener.
        if (!isChecked) {
            setChanged();
            notifyObservers();
        }
    }

}
