/*
 * Maps internal warning names to user-facing names read from properties files. getUserName returns
 * the given name unchanged when no mapping exists. Several files can be applied in turn into one
 * shared map.
 */
package ru.lanbetor.svace.settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import ru.lanbetor.svace.util.CollectionUtils;

public class WarningTypeNameTable {

    private Map<String, String> names = CollectionUtils.createHashMap();

    public String getUserName (String name) {
        String userName = names.get (name);
        if (userName != null) {
            return userName;
        }
        return name;
    }

    public void applyFile (File nameFile) throws IOException {
        // A missing file is skipped silently and adds no names.
        if (!nameFile.exists()) {
            return;
        }
        FileInputStream is = null;
        try {
            is = new FileInputStream(nameFile);
            Properties props = new Properties();
            props.load(is);
            Enumeration<?> nameEnum = props.propertyNames();
            while (nameEnum.hasMoreElements()) {
                String name = (String) (nameEnum.nextElement());
                String userName = props.getProperty(name);
                // Properties.load keeps only the last value for a key repeated within one file, so
                // this catches keys already loaded by an earlier applyFile call. Entries added
                // before the exception remain in the map.
                String old = names.put(name, userName);
                if (old != null) {
                    throw new RuntimeException("Duplicated values for warning '" + name + "' in file " + nameFile.getPath());
                }
            }
        } finally {
            // Closes the stream even when loading or the duplicate check throws.
            if (is != null) {
                is.close();
            }
        }
    }

}
