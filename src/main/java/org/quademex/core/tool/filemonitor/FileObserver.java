/*
 * Detects creation, change and deletion of one file by comparing its lastModified time between
 * calls to check, which FileWatcher makes from its background thread.
 */
package org.quademex.core.tool.filemonitor;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 观察单个文件的创建、修改和删除
 * 
 */
public class FileObserver {

	private final File file;

	private final List<FileListener> listeners = new CopyOnWriteArrayList<FileListener>();

	private long lastModified;

	public FileObserver(File file) {
		this.file = file;
		this.lastModified = file.lastModified();
	}

	public FileObserver addListener(FileListener listener) {
		listeners.add(listener);
		return this;
	}

	/**
	 * 检查文件，有变化时通知监听器
	 */
	public void check() {
		long modified = file.lastModified();
		if (modified == lastModified)
			return;
		long previous = lastModified;
		// The new time is stored before listeners run, so the same change is not reported again on
		// the next check.
		lastModified = modified;
		for (FileListener listener : listeners) {
			// File.lastModified returns 0 for a missing file, so 0 before means created and 0 now
			// means deleted; for example, 0 followed by 1500 fires onCreate.
			if (previous == 0L) {
				listener.onCreate(file);
			} else if (modified == 0L) {
				listener.onDelete(file);
			} else {
				listener.onChange(file);
			}
		}
	}
}
