/*
 * NAL unit type numbers, matched against the low five bits of a NAL header byte; 24, 26, 27 and 28
 * are the RTP aggregation and fragmentation types.
 */
package com.norvanix.media.frame.video.nal;

public class NalUnitType {
  public static final int NON_IDR_SLICE = 1;

  public static final int IDR_SLICE = 5;

  public static final int SEI = 6;

  public static final int SPS = 7;

  public static final int PPS = 8;

  public static final int ACCESS_UNIT_DELIMITER = 9;

  public static final int FILLER = 12;

  public static final int PREFIX = 14;

  public static final int STAP_A = 24;

  public static final int MTAP16 = 26;

  public static final int MTAP24 = 27;

  public static final int FU_A = 28;

  public static final int RESERVED_NAL_30 = 30;
}
