/*
 * Servlet that handles every request by the value of its "action" parameter: login and logout,
 * adding, listing, updating and removing categories, inventory items and users through
 * JasDbConnection, and two searches over the inventory. Each call builds a fresh connection and
 * fresh beans in the instance fields. After a write, the matching refresh method reloads that list
 * from the database into its bean and stores the bean as a session attribute, which the JSP page
 * it forwards to reads. viewCategory and the two searches write HTML straight to the response
 * instead of forwarding. Any Exception raised is turned into a Message bean under session
 * attribute "message" and the request is forwarded to displayMessage.jsp.
 */
package csc8711.nosql;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import nl.renarj.jasdb.api.SimpleEntity;
import nl.renarj.jasdb.api.query.QueryResult;
import nl.renarj.jasdb.core.exceptions.JasDBStorageException;

/**
 * Session attribute "userid", set only by a successful login, is what lets a request past the
 * check at the top of doPost. Without it, only login, logout, and addUser while the user
 * collection is empty are allowed.
 */
public class NoSQLService extends HttpServlet {

	/**
	 * These fields hold the state of the request being handled. doPost replaces them at the start
	 * of each call, and the refresh methods and logout read them, so their values only have
	 * meaning during a single doPost call.
	 */
	JasDbConnection jasdb = null;
	Message msgBean = null;
	HttpSession mySession = null;
	InventoryBean inventories = null;
	CategoryBean categories = null;
	UserBean users = null;
	
	private static final long serialVersionUID = 1L;
       
    /**
     * @see HttpServlet#HttpServlet()
     */
    public NoSQLService() {
        super();
    }

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// GET is handled exactly like POST, which lets the Delete links built below, plain
		// query-string URLs, trigger actions.
		doPost(request, response);
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 * Synchronized, since the request's session, connection and beans are kept in the fields above.
	 */
	public synchronized void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PrintWriter out = response.getWriter();
		response.setContentType("text/html");
		// getSession(false) returns the current session without creating one, and null when there
		// is none. Every action reads or writes attributes on this session.
		mySession = request.getSession(false);
		// New, empty beans on every call. A bean only reaches the session when a refresh method
		// fills it, so lists stored by earlier requests stay in the session until their own
		// refresh runs.
		inventories = new InventoryBean();
		categories = new CategoryBean();
		users = new UserBean();
		msgBean = new Message();

		try{
			// One connection per request. The refresh methods use it after each write, and logout
			// sets it to null.
			jasdb = new JasDbConnection();
			
			//check parameter
			if (!request.getParameterMap().containsKey("action")) {
				// Like every JasDbException below, this message ends up on displayMessage.jsp
				// through the first catch block.
				throw new JasDbException("action parameter is missing.");
			}
			
			//get action parameter
			String action = request.getParameter("action");
			
			//only a logged-in user may work, except to log in or out, or to add the first user
			if (!action.equals("login") && !action.equals("logout") && mySession.getAttribute("userid") == null
					&& !(action.equals("addUser") && jasdb.isEmpty("user")))
				throw new JasDbException("Please login first. <a href=\"index.jsp\">Login</a>");
			
			//process login
			if (action.equals("login")) {
				String userid = request.getParameter("userid");
				String password = request.getParameter("password");
				// Only empty strings are rejected here; a value made of spaces is passed on to
				// findUser unchanged.
				if (userid.equals("") || password.equals(""))
					throw new JasDbException("User or Password is blank");
								
				// Nothing is stored in the session or cookies until findUser returns true, so a
				// failed login leaves the session as it was.
				if (!jasdb.findUser(userid, password))
					throw new JasDbException("User not found");
				
				//User found, stores the user id in the session
				mySession.setAttribute("userid",userid);
				
				//Creates the user cookie, and clears any password cookie: the password is not kept on the client
				Cookie userCookie = new Cookie("userid", userid);
				// 60 * 60 = 3600 seconds, so the userid cookie lasts one hour in the browser.
				userCookie.setMaxAge(60 * 60);
				response.addCookie(userCookie);
				Cookie passCookie = new Cookie("password", "");
				// A max age of 0 tells the browser to delete any cookie named "password", which is
				// why its value can be empty.
				passCookie.setMaxAge(0);
				response.addCookie(passCookie);

				//refresh categories
				refreshCategories();
				
				//checks for entries
				if(jasdb.isEmpty("inventory"))
				{
					// Categories were already refreshed and userid stored, so the user stays
					// logged in. With no inventory and no category, the message links to
					// newCategory.jsp; with categories but no inventory, it links to
					// newInventory.jsp. Users and inventories are not refreshed in either case.
					if(jasdb.isEmpty("category"))
						throw new JasDbException("Category is empty. <a href=\"newCategory.jsp\">Add new category</a>");
					else
						throw new JasDbException("Inventory is empty. <a href=\"newInventory.jsp\">Add new inventory</a>");
				}

				//refresh users and inventories
				refreshUsers();
				// inventory.jsp reads the "users", "categories" and "inventories" session beans
				// refreshed just above.
				refreshInventories();

				//loads the inventory page
				RequestDispatcher rd = request.getRequestDispatcher("inventory.jsp");
				rd.forward(request, response);
			}
			
			//process adding new category
			else if (action.equals("addCategory")) {
				String category = request.getParameter("category");
				String description = request.getParameter("description");
				// The form values go to addCategory as received; no blank check is made here,
				// unlike login.
				jasdb.addCategory(category, description);
				
				//refresh category
				refreshCategories();
				
				RequestDispatcher rd = request.getRequestDispatcher("inventory.jsp");
				rd.forward(request, response);
			}
			
			//process viewing all categories
			else if (action.equals("viewCategory")) {
				// description starts as null, but each row sets all three strings before they are
				// printed.
				String category, id, description = null;
				// When the result has size 0, only the "No Category" message and link are written.
				QueryResult result = jasdb.viewCategory();
				
				out.println("<html xmlns = \"http://www.w3.org/1999/xhtml\">");
				out.println("<head><title>CSC8711-Project 4</title><link rel=\"stylesheet\" href=\"css/style.css\" type=\"text/css\"/>");
				out.println("</head><body>");
				
				//Checks for entries
				if (result.size() != 0) {
					out.println("<center>");
					out.println("<h3>Category table</h3>");
					out.println("<table border=1>");
					out.println("<tr bgcolor='yellow'><th>Name</th><th>Description</th><th>Edit/Delete</th></tr>");
					
					//loops through the categories to create the table rows
					for (SimpleEntity entity : result) {
						// "__ID" is the stored entity's id. It is used unencoded as the id in both
						// the Edit and the Delete links.
						id = entity.getValue("__ID").toString();
						// A missing property is shown and linked as the text "null" rather than
						// being left out.
						if (entity.hasProperty("category")) {
							category = entity.getValue("category").toString();
						} else {
							category = "null";
						}
						if (entity.hasProperty("description")) {
							description = entity.getValue("description").toString();
						} else {
							description = "null";
						}
						// escape() is for cell text and encode() is for query values. For example,
						// category A&B is shown as A&amp;B, and its Edit link carries
						// category=A%26B.
						out.println("<tr><td>" + escape(category) + "</td><td>" + escape(description) +"</td>");
						out.println("<td><a href=\"updateCategory.jsp?id=" + id + "&category=" + encode(category) + "&description=" + encode(description) +"\">Edit</a>/" +
										"<a href=NoSQLService?action=removeCategory&id=" + id + ">Delete</a></td>");
						out.println("</tr>");
					}
					out.println("</table>");
					out.println("<br/><a href=newCategory.jsp>Add new category</a>/<a href=inventory.jsp>View inventory</a>");
					out.println("<br/><form id=\"logout\" action=\"NoSQLService\" method = \"post\">");
					out.println("<input type=\"submit\" name=\"action\" class=\"btnMouseOut\" " +
								"value=\"logout\" onmouseover=\"this.className='btnMouseOver'\" " +
								"onmouseout=\"this.className='btnMouseOut'\"/><br/>");
					out.println("</form>");
					out.println("</body></html>");
				}
				else {
					out.println("<center><b>No Category</b><br/>");
					out.println("<a href=\"newCategory.jsp\">Add new Category</a>");
				}
			}
			
			//process remove category by category's id
			else if (action.equals("removeCategory")) {
				// This id comes from the Delete link written by viewCategory.
				String id = request.getParameter("id");
				//check if inventory with this category does not exist 
				if (!jasdb.inventoryByCategory(id))
					throw new JasDbException("Unable to delete category. Remove all inventory belongs to this category");
				else {
					// A category is removed only when inventoryByCategory returns true; a false
					// result throws the message above and leaves the category in place.
					jasdb.removeCategory(id);
					//refresh category
					refreshCategories();
					//refresh html
					RequestDispatcher rd = request.getRequestDispatcher("inventory.jsp");
					rd.forward(request, response);
				}
			}
	
			//process update category by category's id and new category and description
			else if (action.equals("updateCategory")) {
				String id = request.getParameter("id");
				String description = request.getParameter("description");
				String category = request.getParameter("category");
				// updateCategory takes id, category, description, which differs from the order the
				// parameters are read in above.
				jasdb.updateCategory(id, category, description);
				//refresh category, and the inventories that show its name
				refreshCategories();
				refreshInventories();
				//refresh html
				RequestDispatcher rd = request.getRequestDispatcher("inventory.jsp");
				rd.forward(request, response);
			}
	
			//process adding new inventory
			else if (action.equals("addInventory")) {
				String name = request.getParameter("name");
				String desc = request.getParameter("description");
				String cat = request.getParameter("category");
				String price = request.getParameter("price");
				String count = request.getParameter("count");
				// The category parameter goes to addInventory unchanged. updateInventory below
				// converts its category value with getCategoryID first.
				jasdb.addInventory(name, desc, cat, price, count);
				//refresh inventory
				refreshInventories();
				//refresh html
				RequestDispatcher rd = request.getRequestDispatcher("inventory.jsp");
				rd.forward(request, response);
			}
			
			//process removal of inventory from inventory's id
			else if (action.equals("removeInventory")) {
				String id = request.getParameter("id");
				jasdb.removeInventory(id);
				//refresh inventory
				refreshInventories();
				//refresh html
				RequestDispatcher rd = request.getRequestDispatcher("inventory.jsp");
				rd.forward(request, response);
			}
	
			//process updating inventory with inventory id, name, desc, category, price and quantity
			else if (action.equals("updateInventory")) {
				String id = request.getParameter("id");
				String name = request.getParameter("name");
				String desc = request.getParameter("description");
				String category = request.getParameter("category");
				String price = request.getParameter("price");
				String count = request.getParameter("count");
				
				// The update form's category value is the one inventory items return from
				// getCategory, as put into the Edit links below. getCategoryID turns it into the
				// id that updateInventory is given.
				String categoryID = jasdb.getCategoryID(category);
				
				jasdb.updateInventory(id, name, desc, categoryID, price, count);
				//refresh inventory
				refreshInventories();
				//refresh html
				RequestDispatcher rd = request.getRequestDispatcher("inventory.jsp");
				rd.forward(request, response);
			}
	
			//process cancel
			else if (action.equals("cancel")) {
				// Returns to the inventory page without reading any parameters or changing stored
				// data.
				RequestDispatcher rd = request.getRequestDispatcher("inventory.jsp");
				rd.forward(request, response);
			}
	
			//process add new user
			else if (action.equals("addUser")) {
				String userid = request.getParameter("userid");
				String password = request.getParameter("password");
				String name = request.getParameter("name");
				String role = request.getParameter("role");
				// When the user collection is empty, this runs without a logged-in session, which
				// is how the first user is created. Afterwards refreshUsers updates the list that
				// user.jsp reads.
				jasdb.addUser(userid, password, name, role);
				//refresh users
				refreshUsers();
				//refresh html
				RequestDispatcher rd = request.getRequestDispatcher("user.jsp");
				rd.forward(request, response);
			}
	
			//process removing user by user's id
			else if (action.equals("removeUser")) {
				String id = request.getParameter("id");
				jasdb.removeUser(id);
				//refresh users
				refreshUsers();
				//refresh html
				RequestDispatcher rd = request.getRequestDispatcher("user.jsp");
				rd.forward(request, response);
			}
	
			//process update user
			else if (action.equals("updateUser")) {
				String id = request.getParameter("id");
				String userid = request.getParameter("userid");
				String password = request.getParameter("password");
				String name = request.getParameter("name");
				String role = request.getParameter("role");
				// updateUser receives name before password, unlike addUser's userid, password,
				// name, role order; keep each call's order when changing either.
				jasdb.updateUser(id, userid, name, password, role);
				//refresh users
				refreshUsers();
				//refresh html
				RequestDispatcher rd = request.getRequestDispatcher("user.jsp");
				rd.forward(request, response);
			}
	
			//process action=logout
			else if (action.equals("logout")) {
				// logout() invalidates the session, so index.jsp is reached without userid or any
				// cached list. The userid cookie set at login is not touched here.
				logout();
				//Redirects to the initial page
				RequestDispatcher rd = request.getRequestDispatcher("index.jsp");
				rd.forward(request, response);
			}
			
			//process action=searchByName
			else if (action.equals("searchByName")) {
				String q = request.getParameter("name");
				
				// The search reads the session's inventory bean, not the database, so results
				// reflect the last refreshInventories call: a login with inventory, or an
				// inventory or category update.
				InventoryBean inventoryBean =(InventoryBean) mySession.getAttribute("inventories");
			
		        final InventoryItem[] items = inventoryBean.getInventories();
		        
		        // An empty hint means no row has been added yet; the first match also writes the
		        // table start and header row.
		        String hint = "";
		        
		        // Loop through all possible hint
		        if (q.length() > 0) {
		            for(int i=0; i < items.length; i++) {
		                //Find the matching word, ignoring case
		                if (items[i].getName().toLowerCase().contains(q.toLowerCase())) {
		                	
		                    // The first and later matches build the same row; only the first one
		                    // adds the opening table tag and the column headers in front of it.
		                    if (hint.equals(""))
		                    {
		                    	hint = "<br/><table class=\"main\">"; //main table class
		                        hint = hint.concat("<tr><th>Name</th><th>Category</th><th>Price</th><th>Count</th><th>Edit/Delete</th></tr>"); //columns
		                        hint = hint.concat("<tr>");
		                        hint = hint.concat("<td>" + escape(items[i].getName()) + "</td>");
		                        hint = hint.concat("<td>" + escape(items[i].getCategory()) + "</td>");
		                        hint = hint.concat("<td class='price'>$" + escape(items[i].getPrice()) + "</td>");
		                        hint = hint.concat("<td class='center'>" + escape(items[i].getCount()) + "</td>");
		                        // The Edit link carries every field, URL-encoded, as query values
		                        // so updateInventory.jsp can fill its form; the id is added
		                        // unencoded.
		                        hint = hint.concat("<td class='center'><a href=\"updateInventory.jsp?id="+items[i].getId()+
		                        		"&name="+encode(items[i].getName())+
		                        		"&description="+encode(items[i].getDescription())+
		                        		"&category="+encode(items[i].getCategory())+
		                        		"&price="+encode(items[i].getPrice())+
		                        		"&count="+encode(items[i].getCount())+
		                        		"\">Edit</a>"+
		                        		"/<a href=\"NoSQLService?action=removeInventory&id="+items[i].getId()+"\">Delete</a></td>");
		                        hint = hint.concat("</tr>");
		                    } else
		                    {
		                        hint = hint.concat("<tr>");
		                        hint = hint.concat("<td>" + escape(items[i].getName()) + "</td>");
		                        hint = hint.concat("<td>" + escape(items[i].getCategory()) + "</td>");
		                        hint = hint.concat("<td class='price'>$" + escape(items[i].getPrice()) + "</td>");
		                        hint = hint.concat("<td class='center'>" + escape(items[i].getCount()) + "</td>");
		                        hint = hint.concat("<td class='center'><a href=\"updateInventory.jsp?id="+items[i].getId()+
		                        		"&name="+encode(items[i].getName())+
		                        		"&description="+encode(items[i].getDescription())+
		                        		"&category="+encode(items[i].getCategory())+
		                        		"&price="+encode(items[i].getPrice())+
		                        		"&count="+encode(items[i].getCount())+
		                        		"\">Edit</a>"+
		                        		"/<a href=\"NoSQLService?action=removeInventory&id="+items[i].getId()+"\">Delete</a></td>");
		                        hint = hint.concat("</tr>");
		                    }
		                }
		            }
		            
		            // output html table if found entry of words
		            if (hint.equals(""))
		            {
		            	// With no matching item, the response is just the red "No match" text and
		            	// the two links.
		            	hint = "<b><font color=red>No match</font></b>";
		            	hint = hint.concat("<br/><a href=\"newInventory.jsp\">Add new Inventory</a>/<a href=\"NoSQLService?action=viewCategory\">View Category</a>");
		            }
		            else
		            {
		            	// The table is closed only when at least one row was added.
		            	hint = hint.concat("</table>");
		            	hint = hint.concat("<br/><a href=\"newInventory.jsp\">Add new Inventory</a>/<a href=\"NoSQLService?action=viewCategory\">View Category</a>");
		            }
		            
		            // write the result
		            out.println(hint);
		        }
			}
			
			//process action=searchByCategory
			else if (action.equals("searchByCategory")) {
				// Unlike the name search, this compares the category parameter to each item's
				// getCategory() exactly and with case, and it runs even when the parameter is
				// empty.
				String category = request.getParameter("category");
				
				InventoryBean inventoryBean =(InventoryBean) mySession.getAttribute("inventories");
			
		        final InventoryItem[] items = inventoryBean.getInventories();
		        
		        String hint = "";
		        
		        // Loop through all possible hint
		        for(int i=0; i < items.length; i++) {
	                //Find the matching category
	                if (category.equals(items[i].getCategory())) {
	                	
	                    // Same row scheme as the name search, except that this table uses
	                    // border='1' instead of class "main".
	                    if (hint.equals(""))
	                    {
	                    	hint = "<br/><table border='1'>";
	                        hint = hint.concat("<tr><th>Name</th><th>Category</th><th>Price</th><th>Count</th><th>Edit/Delete</th></tr>");
	                        hint = hint.concat("<tr>");
	                        hint = hint.concat("<td>" + escape(items[i].getName()) + "</td>");
	                        hint = hint.concat("<td>" + escape(items[i].getCategory()) + "</td>");
	                        hint = hint.concat("<td class='price'>$" + escape(items[i].getPrice()) + "</td>");
	                        hint = hint.concat("<td class='center'>" + escape(items[i].getCount()) + "</td>");
	                        hint = hint.concat("<td class='center'><a href=\"updateInventory.jsp?id="+items[i].getId()+
	                        		"&name="+encode(items[i].getName())+
	                        		"&description="+encode(items[i].getDescription())+
	                        		"&category="+encode(items[i].getCategory())+
	                        		"&price="+encode(items[i].getPrice())+
	                        		"&count="+encode(items[i].getCount())+
	                        		"\">Edit</a>"+
	                        		"/<a href=\"NoSQLService?action=removeInventory&id="+items[i].getId()+"\">Delete</a></td>");
	                        hint = hint.concat("</tr>");
	                    } else
	                    {
	                        hint = hint.concat("<tr>");
	                        hint = hint.concat("<td>" + escape(items[i].getName()) + "</td>");
	                        hint = hint.concat("<td>" + escape(items[i].getCategory()) + "</td>");
	                        hint = hint.concat("<td class='price'>$" + escape(items[i].getPrice()) + "</td>");
	                        hint = hint.concat("<td class='center'>" + escape(items[i].getCount()) + "</td>");
	                        hint = hint.concat("<td class='center'><a href=\"updateInventory.jsp?id="+items[i].getId()+
	                        		"&name="+encode(items[i].getName())+
	                        		"&description="+encode(items[i].getDescription())+
	                        		"&category="+encode(items[i].getCategory())+
	                        		"&price="+encode(items[i].getPrice())+
	                        		"&count="+encode(items[i].getCount())+
	                        		"\">Edit</a>"+
	                        		"/<a href=\"NoSQLService?action=removeInventory&id="+items[i].getId()+"\">Delete</a></td>");
	                        hint = hint.concat("</tr>");
	                    }
	                }
		        }//end for loop
		        
		        // output html table if found entry of words
	            if (hint.equals(""))
	            {
	            	// The same no-match output as the name search.
	            	hint = "<b><font color=red>No match</font></b>";
	            	hint = hint.concat("<br/><a href=\"newInventory.jsp\">Add new Inventory</a>/<a href=\"NoSQLService?action=viewCategory\">View Category</a>");
	            }
	            else
	            {
	            	hint = hint.concat("</table>");
	            	hint = hint.concat("<br/><a href=\"newInventory.jsp\">Add new Inventory</a>/<a href=\"NoSQLService?action=viewCategory\">View Category</a>");
	            }
	            
	            // write the result
	            out.println(hint);
			}
			
			else {
				// Any action value not matched above ends here, including a differently cased
				// known action, since every comparison uses equals.
				throw new JasDbException("action not support");
			}
		}
		catch(JasDbException e1) {
			// Several messages above include anchor markup; it is passed unchanged into the
			// Message bean for displayMessage.jsp.
			msgBean.setMessage(e1.getMessage());
			mySession.setAttribute("message",msgBean);
			RequestDispatcher rd = request.getRequestDispatcher("displayMessage.jsp");
			rd.forward(request, response);
		} 
		catch (Exception e) {
			// Any other Exception, such as JasDBStorageException or an I/O error from forwarding,
			// takes the same path. Its getMessage() may be null.
			msgBean.setMessage(e.getMessage());
			mySession.setAttribute("message",msgBean);
			RequestDispatcher rd = request.getRequestDispatcher("displayMessage.jsp");
			rd.forward(request, response);
		}
	}
	
	// private methods
	// method: update inventory
	private void refreshInventories() throws JasDbException, JasDBStorageException {
		// Reloads every inventory item through this request's connection into this request's bean.
		// It then replaces the "inventories" session attribute that both search actions read, so
		// jasdb and mySession must already be set by doPost.
		inventories.setInventories(jasdb.getInventory());
		mySession.setAttribute("inventories",inventories);
	}
	
	// method: update category
	private void refreshCategories() throws JasDbException, JasDBStorageException {
		// Same pattern for categories: a database reload, then the "categories" session attribute
		// is replaced.
		categories.setCategories(jasdb.getCategory());
		mySession.setAttribute("categories",categories);
	}
	
	// method: update user
	private void refreshUsers() throws JasDbException, JasDBStorageException {
		// Same pattern for users, replacing the "users" session attribute read by user.jsp.
		users.setUsers(jasdb.getUsers());
		mySession.setAttribute("users",users);
	}
	
	// method: escape a stored value for the html page
	private static String escape(String value) {
		// String.valueOf turns null into the text "null". "&" is replaced first so the entities
		// added after it are not escaped again; for example, Tom's <b> becomes Tom&#39;s
		// &lt;b&gt;.
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
	
	// method: encode a stored value for a link
	private static String encode(String value) throws UnsupportedEncodingException {
		// Form-style UTF-8 encoding: a space becomes "+" and "&" becomes "%26", so a value cannot
		// split the query string. Null is encoded as the text "null".
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}
	
	// method: logout
	private void logout() {
		jasdb = null;
		categories = null;
		inventories = null;
		// Invalidation drops every session attribute, including userid, so later requests have to
		// log in again before most actions are allowed.
		mySession.invalidate();
	}
}
