/*
 * Lists the plain files of a folder whose names end as the filter says, sorted by name, and
 * returns the picked name with RESULT_OK; back leaves the RESULT_CANCELED set at the start.
 */
package cz.peltetix.android.PFM5000;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the files of DEFAULT_PATH that match FILTER ("*.proj", "*.reco") under CAPTION. The one
 * picked is returned as FILE_NAME, relative to DEFAULT_PATH, because the loaders prepend the
 * folder.
 */
public class FileDialogAct extends Activity {

	public static final String DEFAULT_PATH = "default_path";
	public static final String CAPTION = "caption";
	public static final String FILTER = "filter";
	public static final String FILE_NAME = "file_name";

	List<String> fileNames = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_dialog);
		setResult(RESULT_CANCELED);

		Intent intent = getIntent();
		((TextView) findViewById(R.id.textViewCaption)).setText(intent.getStringExtra(CAPTION));
		// Without FILTER the pattern "*" leaves an empty ending, which every name ends with; a
		// filter without a leading star is used whole as the ending.
		String filter = intent.hasExtra(FILTER) ? intent.getStringExtra(FILTER) : "*";
		// "*.proj" keeps the names that end with ".proj"
		String ending = filter.startsWith("*") ? filter.substring(1) : filter;
		File[] files = new File(intent.getStringExtra(DEFAULT_PATH)).listFiles();
		// listFiles gives null when the folder is missing or unreadable, which leaves the list
		// empty.
		if (files != null) {
			for (File f : files) {
				if (f.isFile() && f.getName().endsWith(ending)) fileNames.add(f.getName());
			}
		}
		// String order is case-sensitive: Large.proj comes before Small.proj, as BalancingActTest
		// relies on.
		Collections.sort(fileNames);

		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.file_dialog_list_item, R.id.file_dialog_text, fileNames));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent resultData = new Intent();
				// The adapter shows fileNames itself, so the row position indexes it directly.
				resultData.putExtra(FILE_NAME, fileNames.get(position));
				setResult(RESULT_OK, resultData);
				finish();
			}
		});
	}
}
