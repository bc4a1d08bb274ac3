/*
 * Lists the visible top-level folders of external storage, sorted, as a multiple-choice list. On
 * confirm it returns the ticked folders' absolute paths to the caller as the "mediaPaths" extra.
 * mFolderPaths and the adapter's names are filled in the same order, so one list position indexes
 * both.
 */
package com.fennelin.music.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.R;
import com.fennelin.music.widget.Header;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lets the user tick the folders of the phone's storage to scan, and hands their paths back to
 * ScanSelectedActivity (result RESULT_CUSTOM_SCAN, String[] extra "mediaPaths").
 */
public class ScanFolderActivity extends BaseActivity {

	private ListView mListView;

	private List<String> mFolderPaths = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_folder);

		initHeader();

		List<String> names = new ArrayList<String>();
		// listFiles gives null when the storage cannot be read, which leaves the list empty.
		File[] children = Environment.getExternalStorageDirectory().listFiles();
		if (children != null) {
			// File.compareTo compares path names, so the folders come in path order.
			Arrays.sort(children);
			for (File child : children) {
				// Hidden folders are not offered, as the scan skips them.
				if (child.isDirectory() && !child.getName().startsWith(".")) {
					mFolderPaths.add(child.getAbsolutePath());
					names.add(child.getName());
				}
			}
		}
		mListView = (ListView) findViewById(R.id.listView);
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));

		findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				List<String> paths = new ArrayList<String>();
				SparseBooleanArray checked = mListView.getCheckedItemPositions();
				// Positions never ticked read false from the SparseBooleanArray.
				for (int i = 0; i < mFolderPaths.size(); i++) {
					if (checked != null && checked.get(i)) {
						paths.add(mFolderPaths.get(i));
					}
				}
				// With nothing ticked the screen stays open and no result is set.
				if (paths.size() == 0) {
					Toast.makeText(ScanFolderActivity.this, "请选择要扫描的文件夹", Toast.LENGTH_SHORT).show();
					return;
				}
				Intent data = new Intent();
				data.putExtra("mediaPaths", paths.toArray(new String[paths.size()]));
				setResult(ScanMusicActivity.RESULT_CUSTOM_SCAN, data);
				finish();
			}
		});
	}

	public void initHeader() {
		Header header = (Header) findViewById(R.id.header);
		header.removeRightBtn();
		header.setTitle("选择文件夹", false);
		header.setLeftBtn(R.drawable.back_selector, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
