/*
 * Line reader that discards every line it receives.
 */
package ru.lanbetor.svace.projectdir.util;

import ru.lanbetor.svace.projectdir.util.readers.LineOutputReader;

class DevNullReader extends LineOutputReader {

    @Override
    public void readLine(String line) {
        // just ignore the output
    }

}
