package com.norvanix.server.rtmfp.amf;

import com.norvanix.server.client.TransferObject;
import com.norvanix.server.rtmfp.flow.FlowBuffer;
import com.norvanix.util.Throttle;

/**
 * Simplified writer for an AMF object.
 * Begins the object on the message's writer when created, and ends it
 * and closes the message in {@link #endObject()}.
 */
public class AMFObjectWriter {
	private AMFWriter writer;
	private FlowBuffer message;
	
	
	/**
	 * The object is opened here, so every instance must reach endObject() or the message stays
	 * unclosed with an unterminated object.
	 */
	public AMFObjectWriter( FlowBuffer message){
		this.message= message;
		writer = message.getWriter();
		
		writer.beginObject();
	}

	
	/**
	 * Writes null property with name
	 */
	public void write( String name){
		writer.writeObjectProperty(name);
	}
	
	/**
	 * Write throttle property
	 */
	public void write( String name, Throttle throttle){
		writer.writeObjectProperty(name, throttle);
	}
	
	
	/**
	 * Write properties from simple object client-understandable
	 */
	public void write( TransferObject object){
		writer.writeSimpleObject( object);
	}
	/**
	 * Write integer property
	 */
	public void write( String name, int value){
		writer.writeObjectProperty(name, value);
	}
	
	/**
	 * Write double value property
	 */
	public void write( String name, double value){
		writer.writeObjectProperty(name, value);
	}
	
	/**
	 * Write String property
	 */
	public void write( String name,String value){
		writer.writeObjectProperty(name, value);
	}

	/**
	 * Write byte array property
	 */
	public void write( String name,byte[] value){
		writer.writeObjectProperty(name, value);
	}

	/**
	 * Order matters: the end marker is written before the message is closed, since nothing may be
	 * written after markClosed().
	 */
	public void endObject(){
		writer.endObject();
		message.markClosed();
	}
}
