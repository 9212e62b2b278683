/*
 * Runs one daemon thread, started as soon as the class is loaded, that wakes every INTERVAL
 * milliseconds and calls check on each registered FileObserver in turn. Observers can be added
 * from any thread while the loop runs, because the copy-on-write list gives the loop a snapshot to
 * iterate. An observer that throws is logged and the rest are still checked. Interrupting the
 * thread ends the loop.
 */
package org.quademex.core.tool;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.quademex.core.tool.filemonitor.FileObserver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件监控，后台线程定时检查所有观察者
 * 
 */
public class FileWatcher implements Runnable {

	private static final Logger logger = LoggerFactory.getLogger(FileWatcher.class);

	/**
	 * 检查间隔(毫秒)
	 */
	public static final long INTERVAL = 2000L;

	private static final FileWatcher instance = new FileWatcher();

	private final List<FileObserver> observers = new CopyOnWriteArrayList<FileObserver>();

	private FileWatcher() {
		Thread thread = new Thread(this, "FileWatcher");
		// A daemon thread does not keep the JVM alive by itself.
		thread.setDaemon(true);
		thread.start();
	}

	public static FileWatcher getInstance() {
		return instance;
	}

	public void addObserver(FileObserver observer) {
		observers.add(observer);
	}

	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(INTERVAL);
			} catch (InterruptedException ex) {
				return;
			}
			for (FileObserver observer : observers) {
				try {
					observer.check();
				} catch (Exception ex) {
					logger.warn("check file failed", ex);
				}
			}
		}
	}
}
