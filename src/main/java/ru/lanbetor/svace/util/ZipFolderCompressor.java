/*
 * Packs a directory tree into a zip file in two passes: generateFileList walks the tree and fills
 * the shared fileList with paths relative to the source directory, then zipIt writes one entry per
 * listed path. compress runs both passes in that order, and compressFolder does the same on a
 * fresh instance. zipIt on its own writes whatever is currently in fileList.
 */
package ru.lanbetor.svace.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipFolderCompressor
{
	/**
	 * Holds paths relative to srcDir, using the platform separator; generateFileList fills it and
	 * zipIt reads it.
	 */
	List<String> fileList = CollectionUtils.createArrayList();

	public void compress(File outputFile, File srcDir) throws IOException
	{
		// Clearing first stops a reused instance from archiving files left over from an earlier
		// run.
		fileList.clear();
		generateFileList(srcDir, srcDir);
		this.zipIt(outputFile, srcDir);
	}

	public static void compressFolder(File outputFile, File srcDir) throws IOException
	{
		new ZipFolderCompressor().compress(outputFile, srcDir);
	}
	
	public void zipIt(File zipFile, File srcDir) throws IOException
	{
		// One 1 KB buffer is reused to copy each file in chunks.
		byte[] buffer = new byte[1024];
		
		try(FileOutputStream fos = new FileOutputStream(zipFile))
		{
			try(ZipOutputStream zos = new ZipOutputStream(fos))
			{
				String source = srcDir.getName();
				for(String file : fileList)
				{
					// Entries are prefixed with srcDir's own name. For srcDir "/tmp/proj" and file
					// "a/b.txt" the entry is "proj/a/b.txt", always using '/' as the separator.
					ZipEntry ze = new ZipEntry(source + "/" + file.replace(File.separatorChar, '/'));
					zos.putNextEntry(ze);
					
					try(FileInputStream in = new FileInputStream(srcDir + File.separator + file))
					{
						int len;
						while((len = in.read(buffer)) > 0)
							zos.write(buffer, 0, len);
					}
				}

				// putNextEntry closes the previous entry itself, so a single closeEntry after the
				// loop closes the last one.
				zos.closeEntry();	
			}
		}
	}
	
	/**
	 * srcDir stays fixed as the base for relative paths while node descends through the tree.
	 */
	public void generateFileList(File srcDir, File node)
	{
		if(node.isFile())
		{
			String entry = generateZipEntry(srcDir.getAbsolutePath(), node.getAbsolutePath());
			fileList.add(entry);
		}

		if(node.isDirectory())
		{
			for(String filename : node.list())
			{
				generateFileList(srcDir, new File(node, filename));
			}
		}
	}

	private String generateZipEntry(String mainDir, String file)
	{
		// The +1 skips the separator after the base path: "/tmp/proj" and "/tmp/proj/x.c" give
		// "x.c".
		return file.substring(mainDir.length()+1, file.length());
	}
}
