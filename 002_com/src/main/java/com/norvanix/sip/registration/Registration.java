/*
 * Plain holder for one registration entry parsed from a NOTIFY body, with its aor, id, state and
 * contacts in document order.
 */
package com.norvanix.sip.registration;

import java.util.ArrayList;
import java.util.List;

public class Registration {

	private String aor;
	private String id;
	private String state;
	/**
	 * Starts as an empty list so addContact works at once. getContacts returns this same list, and
	 * setContacts replaces it rather than copying.
	 */
	private List<Contact> contacts = new ArrayList<Contact>();

	public void addContact(Contact contact) {
		this.contacts.add(contact);
	}
	
	public List<Contact> getContacts() {
		return contacts;
	}

	public void setContacts(List<Contact> contacts) {
		this.contacts = contacts;
	}

	public String getAor() {
		return aor;
	}
	
	public void setAor(String aor) {
		this.aor = aor;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	@Override
	public String toString() {
		return "Registration{" +
				"aor='" + aor + '\'' +
				", id='" + id + '\'' +
				", state='" + state + '\'' +
				", contacts=" + contacts +
				'}';
	}
}
