package org.quademex.json;

import java.io.File;

/**
 * JSON解析接口
 * 
 */
public interface JsonEngine {

	<T> T readObject(String json, Class<T> clazz);

	<T> T readObject(File file, Class<T> clazz);
}
