/*
 * Extends the sandbox config with watermark appearance settings such as text, colors, sizes,
 * spacing, user details and a list of entries, plus a flags bitmask whose bit 1 marks a watermark.
 * addFlag and clearFlag accept single bits from 1 to 16 and otherwise log and leave flags as they
 * were. setEnabled keeps the base config enabled and hides the watermark by zeroing its colors,
 * later restoring them from the saved enabled colors. copy carries every field that equals
 * compares, so a copy compares equal to its source.
 */
package com.garsadex.sdk.sandbox.config;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class WatermarkConfig extends Config
{
  public String text;
  public int watermarkColor;
  public int watermarkTextSize;
  public int borderColor;
  public int borderSize;
  public int gradient;
  public int horizontalSpacing;
  public int lineSpacing;
  public String userName;
  public boolean watermarkEnabled;
  public String watermarkPhoneNumber;
  public String watermarkDisplayUserName;
  public int horizontalSpacingNewVersion;
  public int lineSpacingNewVersion;
  public boolean enableSparse;
  public List<String> entries;
  public boolean reservedFlag;
  public int enabledTextColor;
  public int enabledBorderColor;
  /**
   * Starts with bit 1 set, so hasWaterMarkFlag is true for a fresh config.
   */
  public int flags = 1;

  public void addFlag(int flag)
  {
    if (isInvalidFlag(flag))
    {
      com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_d("WatermarkConfig", "addFlag water mark flag invalid");
      return;
    }
    // Sets the bit without touching others, e.g. flags 1 with addFlag(8) gives 9; adding a bit
    // already set changes nothing.
    this.flags |= flag;
  }

  public boolean hasWaterMarkFlag()
  {
    return (this.flags & 0x1) != 0;
  }

  public boolean equals(Object object)
  {
    // Any object that is not a WatermarkConfig, null included, is unequal.
    if ((object != null) && (object instanceof WatermarkConfig))
    {
      if (this == object)
        return true;
      WatermarkConfig localWatermarkConfig = (WatermarkConfig)object;
      // userName, reservedFlag, watermarkEnabled, the saved enabled colors and the base config
      // state take no part in the comparison.
      if ((this.flags == localWatermarkConfig.flags) && (TextUtils.equals(this.text, localWatermarkConfig.text)) && (this.watermarkColor == localWatermarkConfig.watermarkColor) && (this.watermarkTextSize == localWatermarkConfig.watermarkTextSize) && (this.borderColor == localWatermarkConfig.borderColor) && (this.borderSize == localWatermarkConfig.borderSize) && (this.gradient == localWatermarkConfig.gradient) && (this.horizontalSpacing == localWatermarkConfig.horizontalSpacing) && (this.lineSpacing == localWatermarkConfig.lineSpacing) && (TextUtils.equals(this.watermarkDisplayUserName, localWatermarkConfig.watermarkDisplayUserName)) && (TextUtils.equals(this.watermarkPhoneNumber, localWatermarkConfig.watermarkPhoneNumber)) && (this.horizontalSpacingNewVersion == localWatermarkConfig.horizontalSpacingNewVersion) && (this.lineSpacingNewVersion == localWatermarkConfig.lineSpacingNewVersion) && (this.enableSparse == localWatermarkConfig.enableSparse))
      {
        // Lists match when both are null or both hold equal elements in the same order.
        if (((this.entries != null) && (this.entries.equals(localWatermarkConfig.entries))) || ((this.entries == null) && (localWatermarkConfig.entries == null)))
          return true;
      }
    }
    return false;
  }

  // The base config always stays enabled; visibility is controlled by zeroing or restoring the colors.
  public void setEnabled(boolean enabled)
  {
    super.setEnabled(true);
    this.watermarkEnabled = enabled;
    if (!enabled)
    {
      // Only the two colors are zeroed; text, sizes and spacing are kept for when the watermark is
      // turned back on.
      this.watermarkColor = 0;
      this.borderColor = 0;
      return;
    }
    // Restores from enabledTextColor and enabledBorderColor, so these must be set before
    // setEnabled(true) or both colors end up 0, just as when disabling.
    this.watermarkColor = this.enabledTextColor;
    this.borderColor = this.enabledBorderColor;
  }

  public String toString()
  {
    return super.toString() + "  {flags=" + this.flags + ", text=" + this.text + ", textColor=" + Integer.toHexString(this.watermarkColor) + ", textSize=" + this.watermarkTextSize + ", borderColor=" + Integer.toHexString(this.borderColor) + ", borderSize=" + this.borderSize + ", gradient=" + this.gradient + ", horizontalSpacing=" + this.horizontalSpacing + ", lineSpacing=" + this.lineSpacing + ", userName:" + this.userName + ", watermarkDisplayUserName= " + this.watermarkDisplayUserName + ", watermarkPhoneNumber= " + this.watermarkPhoneNumber + ", horizontalSpacingNewVersion=" + this.horizontalSpacingNewVersion + ", lineSpacingNewVersion=" + this.lineSpacingNewVersion + ", enableSparse:" + this.enableSparse + '}';
  }

  public void clearFlag(int flag)
  {
    if (isInvalidFlag(flag))
    {
      com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_d("WatermarkConfig", "clearFlag water mark flag invalid");
      return;
    }
    // XOR with all bits set inverts flag, so the AND clears just that bit: flags 0b101 with
    // clearFlag(4) gives 0b001.
    this.flags &= (flag ^ 0xFFFFFFFF);
  }

  public WatermarkConfig copy()
  {
    // The new object starts with base Config defaults, so this config's mode, method entries and
    // switches are not carried over.
    WatermarkConfig localWatermarkConfig = new WatermarkConfig();
    localWatermarkConfig.flags = this.flags;
    localWatermarkConfig.text = this.text;
    localWatermarkConfig.watermarkColor = this.watermarkColor;
    localWatermarkConfig.watermarkTextSize = this.watermarkTextSize;
    localWatermarkConfig.borderColor = this.borderColor;
    localWatermarkConfig.borderSize = this.borderSize;
    localWatermarkConfig.gradient = this.gradient;
    localWatermarkConfig.horizontalSpacing = this.horizontalSpacing;
    localWatermarkConfig.lineSpacing = this.lineSpacing;
    localWatermarkConfig.watermarkDisplayUserName = this.watermarkDisplayUserName;
    localWatermarkConfig.watermarkPhoneNumber = this.watermarkPhoneNumber;
    localWatermarkConfig.horizontalSpacingNewVersion = this.horizontalSpacingNewVersion;
    localWatermarkConfig.lineSpacingNewVersion = this.lineSpacingNewVersion;
    localWatermarkConfig.enableSparse = this.enableSparse;
    if (this.entries != null)
      localWatermarkConfig.entries = new ArrayList(this.entries);
    // userName, watermarkEnabled and the saved enabled colors are not copied and keep their
    // defaults in the copy.
    localWatermarkConfig.reservedFlag = this.reservedFlag;
    return localWatermarkConfig;
  }

  // Only single-bit flags 1, 2, 4, 8 and 16 are accepted.
  private boolean isInvalidFlag(int flag)
  {
    // Combined values such as 3 are rejected even though each of their bits is allowed alone, and
    // so are 0 and 32.
    return (flag != 1) && (flag != 2) && (flag != 4) && (flag != 8) && (flag != 16);
  }
}
