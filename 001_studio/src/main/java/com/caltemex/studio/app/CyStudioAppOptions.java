package com.caltemex.studio.app;

import static com.caltemex.shared.CySharedResources.translate;
import static com.caltemex.shared.CySharedResources.verbatim;

import com.caltemex.shared.CyAssert;
import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyErr;
import com.caltemex.shared.CyPlatformInfo;
import com.caltemex.shared.CyRsltOrErr;
import com.caltemex.shared.CyVersion;
import com.caltemex.shared.ICyLogger;
import com.caltemex.studio.CyStudioOptions;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;

/**
 * This class will evaluate the current environment and provide the values that should be used - it
 * is (mostly) environment-independent.
 */
public class CyStudioAppOptions
  extends
    CyStudioOptions
{
    public CyStudioAppOptions()
    {
        super(getInstallLoc(), getVersion(), getIdeDirectory());
    }

    /**
     * Determines the installation location for the IDE. This method will attempt to work with all
     * known locations for that information. It will return null on failures.
     *
     * @return An absolute path to the root eclipse directory
     */
    private static Path getInstallLoc()
    {
        Path install_dir = tryGetMockInstall();
        if (install_dir == null)
        {
            install_dir = getInstallFromEclipse();
        }
        return install_dir;
    }

    /**
     * The directory <b>name</b> of where the IDE is contained. This should get the name (including
     * the extension) of the 'directory' containing the IDE.
     *<p>
     * This method will attempt to use the eclipse launch directory. If that information is not
     * available it will return {@link CyStudioOptions#DEFAULT_IDE_DIRECTORY}.
     *
     * @return The directory name where the eclipse.exe can be found.
     */
    public static String getIdeDirectory()
    {
        Path ideDir = getIdeFromEclipse();
        ideDir = ideDir != null ? ideDir.getFileName() : null;
        return ideDir != null ? ideDir.toString() : DEFAULT_IDE_DIRECTORY;
    }

    public static CyVersion getVersion()
    {
        IProduct product = Platform.getProduct();
        String aboutText = product == null
            ? null
            : product.getProperty(verbatim("aboutText"));

        CyRsltOrErr<CyVersion> rslt = getVersion(aboutText);
        CyVersion ver = null;
        if (rslt.isOk())
        {
            ver = rslt.getValue();
        }
        else
        {
            ICyLogger.getDefaultInstance().log(ICyLogger.Level.ERROR, rslt.getError().getMessage());
            ver = DEFAULT_IDE_VERSION;
        }
        return ver;
    }

    /** This is an implementation of
     * {@link #getVersion()}. This method will attempt to read the version from the product's
     * about text.<p>
     *
     * <pre>
     * The 'aboutText' is essentially the first dialog users see when they click on the 'About'
     * menu item. It looks like this (tabs replaced with spaces)
     * =-=--------------------------------------------------=-=-=
     * Version:     4.8.x.y
     * Build id:    Rrr-nn.mm.pp-sss-tt.uu
     * Java HotSpot(TM) 32-Bit Server VM
     * 25.191-b12
     * Java Home: C:\install\Eclipse\OpenJDK32\jre
     * Java Version: 1.8.0_191
     * Java VM: Java HotSpot(TM) 32-Bit Server VM
     * </pre>
     *
     * The expectation is that the first 'Version:' line is left-justified (not preceded by spaces)
     * are the first characters on the line. This is important since we expect the start
     * of the line to match as well since we are doing multi-line matching.<p>
     *
     * @see CySharedResources#verbatim(String, Object...)
     * @see Pattern#MULTILINE
     *
     * @return The version of the IDE, or an error if the about text is missing or does not match.
     */
    static CyRsltOrErr<CyVersion> getVersion(String aboutText)
    {
        CyVersion ver = null;
        CyErr err = CyErr.OK;
        try
        {
            String versionPattern = verbatim(".*^Version:\\s*(?<major>[0-9][0-9]*)\\.(?<minor>[0-9][0-9]*)\\.(?<patch>[0-9][0-9]*)$.*");
            Pattern p = Pattern.compile(versionPattern, Pattern.DOTALL | Pattern.MULTILINE);
            Matcher m = p.matcher(aboutText);

            if (m.matches())
            {
                int major = Integer.parseInt(m.group(verbatim("major")));
                int minor = Integer.parseInt(m.group(verbatim("minor")));
                int patch = Integer.parseInt(m.group(verbatim("patch")));
                ver = new CyVersion(major, minor, patch);
            }
            else
            {
                err =  new CyErr(translate("Regex mis-match -- %1$s"), versionPattern);
            }
        }
        catch (IllegalStateException | IllegalArgumentException | NullPointerException e)
        {
            err = new CyErr(e, e.getLocalizedMessage());
        }
        CyRsltOrErr<CyVersion> rslt = err.isOk()
            ? new CyRsltOrErr<>(ver)
            : new CyRsltOrErr<>(err);
        return rslt;
    }

    private static Path tryGetMockInstall()
    {
        Path install = null;
        try
        {
            ProtectionDomain domain = CyVeryEarlyState.class.getProtectionDomain();
            if (domain != null)
            {
                CodeSource code = domain.getCodeSource();
                if (code != null)
                {
                    URI jarUri = code.getLocation().toURI();
                    Path jarPath = Paths.get(jarUri).normalize();
                    @CyConst String mockInstall = verbatim("mockInstall");
                    @CyConst String workspace = verbatim("workspace");

                    while (jarPath != null && !jarPath.endsWith(CyStudioEclipseIds.CYSTUDIO_PLUGIN_ID))
                    {
                        jarPath = jarPath.getParent();
                    }
                    if (jarPath != null)
                    {
                        Path mockParent = jarPath.getParent();
                        if (mockParent != null
                            && mockParent.endsWith(workspace))
                        {
                            install = mockParent.resolve(mockInstall);
                        }
                    }
                }
            }
        }
        catch (URISyntaxException e)
        {
        }
        return install;
    }

    private static Path getInstallFromEclipse()
    {
        @CyConst int howMany = 2;

        String startingPoint = findStartingPoint();
        Path installDirPath = findStoppingPoint(startingPoint, howMany);

        return installDirPath;
    }

    private static Path getIdeFromEclipse()
    {
        @CyConst int howMany = 1; // only walk one dir up

        String startingPoint = findStartingPoint();
        Path ideDirPath = findStoppingPoint(startingPoint, howMany);

        return ideDirPath;
    }

    private static Path findStoppingPoint(
      String startingPoint,
      int howMany)
    {
        Path installDirPath;
        installDirPath = Paths.get(startingPoint);

        while (true)
        {
            if (installDirPath == null)
            {
                break;
            }

            Path fileName = installDirPath.getFileName();
            if (fileName == null
                || fileName.toString().equals(ECLIPSE_FOLDER)
                || fileName.toString().endsWith(verbatim(".app")))
            {
                break;
            }

            installDirPath = installDirPath.getParent();
        }

        @CyConst int howManyLimit = 2;
        for (int i = 0; i < howMany && i < howManyLimit; ++i)
        {
            installDirPath = installDirPath == null
                ? null
                : installDirPath.getParent();
        }
        return installDirPath;
    }

    private static String findStartingPoint()
    {
        String startingPoint;
        if (Platform.isRunning())
        {
            startingPoint = Platform.getInstallLocation().getURL().getFile();
            // the Platform gives incorrect values on Windows when they start with a '/' char
            CyPlatformInfo info = CyPlatformInfo.getPlatformInfo();
            if (info.OS == CyPlatformInfo.CyOS.WINDOWS)
            {
                CyAssert.check(
                  startingPoint.charAt(0) == '/',
                  verbatim("We expect the first character of the path to be a forward slash."));
                startingPoint = startingPoint.substring(1);
            }
        }
        else
        {
            // The Eclipse platform should be running whenever this is invoked so we should not
            // really ever end up here. We will be conservative and default to the directory we
            // were started from.
            startingPoint = verbatim(".");
        }
        return startingPoint;
    }

    @CyConst public static final String ECLIPSE_FOLDER = verbatim("eclipse");
}
