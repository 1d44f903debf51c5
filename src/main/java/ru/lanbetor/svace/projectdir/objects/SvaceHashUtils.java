package ru.lanbetor.svace.projectdir.objects;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import ru.lanbetor.svace.projectdir.exceptions.IOWrapperException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.util.SvaceHashBuilder;
import ru.lanbetor.svace.util.Utils;

public class SvaceHashUtils {
    /**
     * Null when the variable is unset or empty. It is read once at class loading, so later changes
     * have no effect.
     */
    private static byte[] salt;
    
    
    static{
	final String saltStr = System.getenv("SVACE_FILE_HASH_SALT");
	if (saltStr == null || saltStr.isEmpty()) {
	    salt = null;
	} else {
	    salt = Utils.toUTF8(saltStr);
	}
    }


    public static void updateHashForFile(final SvaceHashBuilder hashBuilder, final File input) throws SvaceProjectException {
	updateHashForFile(hashBuilder, input, null);
    }

    /** Feeds the (optionally salted) blob header and the content of the file to the hash builder
     * and optionally copies the file's content to another stream.
     * @param hashBuilder builder
     * @param input file
     * @param extraCopyTarget optional stream to read&write the file to
     * @throws SvaceProjectException exception
     */
    public static void updateHashForFile(final SvaceHashBuilder hashBuilder, final File input, final OutputStream extraCopyTarget) throws SvaceProjectException {
	final byte[] dataBytes = new byte[16384];
	int nread = 0;

	// A salt changes every file hash, so hashes match only between runs that use the same salt.
	if (salt != null) {
	    hashBuilder.update(salt);
	}

	// A header comes before the content. A 5-byte file adds "blob 5\0".
	hashBuilder.update(Utils.toASCII("blob " + input.length() + "\0"));
	try (final FileInputStream fstream = new FileInputStream(input)) {
	    // Each chunk is hashed before it is copied, so the hash and the copy see the same bytes in
	    // the same order.
	    while ((nread = fstream.read(dataBytes)) != -1) {
		hashBuilder.update(dataBytes, 0, nread);
		if (extraCopyTarget != null){
		    extraCopyTarget.write(dataBytes, 0, nread);
		}
	    }
	} catch (IOException ioe) {
	  // Write failures on the copy target are wrapped with the input file too.
	  throw new IOWrapperException(input, ioe);
	}
    }
}
