/*
 * Binds one drawer menu entry to a RecyclerView row by setting its label, highlight and click
 * handling according to the entry's type. bindMenuItem stores the entry and sets a click listener
 * that posts a runnable reporting the entry to the activity. For collection elements the shared
 * Selector decides the highlight. Sign-in, settings, test-activity and my-projects rows are always
 * deselected, and any other type is made non-clickable. select and deselect keep a flag so the
 * background is repainted only when the state changes.
 */
package com.quaroria.jones.collectionview.drawer;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.auth.AuthenticationModel;
import com.quaroria.jones.collectionview.CollectionActivity;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.model.joins.CollectionElement;

public class DrawerItemHolder extends RecyclerView.ViewHolder {

    /**
     * Starts false, so calling deselect() on a fresh row keeps the background the view was
     * inflated with.
     */
    private boolean _isSelected = false;
    private CollectionActivity _activity;
    private DrawerMenuItem _menuItem;
    private Runnable _navTo;
    private Selector<CollectionElement> _selector;

    public DrawerItemHolder(View itemView, Selector<CollectionElement> selector, CollectionActivity activity) {
        super(itemView);
        this._selector = selector;
        this._activity = activity;
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    public void bindMenuItem(DrawerMenuItem menuItem) {
        this._menuItem = menuItem;
        // The runnable reads _menuItem when it runs, so a click reports whichever entry is bound
        // at that moment.
        _navTo = new Runnable() {
            @Override
            public void run() {
                _activity.onDrawerItemSelected(_menuItem);
            }
        };
        // ToDo: Do we need a new listener every time?
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posting runs the activity callback later from the view's message queue, not
                // inside the click dispatch itself.
                itemView.post(_navTo);
            }
        });
        switch (menuItem.type) {
            case COLLECTION_ELEMENT:
                // The payload is cast without a check. A null payload skips the label and
                // highlight, so a recycled row keeps its previous text and background.
                CollectionElement content = (CollectionElement) menuItem.extra;
                if (content == null) {
                    break;
                }
                ((TextView) itemView).setText(getContentElementText(content.getContentElement()));
                // Selector compares with equals, so an equal but distinct element still highlights
                // the row.
                if (_selector.isSelected(content)) {
                    select();
                } else {
                    deselect();
                }
                break;
            case SIGN_IN:
                // The payload must be a non-null AuthenticationModel here, because isSignedIn is
                // called on it directly.
                AuthenticationModel authModel = (AuthenticationModel) menuItem.extra;
                if (authModel.isSignedIn()) {
                    ((TextView) itemView).setText(itemView.getResources().getText(R.string.menu_sign_out));
                } else {
                    ((TextView) itemView).setText(itemView.getResources().getText(R.string.menu_sign_in));
                }
                deselect();
                break;
            case SETTINGS:
                ((TextView) itemView).setText(itemView.getResources().getText(R.string.menu_settings));
                deselect();
                break;
            case TEST_ACTIVITY:
                ((TextView)itemView).setText("Test Activity");
                deselect();
                break;
            case MY_PROJECTS:
                ((TextView) itemView).setText(itemView.getResources().getText(R.string.preflight_my_projects));
                deselect();
                break;
            default:
                // Android's setOnClickListener makes a view clickable, so this must come after the
                // listener is set. Rebinding the holder to another type makes it clickable again.
                itemView.setClickable(false);
                break;
        }
    }

    /**
     * Tries the short title, then the title, treating empty as missing. Next it uses a
     * type-specific fallback string, and otherwise returns an empty string. Example: short title
     * "" and title "Intro" gives "Intro".
     */
    private String getContentElementText(ContentElement content) {
        if (content.getShortTitle() != null && !content.getShortTitle().isEmpty()) {
            return content.getShortTitle();
        }
        if (content.getTitle() != null && !content.getTitle().isEmpty()) {
            return content.getTitle();
        }
        if (content instanceof Article) {
            return itemView.getResources().getText(R.string.menu_article_fallback).toString();
        }
        if (content instanceof Collection) {
            return itemView.getResources().getText(R.string.menu_collection_fallback).toString();
        }
        return "";
    }

    public void select() {
        if (!_isSelected) {
            _isSelected = true;
            itemView.setBackgroundColor(itemView.getResources().getColor(R.color.menu_selected_item_background));
        }
    }

    public void deselect() {
        if (_isSelected) {
            _isSelected = false;
            int color = itemView.getResources().getColor(R.color.menu_background);
            itemView.setBackgroundColor(color);
        }
    }
}
