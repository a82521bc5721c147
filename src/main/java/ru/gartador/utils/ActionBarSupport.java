/*
 * Wires a custom action bar view inside an activity's layout. initialize must run first: it finds
 * the bar, logo and progress views, and every add or set method is a no-op while the bar is null.
 * The add methods inflate button layouts into the bar and keep most of the buttons in fields so
 * that later calls can toggle, reuse or detach them. onClick handles logo taps and map taps that
 * have no caller listener, building the map intent from state stored by addMapButton. destroy
 * detaches the listeners of the tracked buttons.
 */
package ru.gartador.utils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import java.lang.ref.WeakReference;

import ru.gartador.Gartador;
import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.activity.HasMoreElementsInterface;
import ru.gartador.request.RequestBuilder;
import ru.gartador.request.RequestDescription;

/**
 * Manage Action bar
 * 
 */
public class ActionBarSupport implements OnClickListener, Destroyable {

    static final String TAG="ActionBar";
    
    static final boolean DEBUG=Constants.DEBUG_GUI;
    
    /**
     * Request code that onClick passes to startActivityForResult when a map result is required;
     * the activity's onActivityResult must test for this value.
     */
    public static final int REQUEST_MAP=2001;
    
    /**
     * Held weakly so this helper does not keep the activity alive; once it is collected, onClick
     * and getActivity do nothing or return null.
     */
    private final WeakReference<Activity> activityRef;
    
    private final LayoutInflater inflater;
    
    private ViewGroup actionBar;
    
    private View progress;
    
    private View logo;
    
    /**
     * Set by initialize; onClick launches the dashboard from a logo tap only while this is true.
     */
    private boolean dashboardNav=false;
    
    private Button wallet;
    
    private View saveButton;
    
    private View mapButton;
    
    private View commentButton;
    
    private View sendButton;
    
    /**
     * This field and the map fields below are filled by addMapButton and read only when onClick
     * builds the map intent.
     */
    private boolean mapResultRequired=false;
    
    private MapObjectsProvider mapObjectsProvider; 
    
    private Class<? extends RequestBuilder> rbClass;
    
    private int rbToken;
    
    private RequestDescription rd;
    
    private View addFriendButton;
    
    public ActionBarSupport(Activity activity) {
        activityRef=new WeakReference<Activity>(activity);
        inflater=LayoutInflater.from(activity);
    }
    
    /**
     * Initialize action bar 
     */
    public void initialize(boolean toDashboard, boolean centerLogo) {
        // If the activity has already been collected, every view field stays null, so all later
        // add and set calls silently do nothing.
        Activity activity=activityRef.get();
        if (null != activity) {
            dashboardNav=toDashboard;
            actionBar=(ViewGroup) activity.findViewById(R.id.action_bar);
            if (null != actionBar) {
                logo=actionBar.findViewById(R.id.action_logo);
                if (null != logo) {
                    // The logo becomes clickable and gets this object as its listener only for
                    // dashboard navigation; otherwise it stays inert.
                    logo.setClickable(toDashboard);
                    logo.setFocusable(toDashboard);
                    if (toDashboard) logo.setOnClickListener(this);
                }
                progress=actionBar.findViewById(R.id.action_progress);
                if (null != progress) {
                    // Progress starts hidden; setProgressVisibility toggles it later.
                    progress.setVisibility(View.GONE);
                }
                if (logo instanceof ImageView) {
                    ImageView imageView=(ImageView) logo;
                    imageView.setScaleType(centerLogo?ScaleType.FIT_CENTER:ScaleType.FIT_START);
                }
            }
        }
    }
    
    /**
     * Set visibility of progress view
     * @param visible
     */
    public void setProgressVisibility(boolean visible) {
        if (null != progress) {
            progress.setVisibility(visible?View.VISIBLE:View.GONE);
        }
    }
    
    public void addFilterButton(OnClickListener listener) {
        if (null != actionBar) {
            // With attachToRoot set to true, inflate returns the bar itself rather than the new
            // view, so the id lookup searches the whole bar.
            View button=inflater.inflate(R.layout.action_bar_filter_button, actionBar, true);
            button.findViewById(R.id.button_filter).setOnClickListener(listener);
        }
    }
    
    public void addWalletButton(OnClickListener listener) {
        if (null != actionBar) {
            View button=inflater.inflate(R.layout.action_bar_wallet_button, actionBar, true);
            wallet=(Button)button.findViewById(R.id.button_wallet);
            wallet.setOnClickListener(listener);
        }
    }
    
    public void setBalanceString(String balanceStr) {
        if (null != wallet) {
            wallet.setText(balanceStr);
        }
    }
    
    /**
     * A non-null existing button is reused, and only its listener and enabled state are rebound,
     * so repeated add calls do not inflate duplicates. It returns null when the bar is not
     * initialized.
     */
    private View addTextButton(final int layout, int button_id,OnClickListener listener,boolean enabled, final View button) {
        View btn=null;
        if (null != actionBar) {
            btn=button;
            if (null == btn) {
                // inflate returns the bar here, so findViewById picks the button out of it.
                btn=inflater.inflate(layout, actionBar, true);
                btn=btn.findViewById(button_id);
            }
            btn.setOnClickListener(listener);
            btn.setEnabled(enabled);
        }else {
            Log.i(TAG,"Add text button for not initialized action bar");
        }
        return btn;
    }
    
    
    public void addSaveButton(OnClickListener listener, boolean enabled) {
        saveButton=addTextButton(R.layout.action_bar_save_button,R.id.button_save,listener,enabled,saveButton);
    }
    
    public void setSaveButtonEnable(boolean enable) {
        if (null != saveButton) {
            saveButton.setEnabled(enable);
        }
    }
    
    public void addSendButton(OnClickListener listener, boolean enabled) {
        sendButton=addTextButton(R.layout.action_bar_send_button,R.id.button_send,listener, enabled, sendButton);
    }
    
    public void setSendButtonEnable(boolean enable) {
        if (null != sendButton) {
            sendButton.setEnabled(enable);
        }
    }
    
    public void addCommentButton(OnClickListener listener, boolean enabled) {
        commentButton=addTextButton(R.layout.action_bar_add_comment_button,R.id.button_add_comment,listener,enabled,commentButton);
    }
    
    public void setCommentButtonEnable(boolean enable) {
        if (null != commentButton) {
            commentButton.setEnabled(enable);
        }
    }
    
    /**
     * The map parameters are stored even when a caller listener is given. A null listener makes
     * this object handle the click. A second call reshows the existing button and replaces its
     * listener instead of inflating another.
     */
    public void addMapButton(int state,MapObjectsProvider moProvider, OnClickListener listener, RequestDescription rd,
            Class<? extends RequestBuilder> rbClass,int rbToken,boolean isresultRequired) {
        if (null != actionBar) {
            this.mapResultRequired=isresultRequired;
            mapObjectsProvider=moProvider;
            this.rd=rd;
            this.rbClass=rbClass;
            this.rbToken=rbToken;
            if (null != mapButton) {
                mapButton.setVisibility(View.VISIBLE);
                mapButton.setOnClickListener(listener!=null?listener:this);
            } else {
                View button=inflater.inflate(R.layout.action_bar_map_button, actionBar, true);
                button=button.findViewById(R.id.button_map);
                button.setOnClickListener(listener!=null?listener:this);
                mapButton=button;
            }
        }
    }
    
    public void addMapButton(int state,MapObjectsProvider mapObjectsProvider, OnClickListener listener, 
            boolean isresultRequired) {
        // Delegates with a null request description, a null builder class and token 0.
        addMapButton(state,mapObjectsProvider,listener, null, null, 0, isresultRequired);
    }
    
    public void removeMapButton(int state) {
        if (null != mapButton) {
            // The button is hidden, not removed, so addMapButton can reshow it; the stored map
            // state is kept.
            mapButton.setVisibility(View.GONE);
        }
    }
    
    public boolean isMapButtonVisible() {
        return null != mapButton && mapButton.getVisibility()==View.VISIBLE;
    }
    
    public void addFriendButton(OnClickListener listener) {
        if (null != actionBar) {
            if (null != addFriendButton) {
                addFriendButton.setVisibility(View.VISIBLE);
                // A null listener keeps whatever listener the reused button already had.
                if (null != listener) {
                    addFriendButton.setOnClickListener(listener);
                }
            } else {
                View button=inflater.inflate(R.layout.action_bar_add_friends_button, actionBar, true);
                button=button.findViewById(R.id.button_add_friends);
                if (null != listener) {
                    button.setOnClickListener(listener);
                }
                addFriendButton=button;
            }
        }
    }

    @Override
    public void onClick(View v) {
        Activity activity=activityRef.get();
        if (null != activity) {
            switch (v.getId()) {
            case R.id.action_logo:
                if (dashboardNav) {
                    activity.startActivity(Gartador.dashboardIntent(activity));
                }
                break;
            case R.id.button_map:
                MapObjectsProvider p=mapObjectsProvider;
                if (null != p) {
                    // Defaults to true. An activity implementing HasMoreElementsInterface decides
                    // the value, and a disabled provider forces it to false; for example, an
                    // activity reporting true with p.isEnabled() false yields false.
                    boolean morethanOne=true;
                    if (activity instanceof HasMoreElementsInterface) {
                        morethanOne=((HasMoreElementsInterface)activity).hasMoreElements();
                    }
                    if (!p.isEnabled()) {
                        morethanOne=false;
                    }
                    // The same intent builder is used in both branches; only the boolean flag and
                    // the start method differ, with REQUEST_MAP used when a result is expected.
                    if (mapResultRequired) {
                        Intent intent=Gartador.mapIntent(activity,p,rd,rbClass,rbToken,true,p.isAltIcons(),morethanOne);
                        activity.startActivityForResult(intent,REQUEST_MAP);
                    } else {
                        Intent intent=Gartador.mapIntent(activity,p,rd,rbClass,rbToken,false,p.isAltIcons(),morethanOne);
                        activity.startActivity(intent);
                    }
                }
                break;
            }
        }
    }
    
    protected Activity getActivity() {
        return activityRef.get();
    }
    
    public boolean isMapResultRequired() {
        return mapResultRequired;
    }

    @Override
    public void destroy() {
        // Clearing the listeners drops the views' references to this object and to the callers'
        // listeners.
        if (null != mapButton) {
            mapButton.setOnClickListener(null);
        }
        if (null != saveButton) {
            saveButton.setOnClickListener(null);
        }
        if (null != sendButton) {
            sendButton.setOnClickListener(null);
        }
        if (null != wallet) {
            wallet.setOnClickListener(null);
        }
        if (null != commentButton) {
            commentButton.setOnClickListener(null);
        }
        if (null != addFriendButton) {
            addFriendButton.setOnClickListener(null);
        }
        if (null != logo) {
            logo.setOnClickListener(null);
        }
        // After destroy, a map tap routed to this object finds a null provider and does nothing.
        this.mapObjectsProvider=null;
    }
   
    
    
}
