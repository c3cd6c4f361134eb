/*
 * Dialog that lists storage locations and saves the one tapped as the selected storage. refreshUi
 * loads the list on the background executor and hands it to the UI thread, which replaces
 * _locations and notifies the adapter. The adapter renders each location with its size, free
 * space, writability and a radio mark for the current selection. Loads run after the activity is
 * created and again on each storage-changed signal between onCreate and onDestroy. A tap on a
 * writable row writes the volume id and capacity to StorageUtils and dismisses the dialog.
 */
package com.quaroria.jones.library.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.utils.FileUtils;
import com.quaroria.jones.utils.PreferencesService;
import com.quaroria.jones.utils.StorageLocation;
import com.quaroria.jones.utils.StorageUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Objects;

import java.util.List;

import javax.inject.Inject;

public class StorageSelectorFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    @Inject BackgroundExecutor _executor;
    @Inject StorageUtils _storageUtils;
    @Inject FileUtils _fileUtils;
    @Inject PreferencesService _preferencesService;

    /**
     * This is null until the first load arrives, and the adapter reports that as zero rows. Each
     * load replaces the whole list on the UI thread; the list is never edited in place.
     */
    private List<StorageLocation> _locations;

    public StorageSelectorFragment() {
        // Injection here also covers fragments re-created by the framework, since they come
        // through this constructor too.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removed again in onDestroy.
        _storageUtils.getStorageChangedSignal().add(_storageChangedHandler);
    }

    @Override
    public void onDestroy() {
        _storageUtils.getStorageChangedSignal().remove(_storageChangedHandler);
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreateDialog has already attached the adapter, so the list shows no rows until this
        // first background load is posted back.
        refreshUi();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        // The view is inflated without a parent because the AlertDialog supplies the container
        // once the view is set below.
        ListView listView = (ListView) layoutInflater.inflate(R.layout.storage_selector, null);
        listView.setAdapter(_storageAdapter);
        listView.setOnItemClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.storage_location_dialog_title);
        builder.setView(listView);

        AlertDialog alertDialog = builder.create();
        // Touching outside cancels the dialog and leaves the stored selection unchanged.
        alertDialog.setCanceledOnTouchOutside(true);
        return alertDialog;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The adapter's isEnabled disables rows whose location cannot be written, so only writable
        // locations reach this handler.
        StorageLocation storageLocation = (StorageLocation)_storageAdapter.getItem(i);
        // Internal storage is stored as a null id and null capacity, which StorageUtils reads
        // back as the internal location's id.
        if (storageLocation.isInternal()) {
            _storageUtils.setSelectedLocationVolumeId(null);
            _storageUtils.setSelectedLocationCapacity(null);
        } else {
            // An external location stores both its volume id and its total bytes as the capacity.
            _storageUtils.setSelectedLocationVolumeId(storageLocation.getVolumeId());
            _storageUtils.setSelectedLocationCapacity(storageLocation.getTotalBytes());
        }
        // The state-loss variant dismisses even after the activity has saved its state, where
        // plain dismiss would throw.
        dismissAllowingStateLoss();
    }

    private void refreshUi() {
        // getLocations runs on the executor thread. Only its result crosses to the UI thread, so
        // _locations and the adapter are touched only there.
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                final List<StorageLocation> locations = _storageUtils.getLocations();
                final Activity activity = getActivity();
                // If the fragment was detached during the load, getActivity returns null here and
                // the result is dropped.
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _locations = locations;
                            _storageAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    /**
     * This is declared below its first use in onCreate, but field initializers run during
     * construction, so it exists before any lifecycle call. The same instance is removed in
     * onDestroy.
     */
    private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(final Void arg) {
            refreshUi();
        }
    };

    BaseAdapter _storageAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return (_locations == null) ? 0 : _locations.size();
        }

        @Override
        public Object getItem(int position) {
            // The list asks only for positions below getCount, so a null list is never indexed.
            return _locations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // Inflation and the three findViewById calls happen once per new row. Recycled rows
            // get the holder back from the view tag.
            if(convertView == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
                convertView = layoutInflater.inflate(R.layout.simple_list_item_2_single_choice, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.text1);
                viewHolder.sizeView = (TextView) convertView.findViewById(R.id.text2);
                viewHolder.radioButton = (RadioButton) convertView.findViewById(R.id.radio);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            StorageLocation storageLocation = (StorageLocation)getItem(position);

            if (storageLocation.isInternal()) {
                viewHolder.titleView.setText(R.string.storage_location_internal);

            } else {
                viewHolder.titleView.setText(String.format(
                        getResources().getString(R.string.storage_location_external),
                        _fileUtils.getReadableFileSize(storageLocation.getTotalBytes()).first,
                        _fileUtils.getReadableFileSize(storageLocation.getTotalBytes()).second
                ));
            }

            // Rows are recycled, so the alpha is set in both branches. A writable row may reuse a
            // view that was dimmed to 0.4 for an unwritable one.
            if (storageLocation.canWrite()) {
                viewHolder.sizeView.setText(String.format(
                        getResources().getString(R.string.storage_location_free_space),
                        _fileUtils.getReadableFileSize(storageLocation.getFreeBytes()).first,
                        _fileUtils.getReadableFileSize(storageLocation.getFreeBytes()).second
                ));
                convertView.setAlpha(1.0f);

            } else {
                viewHolder.sizeView.setText(getResources().getString(R.string.storage_location_removed));
                convertView.setAlpha(0.4f);
            }

            // With no volume id stored, StorageUtils reports the internal location's own id, so
            // the internal row is checked.
            if (Objects.equal(storageLocation.getVolumeId(), _storageUtils.getSelectedLocationVolumeId())) {
                // Both branches set the radio button, since a recycled view may carry a checked
                // state from another location.
                viewHolder.radioButton.setChecked(true);

            } else {
                viewHolder.radioButton.setChecked(false);
            }

            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            StorageLocation storageLocation = (StorageLocation)getItem(position);
            return storageLocation.canWrite();
        }
    };

    class ViewHolder {
        /**
         * Caches the row's child views so that getView does not search the view hierarchy each
         * time it binds a row.
         */
        TextView titleView;
        TextView sizeView;
        RadioButton radioButton;
    }
}
