/*
 * Copies a file's bytes into a new entry, under the given name, of a zip stream owned by the
 * caller. The entry is closed but the zip stream stays open for more entries.
 */
package com.melrinia.autoclient.support;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils
{

	public static void addFileToZip(File file, ZipOutputStream os, String entryName)
			throws IOException
	{
		try (FileInputStream is = new FileInputStream(file))
		{
			os.putNextEntry(new ZipEntry(entryName));
			byte[] buffer = new byte[8092];
			int bytesRead;
			while ((bytesRead = is.read(buffer)) != -1)
				os.write(buffer, 0, bytesRead);
			os.closeEntry();
		}
	}

}
