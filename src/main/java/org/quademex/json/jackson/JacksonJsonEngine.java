/*
 * Implements JsonEngine with a single ObjectMapper held for the engine's lifetime, mapping JSON
 * from a string or a file onto the requested class.
 */
package org.quademex.json.jackson;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.quademex.json.JsonEngine;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 基于Jackson的JSON解析
 * 
 */
public class JacksonJsonEngine implements JsonEngine {

	private final ObjectMapper mapper = new ObjectMapper();

	@Override
	public <T> T readObject(String json, Class<T> clazz) {
		try {
			return mapper.readValue(json, clazz);
		} catch (IOException ex) {
			// Parse and I/O errors are rethrown unchecked, so the interface methods need no throws
			// clause.
			throw new UncheckedIOException(ex);
		}
	}

	@Override
	public <T> T readObject(File file, Class<T> clazz) {
		try {
			return mapper.readValue(file, clazz);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}
}
