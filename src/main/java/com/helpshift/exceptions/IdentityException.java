package com.helpshift.exceptions;

/**
 * Thrown when a request needs the user's identity (profile id) and none is stored yet.
 */
public class IdentityException extends Exception {
	public IdentityException(String message) {
		super(message);
	}
}
