package csc8711.nosql;

import java.io.Serializable;
import java.util.ArrayList;

//****************************************************
//Bean for User
//****************************************************
public class UserBean implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * The list starts empty, so getUsers returns an empty array until setUsers is called.
	 */
	private ArrayList<User> users = new ArrayList<User>();
	
	//Empty constructor
	public UserBean() {
		
	}
	
	//Sets users to myUsers
	public void setUsers(ArrayList<User> myUsers) {
		// Keeps the given list itself; no copy is made.
		this.users = myUsers;
	}
	
	//Returns users list
	public User[] getUsers() {
		// Returns a new array on each call.
		return this.users.toArray(new User[users.size()]);
	}

}
