/*
 * Drives the web app end to end over real HTTP, as a browser would. A class-level setup starts
 * JasDbServer and then Jetty on a free port. Before each test, a fresh cookie store is installed
 * and the admin logs in, and then actions are posted to NoSQLService. The post helper first loads
 * the named JSP and checks that a form there offers the action and every field, so the pages a
 * user fills in are tested too. Records persist across tests in one database folder, so names come
 * from a shared counter and ids are scraped from list pages.
 */
package csc8711.nosql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import jasdb.JasDbServer;

/** Works every job of the app over HTTP, as a browser does, against the app in Jetty and the JasDB stand-in. */
public class NoSQLServiceTest {

	/**
	 * Started once and shared by every test; port 0 lets the system choose any free port.
	 */
	private static Server jetty;
	private static String base;
	/**
	 * Replaced before each test, so no session or login carries over from one test to the next;
	 * cookie() reads it.
	 */
	private static CookieManager cookies;
	/**
	 * Never reset, so names from unique() stay distinct across every test in the run, whatever
	 * their order.
	 */
	private static int counter;
	/**
	 * Message the app shows, in bold, when a change is sent without a logged-in session while
	 * users exist.
	 */
	private static final String LOGIN = "Please login first. <a href=\"index.jsp\">Login</a>";

	/**
	 * The database must be running before the admin is seeded through JasDbConnection and before
	 * Jetty serves pages.
	 */
	@BeforeClass
	public static void start() throws Exception {
		// Points the database at a new empty folder under target, set before JasDbServer.main
		// runs, so each run starts with no data.
		System.setProperty("JASDB_HOME", Files.createTempDirectory(Paths.get("target"), "jasdb").toAbsolutePath().toString());
		JasDbServer.main(new String[0]);
		// Seeds the admin/admin account that openBrowser logs in with before every test.
		new JasDbConnection().addUser("admin", "admin", "Admin", "admin");
		jetty = new Server(0);
		// Adds annotation scanning to the server's default configurations, ahead of the
		// jetty-web.xml step, so annotated servlets in the webapp are found.
		Configuration.ClassList.setServerDefault(jetty).addBefore(JettyWebXmlConfiguration.class.getName(), AnnotationConfiguration.class.getName());
		WebAppContext app = new WebAppContext("src/main/webapp", "/");
		// Only container-classpath jars whose path matches this pattern, here JSTL jars, are
		// scanned for tag libraries and annotations.
		app.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/jstl-[^/]*\\.jar$");
		jetty.setHandler(app);
		jetty.start();
		base = "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/";
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
	}

	@Before
	public void openBrowser() throws Exception {
		// Accepts every cookie and is installed as the JVM default, so each HttpURLConnection
		// keeps and resends the session and login cookies.
		cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
		CookieHandler.setDefault(cookies);
		get("index.jsp");
		// Every test therefore starts logged in as admin; any test that replaces the users must
		// leave an admin/admin login working.
		post("index.jsp", "login", "userid", "admin", "password", "admin");
	}

	@Test
	public void loginListsInventoryAndSetsCookies() throws Exception {
		String item = addItem(addCategory(), "Hammer");
		String user = addUser("secret");
		String page = post("index.jsp", "login", "userid", user, "password", "secret");
		assertTrue(page, page.contains("<td>" + item + "</td>"));
		// The userid is kept in a cookie, but the password must not be.
		assertTrue(cookie("userid").equals(user) && cookie("password") == null);
	}

	@Test
	public void addCategoryOffersItInTheInventoryPage() throws Exception {
		String category = unique("Tools");
		assertTrue(post("newCategory.jsp", "addCategory", "category", category, "description", "d").contains("<option>" + category + "</option>"));
	}

	@Test
	public void viewCategoryListsCategoriesWithLinks() throws Exception {
		// The characters &, < and > test HTML escaping in the table cell and URL encoding in the
		// Edit link; the id is looked up by the escaped name because that is how the page shows
		// it.
		String category = unique("Bolts & <M6>");
		post("newCategory.jsp", "addCategory", "category", category, "description", "d");
		String page = get("NoSQLService?action=viewCategory");
		assertTrue(page, page.contains("<td>" + html(category) + "</td><td>d</td>"));
		assertTrue(page.contains("&category=" + URLEncoder.encode(category, "UTF-8") + "&description=d\">Edit</a>"));
		assertTrue(page.contains("action=removeCategory&id=" + categoryId(html(category))));
	}

	@Test
	public void updateCategoryChangesIt() throws Exception {
		String category = addCategory();
		String item = addItem(category, "Rake");
		post("updateCategory.jsp", "updateCategory", "id", categoryId(category), "category", category + "X", "description", "new text");
		assertTrue(get("NoSQLService?action=viewCategory").contains("<td>" + category + "X</td><td>new text</td>"));
		// Searching by the new name still finds the item, so items follow a renamed category.
		assertTrue(post("inventory.jsp", "searchByCategory", "category", category + "X").contains("<td>" + item + "</td>"));
	}

	@Test
	public void removeCategoryDropsIt() throws Exception {
		String category = addCategory();
		// No page is named because removal is a link on the category list.
		post(null, "removeCategory", "id", categoryId(category));
		assertFalse(get("NoSQLService?action=viewCategory").contains(category));
	}

	@Test
	public void addInventoryStoresItUnderItsCategory() throws Exception {
		String category = addCategory();
		String item = unique("Saw <12in>");
		String page = post("newInventory.jsp", "addInventory", "name", item, "description", "d", "category", category, "price", "4.50", "count", "2");
		assertTrue(page, page.contains("<tr><td>" + html(item) + "</td><td>" + category + "</td><td class=\"price\">$4.50</td><td class=\"center\">2</td>"));
	}

	@Test
	public void updateInventoryChangesIt() throws Exception {
		String category = addCategory(), other = addCategory();
		String item = addItem(category, "Drill");
		// Moves the item to the other category and changes every field.
		String page = post("updateInventory.jsp", "updateInventory", "id", itemId(item), "name", item + "2", "description", "d",
				"category", other, "price", "7", "count", "9");
		assertTrue(page, page.contains("<td>" + item + "2</td><td>" + other + "</td><td class=\"price\">$7</td><td class=\"center\">9</td>"));
	}

	@Test
	public void removeInventoryDropsIt() throws Exception {
		String item = addItem(addCategory(), "Nail");
		assertFalse(post(null, "removeInventory", "id", itemId(item)).contains(item));
	}

	@Test
	public void searchByNameIgnoresCase() throws Exception {
		String category = addCategory();
		String wrench = addItem(category, "Wrench <M6>"), other = addItem(category, "Pliers");
		// Upper-cases the name and drops its first letter, so "Wrench <M6> 7" becomes "RENCH <M6>
		// 7"; a match proves the search ignores case and matches part of a name.
		String page = post("inventory.jsp", "searchByName", "name", wrench.toUpperCase().substring(1));
		assertTrue(page, page.contains("<td>" + html(wrench) + "</td>") && !page.contains(other));
		assertTrue(page.contains("&name=" + URLEncoder.encode(wrench, "UTF-8") + "&"));
	}

	@Test
	public void searchByCategoryListsItsItems() throws Exception {
		String category = addCategory();
		String item = addItem(category, "Level & <b>"), other = addItem(addCategory(), "Tape");
		String page = post("inventory.jsp", "searchByCategory", "category", category);
		assertTrue(page, page.contains("<td>" + html(item) + "</td><td>" + category + "</td>") && !page.contains(other));
	}

	@Test
	public void cancelReturnsToInventory() throws Exception {
		assertTrue(post("newCategory.jsp", "cancel").contains("<h3>Inventory</h3>"));
	}

	@Test
	public void addUserListsIt() throws Exception {
		String user = unique("ann");
		String page = post("user.jsp", "addUser", "userid", user, "password", "pw", "name", "Ann", "role", "admin");
		// The new userid is echoed as a form value, but the typed password must not be.
		assertTrue(page, page.contains("value=\"" + user + "\"") && !page.contains("value=\"pw\""));
		// No stored user with this userid may hold the password as it was typed.
		for (User stored : new JasDbConnection().getUsers()) {
			assertFalse(stored.getUserid().equals(user) && stored.getPassword().equals("pw"));
		}
	}

	@Test
	public void updateUserChangesIt() throws Exception {
		String user = addUser("old");
		post("user.jsp", "updateUser", "id", userId(user), "userid", user + "b", "name", "Bea", "password", "new", "role", "clerk");
		// An empty password must keep the one set just above, as the later login with "new"
		// proves.
		post("user.jsp", "updateUser", "id", userId(user + "b"), "userid", user + "b", "name", "Bo", "password", "", "role", "clerk");
		// Login shows an empty-inventory message instead of the Inventory page when no items
		// exist, and loginMistakes empties the inventory, so an item is added first.
		addItem(addCategory(), "Box");
		assertTrue(post("index.jsp", "login", "userid", user + "b", "password", "new").contains("<h3>Inventory</h3>"));
	}

	@Test
	public void removeUserDropsIt() throws Exception {
		String user = addUser("pw");
		assertFalse(post(null, "removeUser", "id", userId(user)).contains(user));
	}

	@Test
	public void logoutEndsTheSession() throws Exception {
		String item = addItem(addCategory(), "Glue");
		assertTrue(post("inventory.jsp", "logout").contains("<h3>Login</h3>"));
		assertFalse(get("inventory.jsp").contains(item));
	}

	@Test
	public void loginMistakes() throws Exception {
		assertMessage("User or Password is blank", post("index.jsp", "login", "userid", "", "password", "x"));
		assertMessage("No User Found", post("index.jsp", "login", "userid", "nobody", "password", "x"));
		String user = addUser("pw");
		assertMessage("No User Found", post("index.jsp", "login", "userid", user, "password", "wrong"));
		JasDbConnection db = new JasDbConnection();
		// Drops both bags directly to reach the empty-data messages; every test creates its own
		// records, so later tests are unaffected.
		db.removeBag("inventory");
		db.removeBag("category");
		assertMessage("Category is empty. <a href=\"newCategory.jsp\">Add new category</a>", post("index.jsp", "login", "userid", user, "password", "pw"));
		addCategory();
		assertMessage("Inventory is empty. <a href=\"newInventory.jsp\">Add new inventory</a>", post("index.jsp", "login", "userid", user, "password", "pw"));
	}

	@Test
	public void duplicatesAreRefused() throws Exception {
		String category = addCategory();
		String item = addItem(category, "Screw");
		String user = addUser("pw");
		assertMessage("Category already exists", post("newCategory.jsp", "addCategory", "category", category, "description", "d"));
		assertMessage("Inventory item already exists", post("newInventory.jsp", "addInventory", "name", item, "description", "d", "category", category, "price", "1", "count", "1"));
		assertMessage("Userid already exists", post("user.jsp", "addUser", "userid", user, "password", "x", "name", "n", "role", "r"));
	}

	@Test
	public void categoryWithItemsIsKept() throws Exception {
		String category = addCategory();
		addItem(category, "Bolt");
		assertMessage("Unable to delete category. Remove all inventory belongs to this category", post(null, "removeCategory", "id", categoryId(category)));
		assertTrue(get("NoSQLService?action=viewCategory").contains(category));
	}

	@Test
	public void unknownIdsAreReported() throws Exception {
		String category = addCategory();
		addUser("pw");
		assertMessage("Category item doesn't exists", post("updateCategory.jsp", "updateCategory", "id", "nope", "category", "c", "description", "d"));
		assertMessage("Inventory item doesn't exists", post("updateInventory.jsp", "updateInventory", "id", "nope", "name", "n", "description", "d", "category", category, "price", "1", "count", "1"));
		assertMessage("Inventory item doesn't exists", post(null, "removeInventory", "id", "nope"));
		assertMessage("User doesn't exists", post("user.jsp", "updateUser", "id", "nope", "userid", "u", "name", "n", "password", "p", "role", "r"));
		assertMessage("User doesn't exists", post(null, "removeUser", "id", "nope"));
	}

	@Test
	public void searchesWithoutMatch() throws Exception {
		String category = addCategory();
		addItem(category, "Clamp");
		assertTrue(post("inventory.jsp", "searchByName", "name", "zzzz").contains("No match"));
		assertTrue(post("inventory.jsp", "searchByCategory", "category", addCategory()).contains("No match"));
	}

	@Test
	public void changesNeedLoginOnceAUserExists() throws Exception {
		String category = addCategory(), id = categoryId(category);
		post("inventory.jsp", "logout");
		assertMessage(LOGIN, post(null, "removeCategory", "id", id));
		assertMessage(LOGIN, post("user.jsp", "addUser", "userid", "eve", "password", "pw", "name", "Eve", "role", "r"));
		// With no users left, adding a user must work without a login.
		new JasDbConnection().removeBag("user");
		// The account is recreated as admin/admin so that openBrowser can still log in for the
		// tests that follow.
		assertTrue(post("user.jsp", "addUser", "userid", "admin", "password", "admin", "name", "Admin", "role", "admin").contains("value=\"admin\""));
		assertMessage(LOGIN, post("user.jsp", "addUser", "userid", "eve", "password", "pw", "name", "Eve", "role", "r"));
		post("index.jsp", "login", "userid", "admin", "password", "admin");
		assertTrue(get("NoSQLService?action=viewCategory").contains(category));
		// Only the re-added admin is stored; both refused attempts to add eve stored nothing.
		assertEquals(1, new JasDbConnection().getUsers().size());
	}

	@Test
	public void missingOrUnknownAction() throws Exception {
		assertMessage("action parameter is missing.", get("NoSQLService"));
		assertMessage("action not support", post(null, "fly"));
	}

	/**
	 * The page text is the failure message, so a failing check shows what the app sent back.
	 */
	private static void assertMessage(String message, String page) {
		assertTrue(page, page.contains("<b>" + message + "</b>"));
	}

	/**
	 * Escapes & first so that the & of &lt; is not escaped again; "Bolts & <M6> 2" becomes "Bolts
	 * &amp; &lt;M6&gt; 2".
	 */
	private static String html(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Appends the next counter value; with counter at 4, "Cat" gives "Cat 5", and the first name
	 * made ends in 1.
	 */
	private static String unique(String name) {
		return name + " " + (++counter);
	}

	private static String addCategory() throws Exception {
		String category = unique("Cat");
		post("newCategory.jsp", "addCategory", "category", category, "description", "about " + category);
		return category;
	}

	private static String addItem(String category, String name) throws Exception {
		String item = unique(name);
		post("newInventory.jsp", "addInventory", "name", item, "description", "d", "category", category, "price", "1", "count", "1");
		return item;
	}

	/**
	 * Userids have no space: "user 7" becomes "user7".
	 */
	private static String addUser(String password) throws Exception {
		String user = unique("user").replace(" ", "");
		post("user.jsp", "addUser", "userid", user, "password", password, "name", "N", "role", "r");
		return user;
	}

	/**
	 * Ids are never known in advance, so each one is scraped from the remove link next to the name
	 * on a list page.
	 */
	private static String categoryId(String category) throws Exception {
		return idAfter(category, "removeCategory", get("NoSQLService?action=viewCategory"));
	}

	private static String itemId(String item) throws Exception {
		return idAfter(item, "removeInventory", get("inventory.jsp"));
	}

	private static String userId(String user) throws Exception {
		return idAfter(user, "removeUser", get("user.jsp"));
	}

	/**
	 * Matches the name literally, followed by < or " so that "Cat 1" does not match "Cat 12", then
	 * takes the first remove link for that action after it, even across line breaks. For example,
	 * "Cat 3</td>...action=removeCategory&id=a1-b2" gives "a1-b2". If there is no match, the test
	 * fails and prints the page.
	 */
	private static String idAfter(String name, String action, String page) {
		Matcher m = Pattern.compile(Pattern.quote(name) + "[<\"].*?action=" + action + "&id=([\\w-]+)", Pattern.DOTALL).matcher(page);
		assertTrue(page, m.find());
		return m.group(1);
	}

	/**
	 * Returns the first stored cookie with this name, whatever its domain or path, or null if
	 * there is none.
	 */
	private static String cookie(String name) {
		for (HttpCookie c : cookies.getCookieStore().getCookies()) {
			if (c.getName().equals(name)) {
				return c.getValue();
			}
		}
		return null;
	}

	private static String get(String path) throws Exception {
		return read((HttpURLConnection) new URL(base + path).openConnection());
	}

	/** Fills the form of the page whose button does the action, as a user does; with no page, follows a link. */
	private static String post(String page, String action, String... params) throws Exception {
		// A form is checked only when a page is named.
		if (page != null) {
			String form = "";
			// Keeps the last piece whose action field has this value; that piece runs from one
			// "<form" to the next, so text after a form's end counts as part of it.
			for (String part : get(page).split("<form")) {
				form = part.contains("name=\"action\" value=\"" + action + "\"") ? part : form;
			}
			assertFalse(page + " lacks " + action, form.isEmpty());
			for (int i = 0; i < params.length; i += 2) {
				assertTrue(page + " lacks " + params[i], form.contains("name=\"" + params[i] + "\""));
			}
		}
		// Always posts to NoSQLService, whatever target the form names. The action and parameter
		// names go in unencoded, while values are URL-encoded, so "Bolts & <M6>" becomes
		// "Bolts+%26+%3CM6%3E".
		StringBuilder body = new StringBuilder("action=" + action);
		// Parameters come in name/value pairs; an odd count throws at params[i + 1].
		for (int i = 0; i < params.length; i += 2) {
			body.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(base + "NoSQLService").openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		return read(connection);
	}

	private static String read(HttpURLConnection connection) throws Exception {
		// Any status other than 200 fails the test before the body is read.
		assertEquals(200, connection.getResponseCode());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream()) {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
		}
		// Decodes only once all bytes are in, so multi-byte characters split across reads stay
		// intact.
		return bytes.toString("UTF-8");
	}
}
