/*
 * Binds ContactDetail rows in a model list: createHolder looks up the row's views once and links
 * the avatar image to the images manager context, and render then fills that holder for each
 * element. render moves the date text depending on whether the detail has a type. It hides the
 * type label, the date and the avatar when their values are empty. The group methods only pass
 * through to the base renderer.
 */
package ru.gartador.utils.renderers;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.stanfy.views.LoadableImageView;

import ru.gartador.R;
import ru.gartador.contacts.ContactDetail;
import ru.gartador.data.UniqueObject;
import ru.gartador.utils.AppUtils;
import ru.gartador.utils.ImagesManagerContext;
import ru.gartador.widget.InfoPanel;
import ru.gartador.widget.ModelListAdapter;

/**
 * Renderer for contact details.
 */
public final class ContactDetailsRenderer extends ModelListAdapter.ElementRenderer<UniqueObject> {

    /**
     * Left margin of the date before scaling; render multiplies it by the display density, so at
     * density 2.0 it becomes 170 pixels and at 1.5 it becomes 127, because the int cast truncates
     * 127.5.
     */
    private final int dateMarginLeft = 85;

    public ContactDetailsRenderer() {
        // Rows are inflated from row_contact_detail, whose view ids createHolder looks up.
        super(R.layout.row_contact_detail);
    }

    @Override
    public void render(final ModelListAdapter<UniqueObject> adapter, final ViewGroup parent, final UniqueObject element, final InfoPanel infoPanel, final View renderView, final Object holder, final int pos) {

        // The holder is the object createHolder returned for this row view, and the element must
        // be a ContactDetail, otherwise these casts throw ClassCastException.
        ContactDetailHolder h = (ContactDetailHolder) holder;
        ContactDetail data = (ContactDetail) element;
        h.title.setText(data.getValue());
        String type = data.getType();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) h.dateText.getLayoutParams();
        if (TextUtils.isEmpty(type)) {
            h.type.setVisibility(View.GONE);
            // Rows are recycled, so the baseline rule set by the typed branch is cleared with
            // anchor 0 before the date is placed below the title with no margin.
            params.addRule(RelativeLayout.ALIGN_BASELINE, 0);
            params.addRule(RelativeLayout.BELOW, h.title.getId());
            params.setMargins(0, 0, 0, 0);
        } else {
            h.type.setVisibility(View.VISIBLE);
            h.type.setText(type);
            // Clears the BELOW rule a previous untyped row may have left, then aligns the date
            // with the type label's baseline.
            params.addRule(RelativeLayout.BELOW, 0);
            params.addRule(RelativeLayout.ALIGN_BASELINE, h.type.getId());
            float density = h.type.getResources().getDisplayMetrics().density;
            int densityDateMargin = (int) (dateMarginLeft * density);
            params.setMargins(densityDateMargin, 0, 0, 0);
        }
        // The params are assigned back so the changed rules and margins take effect on the view.
        h.dateText.setLayoutParams(params);
        AppUtils.setTextOrHide(h.dateText, data.getDateText());
        //set logo
        String avatarUrl = data.getAvatarUrl();
        if (TextUtils.isEmpty(avatarUrl)) {
            h.imageView.setVisibility(View.GONE);
        } else {
            h.imageView.setImageURI(Uri.parse(avatarUrl));
            h.imageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void renderGroup(final ModelListAdapter<UniqueObject> adapter, final ViewGroup parent, final UniqueObject element, final View renderView) {
        super.renderGroup(adapter, parent, element, renderView);
    }

    @Override
    public Object createHolder(final View view, final ImagesManagerContext imagesManagerContext) {
        ContactDetailHolder result = new ContactDetailHolder();
        result.title = (TextView) view.findViewById(R.id.contact_detail_title);
        result.type = (TextView) view.findViewById(R.id.contact_detail_type);
        result.dateText = (TextView) view.findViewById(R.id.contact_detail_date_text);
        result.checkbox = (CheckBox) view.findViewById(R.id.contact_detail_checkbox);
        result.imageView = (LoadableImageView) view.findViewById(R.id.contact_detail_image);
        result.imageView.setImagesManagerContext(imagesManagerContext);
        return result;
    }

    @Override
    public Object createGroupHolder(final View view, final ImagesManagerContext imagesManagerContext) {
        return super.createGroupHolder(view, imagesManagerContext);
    }

    /**
     * Contact detail view holder.
     */
    private static class ContactDetailHolder {
        /** Title view. */
        TextView title;
        /** Type view. */
        TextView type;
        /** Date view. */
        TextView dateText;
        /** Checkbox.*/
        CheckBox checkbox;
        /** Image view. */
        LoadableImageView imageView;
    }
}
