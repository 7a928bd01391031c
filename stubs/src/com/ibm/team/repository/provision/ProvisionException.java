/*
 * Stand-in for the larger program's provisioning failure.
 */
package com.ibm.team.repository.provision;

public class ProvisionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ProvisionException(String message, Throwable cause) {
		super(message, cause);
	}
}
