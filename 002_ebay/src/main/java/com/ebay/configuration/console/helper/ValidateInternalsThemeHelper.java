/*
 * Chooses a console theme from registered component names, matched case-insensitively: "raptor" if
 * any name contains it, else "ebox" if any does, else null for the default theme.
 */
package com.ebay.configuration.console.helper;

import com.ebay.kernel.component.Registration;

/**
 * Provides theme.
 */
public class ValidateInternalsThemeHelper
{
  /**
   * Returns theme
   * @return Theme
   */
  public static String getTheme()
  {
    // check for specific theme
    boolean isEbox = false;
    for (String name : Registration.getComponentNameIterable())
    {
      if (name == null)
      {
        continue;
      }

      if (name.toLowerCase().contains("raptor"))
      {
        return "raptor";
      }

      if (name.toLowerCase().contains("ebox"))
      {
        isEbox = true;
      }
    }

    // Tested only after the loop so that a later raptor component still outranks an earlier ebox
    // one.
    if (isEbox)
    {
      return "ebox";
    }

    // return default theme
    return null;
  }
}
