/*
 * Wraps a JasDB REST session to store users, categories and inventory items as entities in three
 * bags, with add, update, remove and list operations for each. The session and bag handles are
 * opened by field initializers when an instance is built, and the instance methods share them.
 * Inventory entities refer to their category by the category entity's __ID, which addInventory
 * resolves from a name and getInventory turns back into one. Passwords are stored as salted PBKDF2
 * hashes, written by addUser and updateUser and checked by findUser.
 */
package csc8711.nosql;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import nl.renarj.jasdb.core.exceptions.ConfigurationException;
import nl.renarj.jasdb.api.DBSession;
import nl.renarj.jasdb.api.SimpleEntity;
import nl.renarj.jasdb.api.model.EntityBag;
import nl.renarj.jasdb.api.query.QueryBuilder;
import nl.renarj.jasdb.api.query.QueryExecutor;
import nl.renarj.jasdb.api.query.QueryResult;
import nl.renarj.jasdb.core.exceptions.JasDBStorageException;
import nl.renarj.jasdb.rest.client.RestDBSession;

public class JasDbConnection {
    /**
     * Field initializers run in declaration order, so the session exists before the three bag
     * handles below are fetched from it; checked exceptions from these calls surface through the
     * constructor's throws clause.
     */
    private DBSession session = new RestDBSession("default", "localhost", 7050);

	private EntityBag userBag = session.createOrGetBag("user");
	private EntityBag inventoryBag = session.createOrGetBag("inventory");
	private EntityBag categoryBag = session.createOrGetBag("category");

	public JasDbConnection() throws JasDBStorageException, ConfigurationException {
	}

	public void removeBag(String name) throws JasDBStorageException {
		session.removeBag(name);
	}

	/**
	 * Matches on the login id property, not the entity __ID. It returns true only for exactly one
	 * match whose stored hash verifies and otherwise throws, so it never returns false; a wrong
	 * password and an unknown id give the same message.
	 */
	public boolean findUser(String userid, String password) throws JasDbException, JasDBStorageException {
		QueryExecutor executor = userBag.find(QueryBuilder.createBuilder()
				.field("id")
				.value(userid)
				);
		QueryResult result = executor.execute();
		if (result.size() == 0) {
			throw new JasDbException("No User Found");
		}
		else if (result.size() > 1) {
			throw new JasDbException("Multiple users");
		}
		else {
			for (SimpleEntity entity : result) {
				if (!entity.hasProperty("password") || !checkPassword(password, entity.getValue("password").toString())) {
					throw new JasDbException("No User Found");
				}
			}
			return true;
		}
	}

	// passwords are stored as "salt:hash", a salted PBKDF2 hash in base64
	private static String hashPassword(String password, byte[] salt) throws JasDbException {
		try {
			// Uses HMAC-SHA256, 65536 iterations and a 256-bit key. With a 16-byte salt and a
			// 32-byte key the result is 24 base64 characters, a colon and 44 more, 69 in all.
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
					.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 65536, 256)).getEncoded();
			return Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(hash);
		}
		catch (GeneralSecurityException e) {
			throw new JasDbException(e.getMessage());
		}
	}

	/**
	 * A fresh random salt on every call means hashing the same password twice gives different
	 * stored strings.
	 */
	private static String hashPassword(String password) throws JasDbException {
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		return hashPassword(password, salt);
	}

	/**
	 * Re-hashes the candidate with the salt taken from the stored string and compares the two
	 * whole strings with MessageDigest.isEqual. Base64 output never contains a colon, so a
	 * well-formed value splits into exactly two parts; any other shape returns false before
	 * decoding, because && short-circuits.
	 */
	private static boolean checkPassword(String password, String stored) throws JasDbException {
		String[] parts = stored.split(":");
		return parts.length == 2 && MessageDigest.isEqual(
				hashPassword(password, Base64.getDecoder().decode(parts[0])).getBytes(StandardCharsets.UTF_8),
				stored.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Category names are kept unique by querying on the name first; a match throws and nothing is
	 * written.
	 */
	public void addCategory(String name, String description) throws JasDbException, JasDBStorageException {
		QueryExecutor executor = categoryBag.find(QueryBuilder.createBuilder()
				.field("category")
				.value(name)
				);
		QueryResult result = executor.execute();
		if (result.size() > 0) {
			throw new JasDbException("Category already exists");
		}
		else if (result.size() == 0) {
			SimpleEntity entity = new SimpleEntity();
			entity.addProperty("category", name);
			entity.addProperty("description", description);
			categoryBag.addEntity(entity);
		}
	}

	/**
	 * Takes the entity __ID, as returned by getCategory, not the category name;
	 * inventoryByCategory tells whether any item still refers to that id.
	 */
	public void removeCategory(String id) throws JasDbException, JasDBStorageException {
		SimpleEntity entity = categoryBag.getEntity(id);
		if (entity == null) {
			throw new JasDbException("Category item doesn't exists");
		}
		else {
			categoryBag.removeEntity(entity);
		}
	}

	/**
	 * Replaces both name and description of the entity with this __ID, then writes it back with
	 * updateEntity.
	 */
	public void updateCategory(String id, String category, String description) throws JasDbException, JasDBStorageException {
		SimpleEntity entity = categoryBag.getEntity(id);
		if (entity == null) {
			throw new JasDbException("Category item doesn't exists");
		}
		else {
			entity.setProperty("description", description);
			entity.setProperty("category", category);
			categoryBag.updateEntity(entity);
		}
	}

	/**
	 * Returns null rather than throwing for an unknown id; getInventory passes that result
	 * straight into each item.
	 */
	public String getCategoryName(String id) throws JasDbException, JasDBStorageException {
		SimpleEntity entity = categoryBag.getEntity(id);
		if (entity == null) {
			return null;
		}
		else {
			return entity.getValue("category").toString();
		}
	}

	/**
	 * Returns true when no inventory entity stores this category id, meaning the category is
	 * unused, and false when at least one does.
	 */
	public boolean inventoryByCategory(String id) throws JasDbException, JasDBStorageException {
		QueryExecutor executor = inventoryBag.find(QueryBuilder.createBuilder()
				.field("category")
				.value(id)
				);
		QueryResult result = executor.execute();
		if (result.size() > 0) {
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * Maps a category name to its entity __ID, returning null both when no category has that name
	 * and when several do; with size 1 the loop runs once.
	 */
	public String getCategoryID(String category) throws JasDbException, JasDBStorageException {
		QueryExecutor executor = categoryBag.find(QueryBuilder.createBuilder()
				.field("category")
				.value(category)
				);
		QueryResult result = executor.execute();
		String id = null;
		if (result.size() == 1) {
			for (SimpleEntity entity : result) {
				id = entity.getValue("__ID").toString();
			}
			return id;
		}
		else {
			return null;
		}
	}

	/**
	 * Returns the category entities unconverted; getCategory gives the same data as CategoryItem
	 * objects.
	 */
	public QueryResult viewCategory() throws JasDbException, JasDBStorageException {
		return categoryBag.getEntities();
	}

	/**
	 * The category arrives as a name and is stored as its __ID from getCategoryID. The duplicate
	 * check pairs name with category id, so one name may appear once under each category; price
	 * and count are stored as given, unparsed.
	 */
	public void addInventory(String name, String description, String category, String price, String count) throws JasDbException, JasDBStorageException {
		String categoryID = getCategoryID(category);
		QueryExecutor executor = inventoryBag.find(QueryBuilder.createBuilder()
				.field("name")
				.value(name)
				.field("category")
				.value(categoryID)
				);
		QueryResult result = executor.execute();
		if (result.size() > 0) {
			throw new JasDbException("Inventory item already exists");
		}
		SimpleEntity entity = new SimpleEntity();
		entity.addProperty("name", name);
		entity.addProperty("description", description);
		entity.addProperty("category", categoryID);
		entity.addProperty("price", price);
		entity.addProperty("count", count);
		inventoryBag.addEntity(entity);
	}

	/**
	 * Unlike addInventory, the category arrives already as an entity __ID and is stored unchanged;
	 * all five properties are overwritten.
	 */
	public void updateInventory(String id, String name, String description, String categoryID, String price, String count) throws JasDbException, JasDBStorageException {
		SimpleEntity entity = inventoryBag.getEntity(id);
		if (entity == null) {
			throw new JasDbException("Inventory item doesn't exists");
		}
		else {
			entity.setProperty("name", name);
			entity.setProperty("description", description);
			entity.setProperty("category", categoryID);
			entity.setProperty("price", price);
			entity.setProperty("count", count);
			inventoryBag.updateEntity(entity);
		}
	}

	public void removeInventory(String id) throws JasDbException, JasDBStorageException {
		SimpleEntity entity = inventoryBag.getEntity(id);
		if (entity == null) {
			throw new JasDbException("Inventory item doesn't exists");
		}
		else {
			inventoryBag.removeEntity(entity);
		}
	}

	/**
	 * The duplicate check is on the login id property; the password is hashed with a new random
	 * salt first, so this method never writes the plain text.
	 */
	public void addUser(String userid, String password, String name, String role) throws JasDbException, JasDBStorageException {
		QueryExecutor executor = userBag.find(QueryBuilder.createBuilder()
				.field("id")
				.value(userid)
				);
		QueryResult result = executor.execute();
		if (result.size() > 0) {
			throw new JasDbException("Userid already exists");
		}
		SimpleEntity entity = new SimpleEntity();
		entity.addProperty("id", userid);
		entity.addProperty("name", name);
		entity.addProperty("password", hashPassword(password));
		entity.addProperty("role", role);
		userBag.addEntity(entity);
	}

	/**
	 * Removes by entity __ID, not by the login id that addUser and findUser use.
	 */
	public void removeUser(String id) throws JasDbException, JasDBStorageException {
		SimpleEntity entity = userBag.getEntity(id);
		if (entity == null) {
			throw new JasDbException("User doesn't exists");
		}
		else {
			userBag.removeEntity(entity);
		}
	}

	/**
	 * id selects the entity by __ID, while userid is the login id stored on it.
	 */
	public void updateUser(String id, String userid, String name, String password, String role) throws JasDbException, JasDBStorageException {
		SimpleEntity entity = userBag.getEntity(id);
		if (entity == null) {
			throw new JasDbException("User doesn't exists");
		}
		else {
			entity.setProperty("id", userid);
			entity.setProperty("name", name);
			//a blank password keeps the stored one
			if (!password.equals("")) {
				entity.setProperty("password", hashPassword(password));
			}
			entity.setProperty("role", role);
			userBag.updateEntity(entity);
		}
	}

	/**
	 * Builds one CategoryItem per entity, reading a missing name or description as an empty
	 * string.
	 */
	public ArrayList<CategoryItem> getCategory() throws JasDbException, JasDBStorageException {
		ArrayList<CategoryItem> myArr = new ArrayList<CategoryItem>();
		QueryResult result = categoryBag.getEntities();
		String category = null;
		String description;
		for (SimpleEntity entity : result) {
			String id = entity.getValue("__ID").toString();
			if(entity.hasProperty("category")) {
				category = entity.getValue("category").toString();
			}
			else {
				category = "";
			}
			if(entity.hasProperty("description")) {
				description = entity.getValue("description").toString();
			}
			else {
				description = "";
			}
			CategoryItem item = new CategoryItem(id, category, description);
			myArr.add(item);
		}
		return myArr;
	}

	/**
	 * Builds one InventoryItem per entity with missing properties read as empty strings. The
	 * stored category id is turned into a name by getCategoryName, one extra lookup per item, so
	 * an id with no matching category gives a null category name.
	 */
	public ArrayList<InventoryItem> getInventory() throws JasDbException, JasDBStorageException {
		ArrayList<InventoryItem> myArr = new ArrayList<InventoryItem>();
		QueryResult result = inventoryBag.getEntities();
		String count = null;
		for (SimpleEntity entity : result) {
			String id = entity.getValue("__ID").toString();
			String name;
			String description;
			String category;
			String price;
			if(entity.hasProperty("name")) {
				name = entity.getValue("name").toString();
			}
			else {
				name = "";
			}
			if(entity.hasProperty("description")) {
				description = entity.getValue("description").toString();
			}
			else {
				description = "";
			}
			if(entity.hasProperty("category")) {
				String categoryID = entity.getValue("category").toString();
				category = getCategoryName(categoryID);
			}
			else {
				category = "";
			}
			if(entity.hasProperty("price")) {
				price = entity.getValue("price").toString();
			}
			else {
				price = "";
			}
			if(entity.hasProperty("count")) {
				count = entity.getValue("count").toString();
			}
			else {
				count = "";
			}
			InventoryItem item = new InventoryItem(id, name, description, category, price, count);
			myArr.add(item);
		}
		return myArr;
	}

	/**
	 * Each User's password field carries the stored salt:hash string, or an empty string when the
	 * entity has none.
	 */
	public ArrayList<User> getUsers() throws JasDbException, JasDBStorageException {
		ArrayList<User> myArr = new ArrayList<User>();
		QueryResult result = userBag.getEntities();
		String name, userid, password, id, role = null;
		for (SimpleEntity entity : result) {
			id = entity.getValue("__ID").toString();
			if(entity.hasProperty("id")) {
				userid = entity.getValue("id").toString();
			}
			else {
				userid = "";
			}
			if(entity.hasProperty("name")) {
				name = entity.getValue("name").toString();
			}
			else {
				name = "";
			}
			if(entity.hasProperty("password")) {
				password = entity.getValue("password").toString();
			}
			else {
				password = "";
			}
			if(entity.hasProperty("role")) {
				role = entity.getValue("role").toString();
			}
			else {
				role = "";
			}
			User item = new User(id, userid, name, password, role);
			myArr.add(item);
		}
		return myArr;
	}

	/**
	 * Recognises only the names user, inventory and category; any other name returns false, the
	 * same answer as for a non-empty bag.
	 */
	public boolean isEmpty(String name) throws JasDbException, JasDBStorageException{
		if (name.equals("user")) {
			if (userBag.getSize() == 0) {
				return true;
			}
			else {
				return false;
			}
		}
		else if (name.equals("inventory")) {
			if (inventoryBag.getSize() == 0) {
				return true;
			}
			else {
				return false;
			}
		}
		else if (name.equals("category")) {
			if (categoryBag.getSize() == 0) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}
}
