/*
 * Callback that FileObserver notifies when its watched file is created, changed or deleted.
 */
package org.quademex.core.tool.filemonitor;

import java.io.File;
import java.io.Serializable;

/**
 * 文件变化监听器
 * 
 */
public interface FileListener extends Serializable {

	void onCreate(File file);

	void onChange(File file);

	void onDelete(File file);
}
