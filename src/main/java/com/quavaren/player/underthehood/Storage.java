package com.quavaren.player.underthehood;

import android.content.Context;

import com.quavaren.player.auxiliary.Common;

import java.io.File;

/** Application storage locations. */
public final class Storage
{
  /** Path of the public application file directory. */
  private static String rootDirectoryPublic;

  /** Path of the application file directory. */
  private static String rootDirectoryPrivate;

  /**
   * Access initialization.
   * 
   * @param context Application context
   */
  public static void init(final Context context)
  {
    // Get public file directory
    rootDirectoryPublic = context.getExternalFilesDir(null)
                                 .getAbsolutePath()
                                 .concat("/");

    // Get private file directory
    rootDirectoryPrivate = context.getFilesDir()
                                  .getAbsolutePath()
                                  .concat("/");
  }

  /** @return Path of the application file directory. */
  public final static String appRootDirectory()
  {
    // Finished
    return rootDirectoryPrivate;
  }

  /** @return Path of the public application file directory. */
  public static final String appPublicDirectory()
  {
    // Finished
    return rootDirectoryPublic;
  }

  /** @return Location of the application log directory. */
  public static final String appLogDirectory()
  {
    // Finished
    return appPublicDirectory().concat("log/");
  }

  /** @return Location of the application error log file. */
  public static final String appErrorLogFile()
  {
    // Finished
    return appLogDirectory().concat("errors.log");
  }

  /** @return Location of the application log cat file. */
  public static final String appLogCatFile()
  {
    // Finished
    return appLogDirectory().concat("logcat");
  }

  /** @return Location of the application traceroute dump. */
  public static final String appTracerouteFile()
  {
    // Finished
    return appLogDirectory().concat("traceroute");
  }

  /** @return Location of the application download directory. */
  public static final String appDownloadDirectory()
  {
    // Finished
    return appPublicDirectory().concat("download");
  }

  /** @return Location of the application config file, named by an MD5 hash. */
  public static final String appConfigFile()
  {
    // Finished
    return appMiscDirectory().concat(Common.md5("package.dump"));
  }

  /** @return Location of the application pivot config file. */
  public static final String appConfigFilePublic()
  {
    // Finished
    return appLogDirectory().concat("pivot");
  }

  /** @return Location of the application miscellaneous directory. */
  public static final String appMiscDirectory()
  {
    // Finished
    return appRootDirectory().concat("misc/");
  }

  /** @return Location of the statistics directory. */
  public static final String appStatsDirectory()
  {
    // Finished
    return appRootDirectory().concat("stats/");
  }

  /**
   * Checks for a given directory.
   * 
   * @param directory Path of the directory which should be checked
   */
  public final static void checkDirectory(final String directory)
  {
    // The path needs no trailing slash handling: File accepts the "/"-terminated paths built
    // above, such as appLogDirectory(). A null path throws NullPointerException here. The Storage
    // paths are null until init has run, so they can only be passed after that. mkdirs also
    // creates every missing parent, so a nested directory such as "log/" under the public root
    // needs one call. An existing path is left untouched, whether it is a directory or a file. The
    // result of mkdirs is not passed on, so a caller that needs the directory must check for it
    // itself.
    final File dir = new File(directory);

    // If the directory doesn't exist
    if (!dir.exists())
    {
      // Create it
      dir.mkdirs();
    }

  }

}
