package mellevex.imsession;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Vector;

/** Keeps the statements made on IMEnv's connections, to count those that the code left open. */
public class OpenStatements {

  /**
   * A Vector, because statements may be added from several threads.
   */
  static final List<Statement> MADE = new Vector<Statement>();

  /** Forgets the statements made so far and wraps each connection so that the next ones are kept. */
  public static void record() {
    MADE.clear();
    for (int i = 0; i < IMEnv.IMDBS.length; i++) {
      final Connection c = IMEnv.IMDBS[i];
      // Skips empty slots and ones already wrapped, so calling record again does not wrap twice.
      // The wrapping stays for later tests.
      if (c == null || Proxy.isProxyClass(c.getClass())) continue;
      IMEnv.IMDBS[i] = (Connection) Proxy.newProxyInstance(OpenStatements.class.getClassLoader(), new Class<?>[] { Connection.class },
          (proxy, method, args) -> {
            try {
              Object made = method.invoke(c, args);
              // Anything returning a Statement is kept, prepared ones too; other calls pass
              // through.
              if (made instanceof Statement) MADE.add((Statement) made);
              return made;
            } catch (InvocationTargetException e) {
              // Rethrows the cause, so callers see the SQLException itself.
              throw e.getCause();
            }
          });
    }
  }

  /** How many of the statements made since record() are still open. */
  public static int count() throws SQLException {
    int open = 0;
    // Iterates over a copy so statements added meanwhile cannot break the loop.
    for (Statement s : MADE.toArray(new Statement[0])) {
      if (!s.isClosed()) open++;
    }
    return open;
  }
}
