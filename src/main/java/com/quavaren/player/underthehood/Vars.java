package com.quavaren.player.underthehood;

/** Interchange management for all kind of temporary information. */

public class Vars
{
  /** The statistics server destination URL. */
  public static String StatisticsPostURL = null;
}
