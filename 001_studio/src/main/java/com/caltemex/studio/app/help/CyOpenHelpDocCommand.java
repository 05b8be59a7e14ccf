package com.caltemex.studio.app.help;

import com.caltemex.shared.CyConsole;
import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyErr;
import com.caltemex.shared.CyRsltOrErr;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.CyVersion;
import com.caltemex.shared.ICyLogger;
import com.caltemex.shared.utils.CyStringUtils;
import com.caltemex.studio.app.CyProgramUtils;
import com.caltemex.studio.app.CyStudioAppOptions;
import com.caltemex.studio.app.CyVeryEarlyState;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

//--------------------------------------------------------------------------------------------------
/**
 * Handler that opens a help document. The command passes either the name of a document
 *  or a URL to the document.
 * A document name is resolved against the versioned docs directory of the installation. The
 *  latest installed variant of the document is then used; variants on the document name like
 *  minidg_2.3.0.pdf, with and without the version, are handled.
 * A URL is passed on unchanged, as long as it starts with http: or https:.
 */
public class CyOpenHelpDocCommand extends AbstractHandler
{
  /** The parameter name used in plugin.xml for the value of the web link to the document. */
  @CyConst
  public static final String WEB_URL_PARAM_NAME =
    CySharedResources.verbatim("webUrlPath"); //$NON-NLS-1$

  /** String for a URL portion. */
  @CyConst
  private static final String HTTP_STR =
    CySharedResources.verbatim("http:"); //$NON-NLS-1$

  /** Another string for a URL portion. */
  @CyConst
  private static final String HTTPS_STR =
    CySharedResources.verbatim("https:"); //$NON-NLS-1$

  // ------------------------------------------------------------------------------------------------
  /** The parameter name used in plugin.xml for the value of the openDoc command call. */
  @CyConst
  private static final String OPEN_DOC_PARAM_NAME =
    CySharedResources.verbatim("docFilePath"); //$NON-NLS-1$

  // ------------------------------------------------------------------------------------------------
  /**
   * Utility function to generate the full path of a file with its version (if any). The string
   *  must be a full filename with extension.
   *
   * @param docName filename with no path. Can have version.
   * @return A Path to file or NULL.
   */
  public static Path getDocFilePath(String docName)
  {
    // Expand the doc directory to something approaching the correct full path
    // Cannot check if this full path is is valid at this time, because we will be
    // predicating the name.
    Path versionlessDocLoc = substituteDocPrefix(docName);

    // Try to find a version of the doc at that location. It may not exist.
    Path latestDocVersionLoc = findLatestDocInstance(versionlessDocLoc);

    // There is no version of the file.
    if (latestDocVersionLoc == null)
    {
      // Let the user know the predicate failed.
      String notFoundMsg =
        CySharedResources.translate("Unable to find any version of %1$s."); //$NON-NLS-1$

      CyConsole.writeErrorLn(notFoundMsg, versionlessDocLoc);
    }

    return latestDocVersionLoc;
  } // getDocFilePath

  // ------------------------------------------------------------------------------------------------
  /**
   * Determine if the incoming file path can be opened. File must exist and have a non-empty name.
   *
   * @param filePath File name path to check.
   * @return Error if can't open, OK otherwise.
   */
  private static CyErr canOpenFile(File filePath)
  {
    CyErr err = CyErr.OK;
    String fileName = filePath.getName();

    if (filePath.exists())
    {
      if (CyStringUtils.isNullOrEmpty(fileName))
      {
        String msg = CySharedResources.translate("Cannot open file : null or empty path provided."); //$NON-NLS-1$
        err = new CyErr(msg);
      }
    }
    else
    {
      String msg = String.format(CySharedResources.translate("File does not exist (%1$s)."), //$NON-NLS-1$
        filePath.getAbsolutePath());
      err = new CyErr(msg);
    }

    return err;
  } // canOpenFile

  // ------------------------------------------------------------------------------------------------
  /**
   * Resolve the document name against the versioned ../docs_&lt;version&gt; directory next to
   *  the IDE root.
   *
   * @param docName filename with no path. Can have version.
   * @return A Path to filename that is not yet validated
   */
  private static Path substituteDocPrefix(String docName)
  {
    Path result = null;

    if (!CyStringUtils.isNullOrEmpty(docName))
    {
      final Path ideDirPath = CyVeryEarlyState.getInstance().Options.getIdeRoot();
      final String ideVersion = CyStudioAppOptions.getVersion().toString(false);
      final String docDirName = String.format(
        CySharedResources.verbatim("../docs_%1$s"), //$NON-NLS-1$
        ideVersion);
      Path docDirPath = ideDirPath.resolve(docDirName);
      // Full path should resolve correctly most or all of the time
      result = docDirPath.resolve(docName).normalize();
    }
    return result;
  } // substituteDocPrefix

  // ------------------------------------------------------------------------------------------------
  /**
   * Figures out the most recent version installed for a given document full path.
   * @param versionlessDocPath Full path name of file without a version designator on the base file name.
   * @return Latest version of the document, or null if none was found
   */
  private static Path findLatestDocInstance(Path versionlessDocPath)
  {
    Path returnValue = null;
    Path parentPath = null;
    Path namePath = null;

    if (versionlessDocPath != null)
    {
      parentPath = versionlessDocPath.getParent();
      namePath = versionlessDocPath.getFileName();
    }

    if ((parentPath != null) && (namePath != null))
    {
      // Handles full versionless name or with or without the version string
      final String nameString = namePath.toString();

      // Just in case there isn't an extension
      final int dotPosition = nameString.lastIndexOf(CyStringUtils.DOT);

      if (dotPosition > 0)
      {
        final String baseName = nameString.substring(0, dotPosition);

        final String extension = nameString.substring(dotPosition + 1, nameString.length());

        final String versionRE = CySharedResources.verbatim("(?:_(?<major>\\d+)\\.(?<minor>\\d+)\\.(?<patch>\\d+))?"); //$NON-NLS-1$
        final String searchStringRE = baseName + versionRE + CySharedResources.verbatim("\\") + CyStringUtils.DOT + extension; //$NON-NLS-1$

        final File bestFile = getBiggestMatchingFile(parentPath, searchStringRE);

        if (bestFile != null)
        {
          returnValue = bestFile.toPath();
        }
      }
    }
    return returnValue;
  } // findLatestDocInstance

  /**
   * Find the file that matches a pattern and also has the highest version number
   * @param path path to directory containing the file
   * @param pattern regular expression for the file name.
   * @return Highest version of the file
   */
  public static File getBiggestMatchingFile(Path path, String pattern)
  {
    File[] matches = null;
    final File root = path.toFile();
    File largestFile = null;

    if (root.isDirectory())
    {
      final Pattern p = Pattern.compile(pattern);
      matches = root.listFiles(new FileFilter()
      {
        @Override
        public boolean accept(File file)
        {
          return p.matcher(file.getName()).matches();
        }
      });

      CyVersion largestVersion = null;

      if (matches == null)
      {
        matches = new File[0];
      }

      for (File file : matches)
      {
        // Get the numerics from the file name and turning this into CyVersions to
        //   find the highest one. Simple string compare does not work for e.g., 1.2 1.3 etc
        final String name = file.getName();
        final Matcher m = p.matcher(name);

        if (m.find())
        {
          final int major = getIntFromString(m.group(CySharedResources.verbatim("major"))); //$NON-NLS-1$
          final int minor = getIntFromString(m.group(CySharedResources.verbatim("minor"))); //$NON-NLS-1$
          final int patch = getIntFromString(m.group(CySharedResources.verbatim("patch"))); //$NON-NLS-1$

          final CyVersion version = new CyVersion(major, minor, patch, 0);

          if ((largestVersion == null) || (version.compareTo(largestVersion) > 0))
          {
            largestFile = file;
            largestVersion = version;
          }
        }
      }
    }
    else
    {
      final String msg = CySharedResources.verbatim("Help Menus: %1$s is not a directory"); //$NON-NLS-1$
      ICyLogger.getDefaultInstance()
        .log(ICyLogger.Level.DEBUG, msg, path.toString());
    }
    return largestFile;
  } // getBiggestMatchingFile

  // ------------------------------------------------------------------------------------------------
  /**
   * Convert a string of an Integer into an int. Returns zero on error.
   * @param str Integer string to convert. Can be null on entry.
   * @return int or zero for error or null.
   */
  public static int getIntFromString(String str)
  {
    int rv = 0;

    if (CyStringUtils.isNullOrEmpty(str))
    {
      rv = 0;
    }
    else
    {
      try
      {
        rv = Integer.parseInt(str);
      }
      catch (NumberFormatException e)
      {
        final String msg = CySharedResources.verbatim("Help version element %1$s doesn't seem to be a number."); //$NON-NLS-1$
        ICyLogger.getDefaultInstance()
          .log(ICyLogger.Level.DEBUG, msg, str);
        rv = 0;
      }
    }
    return rv;
  } // getIntFromString

  // ------------------------------------------------------------------------------------------------
  /**
   * Figure out the parameter to pass to launch based on given parameters.
   *
   * @param fileName Name of file that is alleged to contain documentation. May be null.
   * @param webUrl URL that is alleged to point to documentation. May be null.
   *
   * @return Result object containing either the correct parameter to pass to
   * launch or an error object. If both fileName and webUrl are
   * non-null, then the fileName takes precedence. If both fileName and webUrl are null,
   * this is an error.
   */
  public static CyRsltOrErr<String> getDocParameter(String fileName, String webUrl)
  {
    CyErr err = CyErr.OK;
    String docFilePath = CyStringUtils.EMPTY;

    if (fileName != null)
    {
      try
      {
        Path docPath = getDocFilePath(fileName);
        File guideFile = docPath.toFile();
        err = canOpenFile(guideFile);

        if (err.isOk())
        {
          docFilePath = guideFile.getCanonicalPath();
        }
      }
      catch (NullPointerException | IOException e)
      {
        err = new CyErr(CySharedResources.translate("Unable to open document file.")); //$NON-NLS-1$
      }
    }
    else if (webUrl != null)
    {
      if (webUrl.startsWith(HTTP_STR) || webUrl.startsWith(HTTPS_STR))
      {
        docFilePath = webUrl;
      }
      else
      {
        String msg = String.format(CySharedResources.translate("Malformed link for accessing Help document: %1$s"), webUrl); //$NON-NLS-1$
        err = new CyErr(msg);
      }
    }
    else
    {
      String msg = CySharedResources.translate("Missing file path or link when trying to access Help document"); //$NON-NLS-1$
      err = new CyErr(msg);
    }

    return err.isOk() ? new CyRsltOrErr<>(docFilePath)
                      : new CyRsltOrErr<>(err);
  } // getDocParameter

  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException
  {
    final String fileName = event.getParameter(OPEN_DOC_PARAM_NAME);
    final String webUrl = event.getParameter(WEB_URL_PARAM_NAME);
    String docFilePath = CyStringUtils.EMPTY;
    CyErr err = CyErr.OK;
    CyRsltOrErr<String> rslt = getDocParameter(fileName, webUrl);

    if (rslt.isOk())
    {
      docFilePath = rslt.getValue();
      err = CyProgramUtils.launch(docFilePath);
    }
    else
    {
      err = rslt.getError();
    }

    if (err.isNotOk())
    {
      // Log the error.
      CyConsole.writeErrorLn(err.getMessage());
    }
    return null;
  } // execute

} // CyOpenHelpDocCommand
