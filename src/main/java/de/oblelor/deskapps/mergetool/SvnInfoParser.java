package de.oblelor.deskapps.mergetool;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs svn info at most once, on the first field query, and answers every query from the cached
 * output lines.
 */
public class SvnInfoParser
{
  private static final Logger log = Logger.getLogger("mergetool");

  private String url;
  private String svnExecutable;
  private boolean run = false;
  private List<String> outputCache = new LinkedList<String>();

  public SvnInfoParser(String svnExecutable, String url)
  {
    assert (svnExecutable != null);
    this.svnExecutable = svnExecutable;
    this.url = url;
  }

  private synchronized void ensureRun()
  {
    // Only the first call starts the process; later calls reuse whatever lines were cached, even
    // after a failed run.
    if (run)
      return;
    run = true;
    runProcess();
  }

  public String getRepositoryRoot()
  {
    return getField("Repository Root", null);
  }

  public String getUrl()
  {
    return getField("URL", null);
  }

  public String getWorkingCopyRootPath()
  {
    return getField("Working Copy Root Path", null);
  }

  public String getRevisionOrHead()
  {
    return getField("Revision", "HEAD");
  }

  public String getRepositoryRelativePath()
  {
    // Example: root R and URL R/trunk/x give "/trunk/x". Null if either field is missing or the
    // URL does not start with the root.
    String url = getUrl();
    String repositoryRoot = getRepositoryRoot();
    if (url == null || repositoryRoot == null)
      return null;
    else
    {
      if (url.startsWith(repositoryRoot))
        return url.substring(repositoryRoot.length());
      else
        return null;
    }
  }

  /**
   * runs svn info url and caches its output lines
   */
  private synchronized void runProcess()
  {
    Process svnProc = null;
    LineNumberReader r = null;

    // --non-interactive keeps svn from prompting, since nothing is ever written to its stdin.
    ProcessBuilder svnPb = new ProcessBuilder(svnExecutable, "--non-interactive", "info", url);
    log.info("Executing: " + Strings.join(svnPb.command(), " "));

    try
    {
      svnProc = svnPb.start();
      InputStream svnStdOutStream = svnProc.getInputStream();
      // Reader converts input stream from native encoding to Unicode
      r = new LineNumberReader(new InputStreamReader(svnStdOutStream));

      // trace through output of the process
      String s = null;
      // Only stdout is read; lines collected before an IOException stay in the cache.
      while ((s = r.readLine()) != null)
        outputCache.add(s);
    }
    catch (IOException ex)
    {
      log.log(Level.SEVERE, "Cannot read process output: " + ex, ex);
    }
    finally
    {
      if (r != null)
      {
        try
        {
          r.close();
        }
        catch (IOException ex)
        {
          // ignored
        }
      }
      // Output is read to the end before waiting, so svn cannot block on a full stdout pipe while
      // this waits for it.
      log.info("Waiting for svn info process to exit...");
      if (svnProc != null)
      {
        try
        {
          svnProc.waitFor();
        }
        catch (InterruptedException ex)
        {
          // On interruption the lines read so far are kept and used as they are.
          log.warning("Wait interrupted");
        }
      }
    }
  }

  /**
   * returns values for output lines of the form field-name: field-value.
   *
   * @param fieldname
   *          the field to retrieve the value for
   * @param defaultVal
   *          the value to return, if no such field could be found in the output
   * @return the field value specified or the defaultVal, if no such field could be found
   */
  public synchronized String getField(String fieldname, String defaultVal)
  {
    ensureRun();
    // Matches "name: " at the start of a line, and the first match wins. Example: "Revision: 42"
    // gives "42" for "Revision".
    String prefix = fieldname + ": ";

    for (String s : outputCache)
    {
      if (s.startsWith(prefix))
        return s.substring(prefix.length());
    }

    // field not found, fall back to default value
    log.fine("Falling back to " + defaultVal + " for " + fieldname);
    return defaultVal;
  }

}
