/*
 * Test screen that lists a fixed set of sample downloads, each row with a label, a
 * Download/Pause/Resume button and a Cancel button. The buttons create, start, pause, resume or
 * cancel DpsDownloadManager tasks and record each started task in _downloadTaskMap. The manager
 * reports back through the single _response listener, which finds the row by task and updates its
 * text on the UI thread. Per-row state (views, DownloadState, current task) lives on the
 * SampleDownload enum constants, so every instance of this fragment shares it and it outlives the
 * view.
 */
package com.quaroria.jones.placeholder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.downloadmanager.DpsDownloadManager;
import com.quaroria.jones.downloadmanager.DpsDownloadTask;
import com.quaroria.jones.downloadmanager.DpsDownloadTaskStatus;
import com.quaroria.jones.downloadmanager.IDpsDownloadTaskResponse;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import java.io.File;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

public class TestDpsDownloadTaskFragment extends Fragment {
	
	@Inject DpsDownloadManager _downloadManager;
	@Inject ThreadUtils _threadUtils;
	
	private ListView _view = null;
	private DownloadListAdapter _adapter = null;
	
	/**
	 * Links each started task to its sample row so the listener can find the row. It is a
	 * concurrent map because the listener reads it before posting to the UI thread, while the UI
	 * thread adds and removes entries.
	 */
	private Map<DpsDownloadTask, SampleDownload> _downloadTaskMap = new ConcurrentHashMap<DpsDownloadTask, SampleDownload>();
	
	public TestDpsDownloadTaskFragment(){
        super();
        // Injection runs in the constructor, so _downloadManager and _threadUtils are set before
        // onCreateView or any click handler can use them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }
	
	/**
	 * Each callback looks up the row for its task and does nothing when the task is no longer
	 * mapped, for example after a finished task was removed. All view changes are posted to the UI
	 * thread through ThreadUtils.
	 */
	private final IDpsDownloadTaskResponse _response = new IDpsDownloadTaskResponse() {
		@Override
		public void onTaskStarted(final DpsDownloadTask task){
			final SampleDownload download = _downloadTaskMap.get(task);
			if(download != null){
				_threadUtils.runOnUiThread(new Runnable(){
					@Override
					public void run(){
						String text = download.name +"(started)";
						download.textView.setText(text);
					}
				});
			}
		}
		
		@Override
		public void onTaskProgress(DpsDownloadTask task, final long bytesDownloaded, final long bytesTotal){
			final SampleDownload download = _downloadTaskMap.get(task);
			if(download != null){
				_threadUtils.runOnUiThread(new Runnable(){
					@Override
					public void run(){
						// Example: 1048576 of 10485760 bytes for the fourth sample shows as
						// Download_4_10M(1048576/10485760).
						String text = download.name +"("+bytesDownloaded+"/"+bytesTotal+")";
						download.textView.setText(text);
					}
				});
			}
		}
		
		@Override
		public void onTaskDone(DpsDownloadTask task, final DpsDownloadTaskStatus status, Throwable error){
			final SampleDownload download = _downloadTaskMap.get(task);
			if(download != null){
				_threadUtils.runOnUiThread(new Runnable(){
					@SuppressLint("SetTextI18n")
					@Override
					public void run(){
						String text = download.name;
						// Succeeded, cancelled and failed tasks all reset the row to IDLE, drop
						// the map entry and clear task, so the next Download click builds a fresh
						// task. A paused task is kept so Resume can continue it.
						if(status == DpsDownloadTaskStatus.SUCCEEDED){
							text += "(completed)";
							download.state = DownloadState.IDLE;
							download.downloadButton.setText("Download");
							_downloadTaskMap.remove(download.task);
							download.task.cancel();
							download.task = null;
						}
						else if(status == DpsDownloadTaskStatus.PAUSED){
							text += "(paused)";
						}
						else if(status == DpsDownloadTaskStatus.CANCELLED){
							text += "(cancelled)";
							download.state = DownloadState.IDLE;
							download.downloadButton.setText("Download");
							_downloadTaskMap.remove(download.task);
							download.task.cancel();
							download.task = null;
						}
						else if(status == DpsDownloadTaskStatus.FAILED){
							text += "(failed)";
							download.state = DownloadState.IDLE;
							download.downloadButton.setText("Download");
							_downloadTaskMap.remove(download.task);
							download.task.cancel();
							download.task = null;
						}
						download.textView.setText(text);
					}
				});
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The ListView and adapter are built once and reused when the view is recreated. A reused
		// view is first detached from its old parent, because adding a view that still has a
		// parent throws.
		if(_view != null){
			if(_view.getParent() instanceof ViewGroup){
				((ViewGroup) _view.getParent()).removeView(_view);
			}
		}
		else{
			_adapter = new DownloadListAdapter();
			_view = new ListView(getActivity().getApplicationContext());
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			_view.setLayoutParams(lp);
			_view.setAdapter(_adapter);
		}
		return _view;
	}
		
	/**
	 * Adapter over every SampleDownload constant in declaration order. Every item id is 0.
	 */
	public class DownloadListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return SampleDownload.values().length;
		}

		@Override
		public SampleDownload getItem(int position) {
			return SampleDownload.values()[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("SetTextI18n")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row is built on every call and convertView is ignored.
			final Context context = parent.getContext();

			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			AbsListView.LayoutParams llp = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
			layout.setLayoutParams(llp);

			final TextView view = new TextView(context);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT, (float)1.0);
			layout.addView(view, lp);

			final SampleDownload download = getItem(position);

			if(download != null){
				view.setText(download.name);
				
				final Button downloadButton = new Button(context);
				downloadButton.setText("Download");
				LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layout.addView(downloadButton, lp1);
				// The buttons are kept non-focusable so they don't take focus away from the list
				// row.
				downloadButton.setFocusable(false);
				downloadButton.setOnClickListener(new Button.OnClickListener() {
					@SuppressLint("SetTextI18n")
					@Override
					public void onClick(View v) {
						// Clicks cycle IDLE → DOWNLOADING (new task created and started) → PAUSED
						// (task paused) → DOWNLOADING (task resumed). The button label always
						// names the next action.
						if(download.state == DownloadState.IDLE){
							download.state = DownloadState.DOWNLOADING;
							downloadButton.setText("Pause");
							try {
								// The samples' server is replaced by the tester's one (setting
								// Backdoor/DownloadTestServer), and their files go to the app's
								// external files folder, next to a temp file of the same name.
								String server = MainApplication.getApplication().getApplicationGraph().get(SettingsService.class).getString("Backdoor/DownloadTestServer");
								URL fromUrl = new URL(server == null ? download.from : download.from.replace(SAMPLE_SERVER, server));
								// Example:
								// /storage/emulated/0/TestDpsDownloadTask/Download_1_50M.zip loses
								// its prefix and becomes TestDpsDownloadTask/Download_1_50M.zip
								// under the external files folder. Every sample has a null temp,
								// so the temp file is that path plus .tmp.
								File toFile = new File(getActivity().getExternalFilesDir(null), download.to.substring(SAMPLE_STORAGE.length()));
								File tempFile = new File(download.temp != null ? download.temp : toFile.getPath() + ".tmp");
								download.task = _downloadManager.createDownload(fromUrl, tempFile, toFile, null, null, _response);
								// The task is put in the map before it starts, so its first
								// callbacks find their row.
								_downloadTaskMap.put(download.task, download);
								download.task.start();
							}
							catch(Exception e1){
							}
						}
						else if(download.state == DownloadState.DOWNLOADING){
							download.state = DownloadState.PAUSED;
							downloadButton.setText("Resume");
							if(download.task != null){
								download.task.pause();
							}							
						}
						else if(download.state == DownloadState.PAUSED){
							download.state = DownloadState.DOWNLOADING;
							downloadButton.setText("Pause");
							if(download.task != null){
								download.task.resume();
							}
						}
					}
				});
				
				final Button cancelButton = new Button(context);
				cancelButton.setText("Cancel");
				LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layout.addView(cancelButton, lp2);
				cancelButton.setFocusable(false);
				cancelButton.setOnClickListener(new Button.OnClickListener() {
					@SuppressLint("SetTextI18n")
					@Override
					public void onClick(View v) {
						// Cancel resets the row at once, from any state. The map entry and task
						// are cleared only when the listener later receives CANCELLED.
						download.state = DownloadState.IDLE;
						downloadButton.setText("Download");
						if(download.task != null){
							download.task.cancel();
						}
					}
				});
				
				// Binding these on each getView means the listener always writes to the row most
				// recently built for this sample.
				download.downloadButton = downloadButton;
				download.cancelButton = cancelButton;
				download.textView = view;
			}
			// The text size is in sp, while the padding is in pixels.
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			view.setPadding(0, 20, 0, 20);

			return layout;
		}

	}
	
	/**
	 * Every sample's from URL starts with this prefix, so replacing it keeps the rest of the path,
	 * such as /50MB.zip.
	 */
	private static final String SAMPLE_SERVER = "http://download.thinkbroadband.com";
	/**
	 * Every sample's to path starts with this prefix, so the substring after it is the path
	 * relative to the external files folder.
	 */
	private static final String SAMPLE_STORAGE = "/storage/emulated/0";

	/**
	 * Per-row button state. IDLE means the row expects no running task and the button offers
	 * Download.
	 */
	private enum DownloadState {
		IDLE,
		DOWNLOADING,
		PAUSED
	}
	
	/**
	 * Sample rows, listed in enum order. The public mutable fields hold each row's live views,
	 * state and task, and they are set by getView and the click handlers.
	 */
	private enum SampleDownload {
		
		Download_1("Download_1_50M", "http://download.thinkbroadband.com/50MB.zip", null, "/storage/emulated/0/TestDpsDownloadTask/Download_1_50M.zip"),
		Download_2("Download_2_20M", "http://download.thinkbroadband.com/20MB.zip", null, "/storage/emulated/0/TestDpsDownloadTask/Download_2_20M.zip"),
		Download_3("Download_3_50M", "http://download.thinkbroadband.com/50MB.zip", null, "/storage/emulated/0/TestDpsDownloadTask/Download_3_50M.zip"),
		Download_4("Download_4_10M", "http://download.thinkbroadband.com/10MB.zip", null, "/storage/emulated/0/TestDpsDownloadTask/Download_4_10M.zip"),
		Download_5("Download_5_20M", "http://download.thinkbroadband.com/20MB.zip", null, "/storage/emulated/0/TestDpsDownloadTask/Download_5_20M.zip"),	
		Download_6("Download_6_5M", "http://download.thinkbroadband.com/5MB.zip", null, "/storage/emulated/0/TestDpsDownloadTask/Download_6_5M.zip"),
		Download_7("Download_7_5M", "http://download.thinkbroadband.com/5MB.zip", null, "/storage/emulated/0/TestDpsDownloadTask/Download_7_5M.zip"),
		Download_8("Download_8_10M", "http://download.thinkbroadband.com/10MB.zip", null, "/storage/emulated/0/TestDpsDownloadTask/Download_8_10M.zip"),
		Download_9("Download_9_10M", "http://download.thinkbroadband.com/10MB.zip", null, "/storage/emulated/0/TestDpsDownloadTask/Download_9_10M.zip"),
		Download_10("Download_10_5M", "http://download.thinkbroadband.com/5MB.zip", null, "/storage/emulated/0/TestDpsDownloadTask/Download_10_5M.zip"),
		Download_11("Download_2_20M", "http://download.thinkbroadband.com/20MB.zip", null, "/storage/emulated/0/TestDpsDownloadTask/Download_2_20M.zip"),
		Download_12("Download_2_20M", "http://download.thinkbroadband.com/20MB.zip", null, "/storage/emulated/0/TestDpsDownloadTask/Download_2_20M.zip");

		public Button downloadButton = null;
		public Button cancelButton = null;
		public TextView textView = null;
		public DownloadState state = DownloadState.IDLE;
		public DpsDownloadTask task = null;
		
		public final String name;
		public final String from;
		public final String temp;
		public final String to;
		
		SampleDownload(String name, String from, String temp, String to){
			this.name = name;
			this.from = from;
			this.temp = temp;
			this.to = to;
		}
	}

}
