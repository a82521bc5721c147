/*
 * Binds the rows of an import-friends list: item rows for PersonData and ContactData elements and
 * section header rows for groups 1 and 2, each with its own invite button. The adapter calls
 * createHolder or createGroupHolder when a row view is first made, then render or renderGroup on
 * every bind. Each holder step tags its button with an ImportInfoHolder that the bind step
 * refills. onClick reads that tag back and calls the matching listener. A section button carries
 * the ALL_FRIENDS or ALL_CONTACTS sentinel, which reaches the listener as a null element to mean
 * the whole group.
 */
package ru.gartador.utils.renderers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.gartador.R;
import ru.gartador.activity.ImportFriendsActivity;
import ru.gartador.contacts.ContactAPISdk5;
import ru.gartador.data.ContactData;
import ru.gartador.data.GroupedItemsList;
import ru.gartador.data.PersonData;
import ru.gartador.data.UniqueObject;
import ru.gartador.utils.AppUtils;
import ru.gartador.utils.Format;
import ru.gartador.utils.ImagesManagerContext;
import ru.gartador.utils.RelationAwareElement;
import ru.gartador.widget.InfoPanel;
import ru.gartador.widget.ModelListAdapter;

/**
 * A single instance serves every row, so the cached drawables and padding fields below are shared
 * by all rows it binds.
 */
public final class ImportFriendsRenderer extends ModelListAdapter.ElementRenderer<UniqueObject> implements View.OnClickListener {

	private final InviteClickListener inviteClickListener;
	private final InviteContactListener inviteContactListener;
	
	public ImportFriendsRenderer(InviteClickListener userListener, InviteContactListener contactListener) {
		super(R.layout.row_import_friend, R.layout.row_import_section);
		this.inviteClickListener = userListener;
		this.inviteContactListener = contactListener;
	}

	/**
	 * Loaded lazily by ensureDrawables, and the same Drawable instance is set on many buttons.
	 */
	private Drawable friendDrawable;
	private Drawable inviteDrawable;
	/**
	 * Item paddings are read in createHolder and section paddings in createGroupHolder; each new
	 * holder overwrites them, so the last values read apply to every row.
	 */
	private int paddingBlue, paddingGreen, paddingBlueSection, paddingGreenSection;
	
	private void ensureDrawables(View view) {
		Resources r = view.getResources();
		if (friendDrawable == null) {
			friendDrawable = r.getDrawable(R.drawable.icon_hands_shake);
		}
		if (inviteDrawable == null) {
			inviteDrawable = r.getDrawable(R.drawable.icon_envelope);
		}
	}
	
	/**
	 * The holder is the button returned by createHolder, and its tag must already hold an
	 * ImportInfoHolder. Any other element type gets no button icon and keeps its previous
	 * background, and the element must implement RelationAwareElement or the cast throws.
	 */
	@Override
	public void render(ModelListAdapter<UniqueObject> adapter, ViewGroup parent, UniqueObject element, InfoPanel infoPanel,
			View view, Object holder, int position) {
		infoPanel.getArrow().setVisibility(View.GONE);
		
		Button button = (Button) holder;
		
		ensureDrawables(view);
		
		Drawable buttonD = null;
		if (element instanceof PersonData) {
			buttonD = friendDrawable;
			button.setBackgroundResource(R.drawable.button_green_dark);
			button.setPadding(paddingGreen, paddingGreen, paddingGreen, paddingGreen);
		} else if (element instanceof ContactData) {
			buttonD = inviteDrawable;
			button.setBackgroundResource(R.drawable.button_blue);
			button.setPadding(paddingBlue, paddingBlue, paddingBlue, paddingBlue);
		}
		button.setCompoundDrawablesWithIntrinsicBounds(buttonD, null, null, null);
		
		RelationAwareElement e = (RelationAwareElement) element;
		
		// relations 1 and 3 get no invite button
		switch (e.getRelation()) {
		case 1:
		case 3:
			button.setVisibility(View.GONE);
			button.setEnabled(false);
			button.setClickable(false);
			break;
		default:
			button.setVisibility(View.VISIBLE);
			button.setEnabled(true);
			button.setClickable(true);
			break;
		}
		
		// Records which element and position this button now stands for, so onClick can report
		// them. groupType is never set for item rows and stays null.
		ImportInfoHolder dataHolder = (ImportInfoHolder) button.getTag();
		dataHolder.data = element;
		dataHolder.position = position;
		
		((RelativeLayout.LayoutParams) infoPanel.getTitle().getLayoutParams()).bottomMargin = 0;
		
		// Together with the title's bottom margin just set to 0 (setupInfoPanelParams had set 2),
		// this collapses the generic text line. The social and friendship description views carry
		// the extra lines instead.
		infoPanel.getText().setMinHeight(0);
		infoPanel.getText().setVisibility(View.GONE);
		
		if (element instanceof PersonData) {
			PersonData p = (PersonData) element;
			infoPanel.getTitle().setText(p.getFullName());
			infoPanel.getImageMain().setImageURI(Uri.parse(p.getImagelink44()));
			infoPanel.getImageMain().setVisibility(View.VISIBLE);
			
			AppUtils.setTextOrHide((TextView) infoPanel.findViewById(R.id.social_description), p.getSocialDescription());
			AppUtils.setTextOrHide((TextView) infoPanel.findViewById(R.id.friendship_description), p.getFriendshipDescription());
		} else if (element instanceof ContactData) {
			ContactData c = (ContactData) element;
			infoPanel.getTitle().setText(c.getName());
			
			AppUtils.setTextOrHide((TextView) infoPanel.findViewById(R.id.social_description), c.getSocialDescription());
			AppUtils.setTextOrHide((TextView) infoPanel.findViewById(R.id.friendship_description), c.getFriendshipDescription());
			
			// Avatar fallback chain: the element's URL if not empty, else the device contact
			// thumbnail looked up by contact id, else the bundled placeholder picture.
			if (!TextUtils.isEmpty(c.getAvatarUrl())) {
				infoPanel.getImageMain().setImageURI(Uri.parse(c.getAvatarUrl()));
			} else {
				Bitmap bitmap = ContactAPISdk5.getPhotoThumbnail(view.getContext(), c.getId());
				if (bitmap != null) {
					infoPanel.getImageMain().setImageBitmap(bitmap);
				} else {
					infoPanel.getImageMain().setImageResource(R.drawable.ic_contact_picture_2);
				}
			}
			
		}
	}

	@Override
	public Object createHolder(View view, ImagesManagerContext imagesManagerContext) {
		setupInfoPanelParams(view);
		
		View b = view.findViewById(R.id.import_friend_button);
		
		// A focusable button inside a list row would take focus away from the row itself, so the
		// row could no longer be focused or clicked as a whole.
		b.setFocusable(false);
		
		b.setOnClickListener(this);
		b.setTag(new ImportInfoHolder());
		
		Resources res = b.getContext().getResources();
		paddingGreen = (int) res.getDimension(R.dimen.padding_green);
		paddingBlue = (int) res.getDimension(R.dimen.padding_blue);
		
		return b;
	}

	@Override
	public void renderGroup(ModelListAdapter<UniqueObject> adapter, ViewGroup parent, UniqueObject element, View view) {
		ensureDrawables(view);
		
		ImportSectionHolder h = (ImportSectionHolder) view.getTag();
		
		int elementsInGroup = 0;
		int groupId = ((GroupedItemsList.FictionElementExtended) element).getGroupId();
		// Counts the items that belong to this header by scanning the whole adapter on each header
		// bind. Contacts match on their sort group id and persons on their group id. With one item
		// or none, the invite-all button is hidden; for example, a group holding a single contact
		// shows no section button.
		for (UniqueObject p : adapter.copyNonFictionElements()) {
			if (p instanceof ContactData && ((ContactData) p).getSortGroupId() == groupId) {
				elementsInGroup += 1;
			}
			if (p instanceof PersonData && ((PersonData) p).getGroupId() == groupId) {
				elementsInGroup += 1;
			}
		}
		
		if (elementsInGroup <= 1) {
			h.button.setVisibility(View.GONE);
		} else {
			h.button.setVisibility(View.VISIBLE);
		}
		
		GroupedItemsList.FictionElementExtended fe = (GroupedItemsList.FictionElementExtended) element;
		
		ImportInfoHolder dataHolder = (ImportInfoHolder) h.button.getTag();
		// Only groupType is refreshed here; position keeps its default 0 for section buttons.
		dataHolder.groupType = fe.getGroupType();
		
		Drawable buttonD = null;
		int count = 0;
		// Group ids other than 1 and 2 match no case: title, description and button text keep
		// their earlier values, and the icon is cleared.
		switch (fe.getGroupId()) {
		case 1:
			// friends already using the service
			h.container.getBackground().setLevel(1);
			h.title.setText(fe.getIndexName());
			count = fe.getCount();
			
			if (count > 0 ) {
				setSectionTitleLayoutParams(h, false);
				Context context = view.getContext();
				// Picks a plural string resource for the count, fills the count into it and
				// appends a space and a suffix string. For count 5, the resource chosen by
				// Format.getPlural(5, …) is formatted with 5.
				String countStr = context.getString(Format.getPlural(count, ImportFriendsActivity.FRIENDS_PLURALS));
				h.description.setText(String.format(countStr,  count).concat(" ").concat(context.getString(R.string.import_friends_in_gartador)));
				h.description.setVisibility(View.VISIBLE);
			} else {
				h.description.setVisibility(View.GONE);
				setSectionTitleLayoutParams(h, true);
			}
			
			h.button.setText(R.string.import_friends_users_btn);
			h.button.getBackground().setLevel(1);
			buttonD = friendDrawable;
			// Identity sentinel: onClick sees it is ALL_FRIENDS and passes null, meaning all
			// friends, to the listener.
			dataHolder.data = ALL_FRIENDS;
			
			h.button.setPadding(paddingGreenSection, paddingGreenSection, paddingGreenSection, paddingGreenSection);
			
			break;
		case 2:
			// contacts not yet using the service
			h.container.getBackground().setLevel(2);
			h.title.setText(fe.getIndexName());
			count = fe.getCount();
			
			if (count > 0 ) {
				setSectionTitleLayoutParams(h, false);
				Context context = view.getContext();
				String countStr = context.getString(Format.getPlural(count, ImportFriendsActivity.FRIENDS_PLURALS));
				h.description.setText(String.format(countStr,  count).concat(" ").concat(context.getString(R.string.import_friends_not_in_gartador)));
				h.description.setVisibility(View.VISIBLE);
			} else {
				h.description.setVisibility(View.GONE);
				setSectionTitleLayoutParams(h, true);
			}
			
			h.button.setText(R.string.import_friends_contacts_btn);
			h.button.getBackground().setLevel(2);
			buttonD = inviteDrawable;
			dataHolder.data = ALL_CONTACTS;
			
			h.button.setPadding(paddingBlueSection, paddingBlueSection, paddingBlueSection, paddingBlueSection);
			
			break;
		}
		h.button.setCompoundDrawablesWithIntrinsicBounds(buttonD, null, null, null);
		
	}

	/**
	 * center true drops ALIGN_PARENT_TOP (0 removes a rule) and sets CENTER_VERTICAL (-1 is
	 * RelativeLayout.TRUE). The header therefore centers its title when there is no description
	 * line and pins it to the top when there is one.
	 */
	private void setSectionTitleLayoutParams(ImportSectionHolder holder, boolean center) {
		if (center) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			params.addRule(RelativeLayout.CENTER_VERTICAL, -1);
			holder.title.setLayoutParams(params);
		} else {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
			params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
			holder.title.setLayoutParams(params);
		}
	}
	
	/**
	 * Puts the title and text to the left of the import button so they never run under it. The
	 * text is allowed to wrap over several lines with no ellipsis.
	 */
	private void setupInfoPanelParams(View v) {
		View title = v.findViewById(R.id.title);
		RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) title.getLayoutParams();
		lParams.addRule(RelativeLayout.LEFT_OF, R.id.import_friend_button);
		lParams.bottomMargin = 2;
		lParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
		title.setLayoutParams(lParams);
		
		TextView text = (TextView) v.findViewById(R.id.text);
		RelativeLayout.LayoutParams lParams1 = (RelativeLayout.LayoutParams) text.getLayoutParams();
		lParams1.addRule(RelativeLayout.LEFT_OF, R.id.import_friend_button);
		text.setLayoutParams(lParams1);
		text.setEllipsize(null);
		text.setSingleLine(false);
		text.setMinHeight(0);
	}
	
	@Override
	public Object createGroupHolder(View view, ImagesManagerContext imagesManagerContext) {
		ImportSectionHolder h = new ImportSectionHolder();
		h.container = view.findViewById(R.id.import_section_container);
		h.title = (TextView) view.findViewById(R.id.title);
		h.description = (TextView) view.findViewById(R.id.text);
		h.button = (Button) view.findViewById(R.id.import_section_button);

		h.button.setFocusable(false);
		
		h.button.setOnClickListener(this);
		h.button.setTag(new ImportInfoHolder());
		
		// Section paddings come from the layout's own button padding, with blue twice green. A
		// left padding of 6 px gives 6 for friends and 12 for contacts.
		paddingGreenSection = h.button.getPaddingLeft();
		paddingBlueSection = paddingGreenSection * 2;
		
		return h;
	}

	@Override
	public void onClick(View v) {
		// A null tag, or a holder whose data is neither type (never bound), is ignored. The
		// sentinels are a PersonData and a ContactData, so they go through the same branches and
		// are turned into null by identity comparison.
		Object tag = v.getTag();
		if (tag != null) {
			ImportInfoHolder h = (ImportInfoHolder) tag;
			if (h.data instanceof PersonData) {
				inviteClickListener.onInviteClick(h.data == ALL_FRIENDS ? null : (PersonData) h.data, h.position, h.groupType);
			} else if (h.data instanceof ContactData) {
				inviteContactListener.onInviteContactClick(h.data == ALL_CONTACTS ? null : (ContactData) h.data, h.position, h.groupType);
			}
		}
	}
	
	/**
	 * primary is null for the section's invite-all button. Section clicks report position 0, and
	 * item clicks report a null groupType.
	 */
	public interface InviteClickListener {
		void onInviteClick(PersonData primary, int position, String groupType);
	}
	
	public interface InviteContactListener {
		void onInviteContactClick(ContactData primary, int position, String groupType);
	}
	
	/**
	 * Never shown as rows; used only as identity markers for the section buttons.
	 */
	private static final ContactData ALL_CONTACTS = new ContactData();
	private static final PersonData ALL_FRIENDS = new PersonData();
	
	private static class ImportInfoHolder {
		Object data;
		int position;
		String groupType;
	}
	
	private static class ImportSectionHolder {
		View container;
		TextView title;
		TextView description;
		Button button;
	}
}
