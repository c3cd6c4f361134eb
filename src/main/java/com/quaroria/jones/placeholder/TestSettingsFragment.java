/*
 * Shows a list with one row per CheckboxSetting, and each row pairs the setting's preference key
 * with a checkbox bound to a boolean in PreferencesService. The constructor injects the service
 * from the application graph. onCreateView builds a ListView backed by DownloadListAdapter on the
 * first call and returns that same view on later calls, detaching it from any earlier parent
 * first. Each row reads its stored value when it is built and writes the new value back on every
 * toggle, so the preferences hold the only copy of the state.
 */
package com.quaroria.jones.placeholder;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.utils.PreferencesService;

import javax.inject.Inject;

public class TestSettingsFragment extends Fragment
{
    @Inject PreferencesService _preferencesService;

    /**
     * The name field is the preference key and also the row label. Rows follow declaration order
     * because the adapter indexes values().
     */
    private enum CheckboxSetting
    {
        FILL_SCREEN("EnableArticleFillScreen"),
        SKIP_COLLECTION_BROWSE_PAGE("SkipCollectionBrowsePage"),
        ENABLE_PEEKABOO_VIEW("EnablePeekabooView"),
        ENABLE_EXPLICIT_DOWNLOAD("EnableExplicitDownload"),
        DISABLE_CARD_PREFETCH("DisableCardPrefetch"),
        ENABLE_EXTENSIBILITY("EnableExtensibility"),
        ENABLE_PDF_RENDER_TIMER("EnablePdfRenderTimer"),
        ENABLE_PDF_HYPERLINK_OUTLINER("EnablePdfHyperlinkOutliner");

        public final String name;

        CheckboxSetting(String name)
        {
            this.name = name;
        }
    }

    private ListView _view = null;
    private DownloadListAdapter _adapter = null;

    public TestSettingsFragment()
    {
        // Injection runs in the constructor, so the service is set before any row is built. This
        // requires the application graph to exist whenever the fragment is instantiated.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    public class DownloadListAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            // Count and items both come from values(), so adding an enum constant adds a row with
            // no other change.
            return TestSettingsFragment.CheckboxSetting.values().length;
        }

        @Override
        public CheckboxSetting getItem(int position)
        {
            return TestSettingsFragment.CheckboxSetting.values()[position];
        }

        @Override
        public long getItemId(int position)
        {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // convertView is ignored, so each call builds a fresh row with its own checkbox and
            // listener. A row never reuses another setting's checkbox.
            Context context = parent.getContext();

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

            TextView view = new TextView(context);
            // Width 0 with weight 1 gives the label all the width the checkbox leaves.
            layout.addView(view, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            final CheckboxSetting setting = getItem(position);
            if(setting != null)
            {
                view.setText(setting.name);

                CheckBox checkbox = new CheckBox(context);
                // A missing key defaults to false, and a null result is also shown as unchecked.
                Boolean enabled = _preferencesService.getBoolean(setting.name, false);
                checkbox.setChecked(enabled != null && enabled);
                layout.addView(checkbox, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                // The checkbox is kept unfocusable so that the list row can still take item
                // clicks.
                checkbox.setFocusable(false);

                checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // Each toggle is written straight away under the setting's key.
                        _preferencesService.setBoolean(setting.name, isChecked);
                    }
                });
            }


            // The text size is 20 sp, but the padding of 20 is in raw pixels.
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            view.setPadding(0, 20, 0, 20);

            return layout;
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A view can have only one parent, and adding it again would throw. So the cached ListView
        // is removed from its old parent before it is returned.
        if(_view != null)
        {
            if(_view.getParent() instanceof ViewGroup)
            {
                ((ViewGroup) _view.getParent()).removeView(_view);
            }
        }
        else
        {
            _adapter = new DownloadListAdapter();
            _view = new ListView(getActivity().getApplicationContext());
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            _view.setLayoutParams(lp);

            _view.setAdapter(_adapter);
            _view.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                }
            });
        }

        return _view;
    }
}
