/*
 * Splits a source location into a directory part and a file name after passing it through
 * Platform.fixWindowsPath and FilenameUtils normalization, which resolves "." and ".." segments
 * using '/' separators, and keeps the line number with them. toHash walks a git tree snapshot
 * along the directory part and returns the hash of the named file, or null when that directory is
 * absent. Equality compares directory, name and line, while the hash uses only directory and line,
 * which stays consistent with equals.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.io.FilenameUtils;

import ru.lanbetor.svace.ir.TreeRepresentation;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.UnexpectedExceptionWrapper;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.implementations.TreeObject;
import ru.lanbetor.svace.projectdir.poolkernel.GitObjectPool;
import ru.lanbetor.svace.projectdir.util.Platform;
import ru.lanbetor.svace.util.HashUtils;

public class NormalizedFileLocation {
	public final String Path;
	public final String FileName;
	public final int line;
	public final boolean isWin;
	
	public NormalizedFileLocation(String location, int line) {
		String fixedLocation = Platform.fixWindowsPath(location);
		// This is a reference comparison: isWin is true only when fixWindowsPath returned a
		// different String object.
		isWin = (fixedLocation != location);
		String resultingPath;
		
		resultingPath = FilenameUtils.normalize(fixedLocation, true);
		
		//can only happen with faulty input or weird combinations of OS and path separator.
		if(resultingPath == null) {
			try {
				resultingPath = new URI("file:///"+fixedLocation).normalize().getPath();
				if(isWin)
					resultingPath = resultingPath.substring(1);
			} catch (URISyntaxException e) {
				throw new UnexpectedExceptionWrapper(e,"normalizing path "+ fixedLocation);
			}
		}
		
		// With no '/', the whole string is the file name and Path is empty; for example, "src/a.c"
		// gives Path "src" and FileName "a.c".
		int index = resultingPath.lastIndexOf('/');
		if(index < 0)
		{
			FileName = resultingPath;
			Path = "";
		}
		else{
			FileName = resultingPath.substring(index+1);
			Path = resultingPath.substring(0,index);
		}
		this.line = line;
	}
	
	public boolean isWindowsPath()
	{
		return isWin; 
	}

	public NormalizedFileLocation(String path, String file, int line2) {
		Path = path;
		FileName = file;
		line = line2;
		isWin = false;
	}

	public SvaceHash toHash(GitObjectPool snapshotContainer,SvaceHash tree) throws SvaceProjectException
	{
		TreeRepresentation root = new TreeRepresentation(
				(TreeObject)snapshotContainer.getObject(tree),
				snapshotContainer,
				""
		);
		return toHash(root);
	}

	public SvaceHash toHash(TreeRepresentation root)throws SvaceProjectException
	{
		TreeRepresentation parent = root.getTree(root, new File(normalizeWinPathForGit(Path)),true);
		if(parent == null)
			return null;
		return parent.getChildFileHash(FileName);
	}
	


	public String getNormalizedFilePath()
	{
		// Unlike toString, an empty Path gives just the file name with no leading '/'.
		if(Path.isEmpty())
			return FileName;
		else
			return Path+"/"+FileName;
	}
	
	private static String normalizeWinPathForGit(String path)
	{
		if(path == null)
			return null;
		char[] raw = path.toCharArray();
		// For example, "c:/src" becomes "C_/src". A drive-only path such as "C:" becomes
		// "C_".
		if(raw.length >= 2 && raw[1] == ':')
		{
			raw[0] = Character.toUpperCase(raw[0]);
			raw[1] = '_';
			return new String(raw);
		}
		else
		{
			return path;
		}
	}
	


	
	@Override public int hashCode()
	{
		//make simple dumb hash
		return HashUtils.hash(Path,line);
	}
	@Override public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj instanceof NormalizedFileLocation) {
			NormalizedFileLocation nobj = (NormalizedFileLocation) obj;
			if (this.Path.equals(nobj.Path) && this.FileName.equals(nobj.FileName) && line==nobj.line)
				return true;
			return false;
		}
		return false;
	}
	@Override public String toString() {
		return Path+"/"+FileName+":"+line;
	}
	
}
