/*
 * Shows a full-screen dialog that lists one directory at a time and reports the file the user taps
 * to a listener. Each listing puts a ".." entry first unless the directory has no parent, then the
 * readable subdirectories and then the readable files, each group sorted. When an extension filter
 * is set, only files whose names end with it are listed. Tapping an entry turns its name back into
 * a File relative to currentDir: a directory is listed in place, while a file is passed to the
 * listener and the dialog is dismissed. Listing starts at external storage when the object is
 * built.
 */
package com.belnevo.launcher;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

public class FileBrowserDialog {
	public interface OnFileChosenListener {
		void onFileChosen(File file); 
	}
	
	private Dialog dialog;
	private ListView listView;
	/**
	 * Set by listDirectory even when the directory does not exist, in which case the old list
	 * stays on screen. resolveChild reads this field, so a tapped name is resolved against it.
	 */
	private File currentDir;
	/**
	 * Null means every readable file is listed. Otherwise it is a lowercase suffix matched against
	 * lowercased file names with endsWith, with no dot added. For example ".PDF" is stored as
	 * ".pdf" and matches "Report.Pdf".
	 */
	private String extensionFilter = null;
	private final Activity activity;
    private OnFileChosenListener listener;
    
	public FileBrowserDialog(Activity a) {
        this.activity = a;
        dialog = new Dialog(a);
        listView = new ListView(a);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each entry is a bare name or "..", so it only means something relative to the
				// directory that was just listed.
				String s = (String) listView.getItemAtPosition(position);
				File choosen = resolveChild(s);
				if (choosen.isDirectory()) {
					listDirectory(choosen);
				} else {
					if (listener != null) {
						listener.onFileChosen(choosen);
					}
					// The dialog is dismissed after a file is chosen even when no listener is set.
					dialog.dismiss();
				}
			}
		});
        dialog.setContentView(listView);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The dialog already holds a listing before any filter or listener is set.
        // setExtensionFilter lists the same directory again.
        listDirectory(Environment.getExternalStorageDirectory());
	}

	public FileBrowserDialog setExtensionFilter(String extension) {
		// The suffix is lowercased once here so that the filter can compare it with lowercased
		// names.
		this.extensionFilter = (extension == null) ? (null) : (extension.toLowerCase());
		// Listing the current directory again applies the new filter straight away. Returning this
		// lets calls be chained with setListener.
		listDirectory(currentDir);
		return this;
	}
	
	public FileBrowserDialog setListener(OnFileChosenListener listener) {
		this.listener = listener;
		return this; 
	}
	
	public void show() {
        dialog.show();
	}
	
	private void listDirectory(File directory) {
		currentDir = directory;
		// A missing directory leaves the title and adapter unchanged.
		if (directory.exists()) {
			File[] directories = directory.listFiles(new FileFilter() {
				public boolean accept(File path) {
					// Unreadable subdirectories are left out, so the user cannot open a directory
					// that would list as empty.
					return path.isDirectory() && path.canRead();
				}
			});
			File[] files = directory.listFiles(new FileFilter() {
				public boolean accept(File path) {
					// Anything that is not a directory counts as a file here. The filter is read
					// when each listing is made, not when it is set.
					if (!path.isDirectory() && path.canRead()) {
						if (extensionFilter == null) {
							return true;
						} else {
							String filename = path.getName().toLowerCase(); 
							return filename.endsWith(extensionFilter);
						}
					} else {
						return false;
					}
				}
			});
			// an unreadable directory lists as empty
			if (directories == null) {
				directories = new File[0];
			}
			if (files == null) {
				files = new File[0];
			}
			
			int offset;
			String[] allTogether;
			// A root directory has no parent, so it gets no ".." entry. Otherwise slot 0 holds
			// ".." and names start at offset 1. For example, 2 directories and 3 files give an
			// array of 6.
			if (directory.getParentFile() == null) {
				allTogether = new String[directories.length + files.length];
				offset = 0;
			} else {
				allTogether = new String[directories.length + files.length + 1];
				offset = 1;
				allTogether[0] = "..";
			}
			
			// Files are sorted with File's own compareTo on their paths, and directories stay
			// ahead of files whatever their names.
			Arrays.sort(directories);
			Arrays.sort(files);
			for (File file : directories) {
				allTogether[offset++] = file.getName();
			}
			for (File file : files) {
				allTogether[offset++] = file.getName();
			}
			
			dialog.setTitle(currentDir.getPath());
			// The title shows the full path of the listed directory.
			listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, allTogether) {
				public View getView(int position, View convertView, ViewGroup parent) {
					View v = super.getView(position, convertView, parent);
					TextView textView = (TextView) v;
					// Each row is kept to one line so that long names do not make rows taller.
					textView.setSingleLine(true);
					return v;
				}
			});
		}
	}
	
	private File resolveChild(String child) {
		if (child.equals("..")) {
			// ".." is listed only when there is a parent, so this result is non-null whenever the
			// entry can be tapped.
			return currentDir.getParentFile();
		} else {
			return new File(currentDir, child);				
		}
	}
}
