/*
 * Holds a mutable name and AMF value kind; both stay null until their setters are called.
 */
package com.norvanix.server.rtmfp.amf;

public class AMFParameter {
	private String name;
	private AMF type;
	
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public AMF getType() {
		return type;
	}
	
	public void setType(AMF type){
		this.type =type;
	}
	
	
}
