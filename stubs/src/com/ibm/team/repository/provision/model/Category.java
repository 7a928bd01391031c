/*
 * Stand-in for the larger program's provisioning model: a category of an update site.
 */
package com.ibm.team.repository.provision.model;

public class Category {

	private final String name;

	public Category(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
