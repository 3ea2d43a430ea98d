/*
 * Pairs an enum of value kinds with two sets of one-byte type markers, one for AMF0 and one for
 * AMF3; nothing here links an enum constant to a marker byte.
 */
package com.norvanix.server.rtmfp.amf;

/**
 * AMF value types together with the AMF0 and AMF3 type markers.
 */
public enum AMF {
    Null,
    Boolean,
    Integer,
    Number,
    String,
    Date,
    Array,
    Object,
    ByteArray,
    Dictionary,

    RawObjectContent,

    End;
	
	
	/// AMF0 types 
	public static final byte AMF_NULL = 0x05;
	public static final byte AMF_UNDEFINED = 0x06;
	public static final byte AMF_UNSUPPORTED = 0x0D;
	public static final byte AMF_AVMPLUS_OBJECT = 0x11;
	public static final byte AMF_NUMBER = 0x00;
	public static final byte AMF_BOOLEAN = 0x01;
	public static final byte AMF_STRING = 0x02;
	public static final byte AMF_DATE = 0x0B;
	public static final byte AMF_BEGIN_OBJECT = 0x03;
	public static final byte AMF_BEGIN_TYPED_OBJECT = 0x10;
	public static final byte AMF_END_OBJECT = 0x09;
	public static final byte AMF_REFERENCE = 0x07;
	public static final byte AMF_MIXED_ARRAY = 0x08;
	public static final byte AMF_STRICT_ARRAY = 0x0A;
	public static final byte AMF_LONG_STRING = 0x0C;
	
	// AMF3 types
	public static final byte AMF3_UNDEFINED = 0x00;
	public static final byte AMF3_NULL = 0x01;
	public static final byte AMF3_FALSE = 0x02;
	public static final byte AMF3_TRUE = 0x03;
	public static final byte AMF3_INTEGER = 0x04;
	public static final byte AMF3_NUMBER = 0x05;
	public static final byte AMF3_STRING = 0x06;
	public static final byte AMF3_DATE = 0x08;
	public static final byte AMF3_ARRAY = 0x09;
	public static final byte AMF3_OBJECT = 0x0A;
	public static final byte AMF3_BYTEARRAY = 0x0C;
	public static final byte AMF3_DICTIONARY = 0x11;
	
	/**
	 * 0xFF lies outside Java's signed byte range, so the cast is required and the stored value is
	 * -1.
	 */
	public static final byte AMF_END = (byte) 0xFF;
	
	
	
}
