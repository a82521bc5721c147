/*
 * Shows a read-only profile from the PersonData passed in the "profile_data" extra, reusing the
 * edit_profile layout and EditProfileActivity's birth-date format. Email and phone show their
 * message text when present and fall back to the raw values. The site, blog, Skype and ICQ rows
 * are hidden when their value is an empty string. Tapping the site or blog row opens its text in a
 * web view intent from Gartador. Tapping the Skype row starts an external activity, named by
 * package and class, with the text as a tel: URI.
 */
package ru.gartador.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Map;

import ru.gartador.Gartador;
import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.data.PersonData;
import ru.gartador.utils.CollectStatsActivity;
import ru.gartador.utils.GUIUtils;

/**
 * Activity to show user personal data
 *
 */
public class ViewProfileActivity extends BaseActivity implements View.OnClickListener, CollectStatsActivity {	

  private static final String TAG = "ViewProfileActivity";
  /**
   * Missing views are logged only when the GUI debug flag is set.
   */
  private static final boolean DEBUG = Constants.DEBUG_GUI;
	
  private PersonData person;

  /* (non-Javadoc)
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.edit_profile);
    // Without the extra, person is null and initViews leaves the layout unfilled.
    person = (PersonData) getIntent().getSerializableExtra("profile_data");
    initViews();  
    addListeners();
  }

  private void initViews() {	  
	if (person != null) {
      
      setViewText((TextView) findViewById(R.id.edit_first_name_text), person.getFirstName());
      setViewText((TextView) findViewById(R.id.edit_last_name_text), person.getLastName());
    
      // A null birth date leaves the field as the layout defines it.
      if (person.getBirthDate() != null) {
        setViewText((TextView) findViewById(R.id.edit_birth_date_text), EditProfileActivity.BDATE_FORMAT.format(person.getBirthDate()));
      }
    
      ((TextView) findViewById(R.id.edit_gender_text)).setText(person.isMale()? R.string.male_title: R.string.female_title);
    
      setViewText((TextView) findViewById(R.id.edit_email_text), person.getEmailMessage() != null?person.getEmailMessage(): person.getEmail());
      setViewText((TextView) findViewById(R.id.edit_phone_text), person.getPhoneMessage() != null?person.getPhoneMessage(): person.getPhone());
	    
      // Only an exact empty string hides a row; a null value keeps the row visible with empty
      // text.
      hideOrSetText("".equals(person.getSite()), findViewById(R.id.edit_site), findViewById(R.id.edit_site_separator), (TextView) findViewById(R.id.edit_site_text), person.getSite());      
      hideOrSetText("".equals(person.getBlog()), findViewById(R.id.edit_blog), findViewById(R.id.edit_blog_separator), (TextView) findViewById(R.id.edit_blog_text), person.getBlog());      
      hideOrSetText("".equals(person.getSkype()), findViewById(R.id.edit_skype), findViewById(R.id.edit_skype_separator), (TextView) findViewById(R.id.edit_skype_text), person.getSkype());      
      hideOrSetText("".equals(person.getIcq()), findViewById(R.id.edit_icq), findViewById(R.id.edit_icq_separator), (TextView) findViewById(R.id.edit_icq_text), person.getIcq());
    }	
  }
	
  private void addListeners() {
	// The ICQ row gets no listener. onClick relies on each of these views being a TableRow.
	findViewById(R.id.edit_site).setOnClickListener(this);
	findViewById(R.id.edit_blog).setOnClickListener(this);
	findViewById(R.id.edit_skype).setOnClickListener(this);		
  }
	
  private void setViewText(TextView view, String text) {
	if (view != null) {
      // Null is shown as empty text; a missing view is skipped instead of throwing.
      view.setText(text == null ? "" : text);
	}
	else if (DEBUG) Log.e(TAG, "Can't set text to the view. View is null.");
  }
	
  /**
   * Hiding removes both the row and its separator; otherwise only the text view is set.
   */
  private void hideOrSetText(boolean shouldHide, View viewToHide, View separatorToHide, TextView toSetText, String text) {
    if (shouldHide) {
      viewToHide.setVisibility(View.GONE);
      separatorToHide.setVisibility(View.GONE);
    }
    else {
      toSetText.setText(text == null ? "" : text);
	}
  }

  public void onClick(View v) {
	// The value comes from the row's second child, the text view that hideOrSetText filled.
	TextView textView = (TextView) ((TableRow) v).getChildAt(1);
	String urlStr = (String) textView.getText();
	Uri uri = Uri.parse(urlStr);
	switch (v.getId()) {
      case R.id.edit_skype:
		// The value is prefixed with tel: and sent to an external activity named by package and
		// class; if none is found, a toast is shown instead.
		Intent skypeIntent = new Intent("android.intent.action.CALL_PRIVILEGED");
		skypeIntent.setClassName("com.skype.raider", "com.skype.raider.Main");
		skypeIntent.setData(Uri.parse("tel:" + uri));
		try {
  	      startActivity(skypeIntent);
        } 
		catch (ActivityNotFoundException e) {
		  GUIUtils.showToast(this, R.string.no_skype_found);
		}
		break;
      case R.id.edit_blog:
      case R.id.edit_site:
	    // Blog and site share the same web view intent built from the row text.
	    startActivity(Gartador.webViewPlainIntent(this, uri));
		break;
    }
  }

  @Override
  public Map<String, String> getEventParameters() {
    // Returns null, so this screen supplies no event parameters.
    return null;
  }
  
}
