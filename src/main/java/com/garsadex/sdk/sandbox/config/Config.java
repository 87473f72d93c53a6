/*
 * Holds per-feature sandbox settings: a name-keyed table of method entries, each with its own
 * enabled switch and flag bits, plus config-wide enabled, force-enabled and hook-enabled switches
 * and a mode bitmask. Callers register entries with addEntry and later query by method name
 * through isMethodEnable, isMethodFlagsMatched or isModeMatched, each of which yields false when
 * no entry has that name. The switches and mode are volatile so reads take no lock, while setMode,
 * clearMode and setHookEnabled write under one shared lock object.
 */
package com.garsadex.sdk.sandbox.config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Config
{
  public static final String CONFIG_CAPTURE_SCREEN = "capture_screen";
  public static final String CONFIG_CLIPBOARD = "clipboard";
  public static final String CONFIG_FILE_OPERATION = "file_operation";
  public static final String CONFIG_OTHERAPP_CLIPBOARD = "other_app_clipboard";
  public static final String CONFIG_OTHERAPP_SHARE_RESTRICTION = "other_app_share_restriction";
  public static final String CONFIG_SHARE_RESTRICTION = "share_restriction";
  public static final String CONFIG_SHORTCUT = "shortcut";
  public static final String CONFIG_WATER_MARK = "water_mark";
  public static final String CONFIG_WEBINJECT = "web_inject";
  private static final String TAG = "Config";
  /**
   * Bitmask of modes for the whole config; isModeMatched tests it, not any per-entry value.
   */
  private volatile int mMode;
  private final Object mLockObject = new Object();
  /**
   * Keyed by each entry's name, so adding a second entry with the same name replaces the first.
   */
  private Map<String, MethodEntry> mConfigMap = new HashMap(5);
  /**
   * Starts true, while mEnabled and mForceEnabled start false unless the constructor argument
   * turns mEnabled on.
   */
  private volatile boolean mHookEnabled = true;
  private volatile boolean mForceEnabled;
  private volatile boolean mEnabled;

  public Config()
  {
    this.mForceEnabled = false;
  }

  public Config(boolean enabled)
  {
    this.mEnabled = enabled;
    this.mForceEnabled = false;
  }

  /**
   * Builds one run of text giving each entry's name and enabled state, with no separator between
   * entries.
   */
  private String configMapToString()
  {
    StringBuilder localStringBuilder = new StringBuilder();
    Iterator localIterator = this.mConfigMap.entrySet().iterator();
    while (localIterator.hasNext())
    {
      MethodEntry localMethodEntry = (MethodEntry)((Map.Entry)localIterator.next()).getValue();
      localStringBuilder.append(" method name = " + localMethodEntry.getName());
      localStringBuilder.append("  ");
      localStringBuilder.append("method hook is " + localMethodEntry.isEnabled());
    }
    return localStringBuilder.toString();
  }

  public void addEntry(MethodEntry entry)
  {
    // A null entry is ignored; otherwise the entry's name becomes its key.
    if (entry != null)
      this.mConfigMap.put(entry.getName(), entry);
  }

  public void clearMode(int mode)
  {
    synchronized (this.mLockObject)
    {
      // Clears only the given bits, e.g. mode 0b111 with clearMode(0b010) leaves 0b101.
      this.mMode = (~mode & this.mMode);
    }
  }

  public MethodEntry getEntry(String methodName)
  {
    // Returns null for a name that was never added.
    return this.mConfigMap.get(methodName);
  }

  public int getMode()
  {
    return this.mMode;
  }

  public boolean isEnabled()
  {
    return this.mEnabled;
  }

  public boolean isForceEnabled()
  {
    return this.mForceEnabled;
  }

  public boolean isHookEnabled()
  {
    return this.mHookEnabled;
  }

  public boolean isMethodEnable(String methodName)
  {
    // Logs the config switch and the entry's state, or notes that no entry exists, before
    // deciding.
    com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c("Config", "methodName  " + methodName + " isEnabled  " + isEnabled() + (getEntry(methodName) != null ? " " + getEntry(methodName).isEnabled() : " getEntry is null"));
    // Either the config-wide switch or the force switch must be on, and the named entry must exist
    // and be on itself; for example enabled false, force true and an enabled entry give true.
    return ((isEnabled()) || (isForceEnabled())) && (getEntry(methodName) != null) && (getEntry(methodName).isEnabled());
  }

  public boolean isMethodFlagsMatched(String methodName, int flags)
  {
    // Matches if any bit of flags is set in the entry's flags, e.g. entry flags 0b100 with flags
    // 0b110 matches.
    return (getEntry(methodName) != null) && ((flags & getEntry(methodName).getFlags()) != 0);
  }

  public boolean isModeMatched(String methodName, int mode)
  {
    // Only the entry's presence depends on the name; the bits come from the config-wide mask, so
    // with mode 0b011 a query of 0b010 matches for any registered name.
    return (getEntry(methodName) != null) && ((mode & getMode()) != 0);
  }

  public void setEnabled(boolean enabled)
  {
    this.mEnabled = enabled;
  }

  public void setForceEnabled(boolean forceEnabled)
  {
    this.mForceEnabled = forceEnabled;
  }

  public void setHookEnabled(boolean hookEnabled)
  {
    synchronized (this.mLockObject)
    {
      this.mHookEnabled = hookEnabled;
    }
  }

  public void setMode(int mode)
  {
    synchronized (this.mLockObject)
    {
      this.mMode = mode;
    }
  }

  public String toString()
  {
    return "     Config{mHookEnabled=" + this.mHookEnabled + ", mEnabled=" + this.mEnabled + ", mForceEnabled=" + this.mForceEnabled + ", mMode=" + this.mMode + ", mConfigMap=" + this.mConfigMap + '}';
  }

  public static class MethodEntry
  {
    private boolean enabled;
    private String name;
    private int flags;

    public MethodEntry(boolean enabled, String name)
    {
      this.enabled = enabled;
      this.name = name;
      // With flags at 0, isMethodFlagsMatched returns false for this entry whatever bits are asked
      // for.
      this.flags = 0;
    }

    public int getFlags()
    {
      return this.flags;
    }

    public String getName()
    {
      return this.name;
    }

    public boolean isEnabled()
    {
      return this.enabled;
    }

    public void setEnabled(boolean enabled)
    {
      this.enabled = enabled;
    }
  }
}
