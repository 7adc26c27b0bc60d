package org.tmatesoft.subgit.stash.mirror.util;

import com.a.a.a.b.i;
import com.a.a.a.c.C;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.BlobBasedConfig;
import org.eclipse.jgit.lib.Config;
import org.tmatesoft.subgit.stash.mirror.SgException;

/**
 * Utility class to perform some functionality on text expressions (strings).
 */

public class SgTextUtil {
  
  /**
   * Formats a string using {@code String#format} and returns resultant string.
   * 
   * @param message
   *          A string pattern.
   * @param params
   *          Arguments to be referenced by the string's format specifiers.
   * @see String#format(String, Object...)
   * 
   * @return A resultant string.
   */
  public static String formatString(String message, Object... params) {
    try {
      // Without arguments the message is returned untouched, so a literal "%" such as in "100%" is
      // never treated as a format specifier.
      if (message == null || params == null || params.length == 0) {
        return message;
      }

      return String.format(message, params);
    } catch (Throwable e) {
      // swallow any exceptions
      // it is not important to handle formatting exceptions
      return message;
    }
  }
  
  /**
   * Formats error message.
   * 
   * <p>
   * Subversion error messages and {@code SgException} messages are cleaned up,
   * other errors are returned with their Java stack trace.
   * 
   * @param error
   *          A {@code Throwable} instance.
   * @return A formatted string containing clean error message.
   */
  public static String formatErrorMessage(Throwable error) {
    // A null message becomes "NullPointerException" and matches no Subversion pattern, so only an
    // SgException avoids the stack trace in that case.
    boolean isSubversionMessage = isSubversionErrorMessage(error.getMessage());
    String errorMessage = formatErrorMessage(error.getMessage());
    
    if (isSubversionMessage) {
      return errorMessage;
    }
    
    if (error instanceof SgException) {
      return errorMessage;
    }
    
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    
    if (error.getMessage() != null) {
      pw.printf("%s : \n", error.getMessage());
    }
    
    error.printStackTrace(pw);
    
    pw.flush();
    
    return sw.toString();
  }
  
  /**
   * Formats error message.
   * 
   * <p>
   * Strips the Subversion error code prefix from the message.
   * 
   * @param errorMessage
   *          An error message.
   * @return A formatted string containing clean error message.
   */
  public static String formatErrorMessage(String errorMessage) {
    if (errorMessage == null) {
      return "NullPointerException";
    }
    
    // The pre-commit pattern must be tried first: the generic one also matches such messages but
    // keeps only the first line after the code. For "svn: E165001: Commit blocked\nreason" this
    // returns both lines, the generic one only "Commit blocked".
    Matcher matcher = SVN_PRE_COMMIT_ERROR_REGEXP.matcher(errorMessage);
    
    if (matcher.matches()) {
      // just pre-commit exception, so no Java stack trace
      return matcher.group(2);
    }
    
    matcher = SVN_GENERIC_ERROR_REGEXP.matcher(errorMessage);
    
    // Keeps the first line after the code, for example "svn: E170001: Authorization failed\n..."
    // gives "Authorization failed".
    if (matcher.matches()) {
      return matcher.group(2);
    }
    
    return errorMessage;
  }
  
  /*
   * Handles generic Subversion error messages. 
   */
  private static final Pattern SVN_GENERIC_ERROR_REGEXP = 
      Pattern.compile("^(svn: E[0-9]+:)\\s*([^\n]*).*$", 
      Pattern.MULTILINE | Pattern.DOTALL);
  
  /*
   * Handles pre-commit exceptions. These are Subversion error messages (with
   * subversion error codes) without Java stack trace.
   */
  private static final Pattern SVN_PRE_COMMIT_ERROR_REGEXP = 
      Pattern.compile("^(svn: E[0-9]+:)\\s+(Commit\\sblocked.*)$", 
      Pattern.MULTILINE | Pattern.DOTALL);
  
  private static boolean isSubversionErrorMessage(String errorMessage) {
    return errorMessage != null && SVN_GENERIC_ERROR_REGEXP.matcher(errorMessage).matches();
  }
  
  /**
   * A procedure to load textual contents of the file.
   * 
   * @param file
   *          A file to be read.
   * @return Textual contents of the file.
   */
  public static String loadTextFileContents(File file) {
    try {
      // Tabs become four spaces, CRLF and lone CR become LF, and the result is trimmed, so
      // "\tabc\r\n" gives "abc". A read failure also gives "", which callers cannot tell apart
      // from an empty file.
      return new String(C.h(file), "UTF-8")
          .replace("\t", "    ")
          .replace("\r\n", "\n")
          .replace("\r", "\n")
          .trim();
    } catch (UnsupportedEncodingException e) {
      return "";
    } catch (i e) {
      return "";
    }
  }

  public static Config loadGitConfig(String configText) {
    try {
      // Invalid config text returns null rather than throwing.
      return new BlobBasedConfig(null, configText.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
      // fall through to null
    } catch (ConfigInvalidException e) {
      // fall through to null
    }
    return null;
  }

}
