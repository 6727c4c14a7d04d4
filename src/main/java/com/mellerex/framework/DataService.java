/*
 * Declares a store of entries addressed by path, whose data can be written, read, listed, moved
 * and deleted. getDataEntry returns the DataEntry handle on which every other operation acts.
 */
package com.mellerex.framework;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A store of data entries, each reached by its path.
 */
public interface DataService {

	DataEntry getDataEntry(String path);

	public interface DataEntry {

		OutputStream save() throws IOException;

		DataEntry relative(String path);

		void moveTo(DataEntry entry) throws IOException;

		void mkdir();

		InputStream load() throws IOException;

		DataEntry[] list();

		boolean isDirectory();

		boolean isData();

		String getName();

		boolean exists();

		void delete() throws IOException;
	}

}
