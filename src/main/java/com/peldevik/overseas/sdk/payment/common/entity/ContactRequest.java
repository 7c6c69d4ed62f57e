/*
 * Collects contact fields through setters into a ContactInfo and turns it into JSON with
 * ContactInfo.toJson; each setter overwrites its field.
 */
package com.peldevik.overseas.sdk.payment.common.entity;

import com.peldevik.overseas.sdk.common.entity.ContactInfo;

import org.json.JSONObject;

/**
 * The contact upload that LoginClient sends.
 */
public class ContactRequest {
	/**
	 * The only state; created with the request and filled by the setters.
	 */
	private final ContactInfo contact = new ContactInfo();

	public void setValidity(String validity) {
		contact.validity = validity;
	}

	public void setConId(String conId) {
		contact.conId = conId;
	}

	public void setLastName(String lastName) {
		contact.lastName = lastName;
	}

	public void setFirstName(String firstName) {
		contact.firstName = firstName;
	}

	public void setContactType(String contactType) {
		contact.contactType = contactType;
	}

	public JSONObject toJson() {
		return contact.toJson();
	}
}
