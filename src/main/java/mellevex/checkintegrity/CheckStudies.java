package mellevex.checkintegrity;

import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collections;

/**
 * Checks the studies given whose study directory is missing for leftover data, prints the
 * findings and recovers them as $CONF/checkintegrity.cfg sets (EmptyStudyDir.&lt;type&gt;=delete).
 * Usage: CheckStudies &lt;study UID&gt;...
 */
public class CheckStudies {

  public static void main(String[] args) throws Exception {
    Writer out = new OutputStreamWriter(System.out);
    ErrorList errors = new ErrorList();
    for (String study : args) {
      // Only studies whose directory is gone are checked for leftovers.
      if (new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, study)).exists()) {
        out.write("Study directory of " + study + " exists\n");
      } else if (StudyDirEmptyError.check(out, study, errors)) {
        out.write("No data left for " + study + "\n");
      }
    }
    // The sort is stable and by kind, so findings of one kind stay together in the order found.
    Collections.sort(errors);
    for (IntegrityError error : errors) {
      out.write(error + "\n");
    }
    // Every finding is printed before any is recovered, and each sees the whole list when choosing
    // its method.
    for (IntegrityError error : errors) {
      error.calcRecoveryMethod(errors);
      out.write((error.recover() == 0 ? "Recovered: " : "Not recovered: ") + error + "\n");
    }
    out.flush();
  }
}
