/*
 * Holds one user record as five strings that are fixed at construction and read through getters.
 * The id and the userid are separate fields, and the password is kept in whatever form the caller
 * passes.
 */
package csc8711.nosql;

import java.io.Serializable;

public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id, userid, name, password, role;

	public User(String id, String userid, String name, String password, String role) {
		this.id = id;
		this.userid = userid;
		this.name = name;
		this.password = password;
		this.role = role;
	}

	public String getId() {
		return id;
	}

	public String getUserid() {
		return userid;
	}

	public String getName() {
		return name;
	}

	public String getPassword() {
		return password;
	}

	public String getRole() {
		return role;
	}
}
