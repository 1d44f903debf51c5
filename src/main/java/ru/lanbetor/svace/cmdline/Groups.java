/*
 * Reads a text file that maps warnings to group IDs and uses it to stamp group IDs onto
 * WarningRecord objects. The constructor fills one CheckerData per checker name, and apply later
 * looks up a warning by its class name and primary location.
 */
package ru.lanbetor.svace.cmdline;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

import ru.lanbetor.svace.warning.WarningRecord;

class Groups {
  HashMap<String, CheckerData> checkers;
  public Groups(File f) throws IOException {
    checkers = new HashMap<String, CheckerData>();
    try (BufferedReader in = new BufferedReader(new FileReader(f))) {
      String line;
      int linenum = 0;
      while ((line = in.readLine()) != null) {
        try {
          // Each line is 'groupID checker line file'; the limit of 4 keeps spaces inside the file
          // path, e.g. '7 CHK 12 src/my file.c' yields the file 'src/my file.c'.
          String data[] = line.split(" ", 4);
          long groupID = Long.parseLong(data[0]);
          String checker = data[1];
          int wline = Integer.parseInt(data[2]);
          String wfile = data[3];
          CheckerData checkerData = checkers.get(checker);
          if (checkerData == null) {
            checkerData = new CheckerData();
            checkers.put(checker, checkerData);
          }
          checkerData.register(wfile, wline, groupID);
        } catch (Exception e) { 
          throw new IOException("Error parsing line #" + linenum + " <" + line + ">");
        }
        linenum++;
      }
    }
  }

  public WarningRecord apply(WarningRecord old) {
    long gid = -1;
    CheckerData c = checkers.get(old.getWarningClass().getName());
    if (c != null) {
      Set<Long> possibleGIDs = c.getValueSet(old.getPrimaryLocation());
      // With several candidates, the first one the set yields is used and deregistered at this
      // location, so the next warning at the same place can receive a different ID. With no
      // candidates, or no entry for the checker, gid stays -1.
      switch (possibleGIDs.size()) {
        case 0:
          System.err.println("No match for warning " + old);
          break;
        case 1:
          gid = possibleGIDs.iterator().next();
          break;
        default:
          gid = possibleGIDs.iterator().next();
          c.deregister(old.getPrimaryLocation(), gid);
      }
    }
    old.setGID(gid);
    return old;
  }
}
