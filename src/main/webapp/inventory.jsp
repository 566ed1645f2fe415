<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html xmlns="http://www.w3.org/1999/xhtml">
<head><title>CSC8711-Project 4</title><link rel="stylesheet" href="css/style.css" type="text/css"/></head>
<body><center>
<h3>Inventory</h3>
<form action="NoSQLService" method="get">
Name: <input type="text" name="name"/>
<input type="submit" name="action" value="searchByName" class="btnMouseOut"/>
</form>
<form action="NoSQLService" method="get">
Category: <select name="category">
<c:forEach var="cat" items="${categories.categories}"><option>${fn:escapeXml(cat.category)}</option></c:forEach>
</select>
<input type="submit" name="action" value="searchByCategory" class="btnMouseOut"/>
</form>
<table class="main">
<tr><th>Name</th><th>Category</th><th>Price</th><th>Count</th><th>Edit/Delete</th></tr>
<c:forEach var="item" items="${inventories.inventories}">
<c:url var="edit" value="updateInventory.jsp">
<c:param name="id" value="${item.id}"/><c:param name="name" value="${item.name}"/>
<c:param name="description" value="${item.description}"/><c:param name="category" value="${item.category}"/>
<c:param name="price" value="${item.price}"/><c:param name="count" value="${item.count}"/>
</c:url>
<tr><td>${fn:escapeXml(item.name)}</td><td>${fn:escapeXml(item.category)}</td><td class="price">$${fn:escapeXml(item.price)}</td><td class="center">${fn:escapeXml(item.count)}</td>
<td class="center"><a href="${edit}">Edit</a>/<a href="NoSQLService?action=removeInventory&id=${item.id}">Delete</a></td></tr>
</c:forEach>
</table>
<br/><a href="newInventory.jsp">Add new inventory</a>/<a href="newCategory.jsp">Add new category</a>/<a href="NoSQLService?action=viewCategory">View Category</a>/<a href="user.jsp">Users</a>
<form action="NoSQLService" method="post">
<input type="submit" name="action" value="logout" class="btnMouseOut"/>
</form>
</center></body></html>
