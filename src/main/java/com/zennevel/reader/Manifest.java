package com.zennevel.reader;

/**
 * Names declared by the application manifest.
 */
public final class Manifest
{
  /** Permissions of the application. */
  public static final class permission
  {
    /**
     * Permission to use the C2D message.
     */
    public static final String C2D_MESSAGE = ".permission.C2D_MESSAGE";
  }
}
