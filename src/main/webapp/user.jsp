<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html xmlns="http://www.w3.org/1999/xhtml">
<head><title>CSC8711-Project 4</title><link rel="stylesheet" href="css/style.css" type="text/css"/></head>
<body><center>
<h3>Users</h3>
<c:forEach var="user" items="${users.users}">
<form action="NoSQLService" method="post">
<input type="hidden" name="id" value="${user.id}"/>
<input type="text" name="userid" value="${fn:escapeXml(user.userid)}"/>
<input type="text" name="name" value="${fn:escapeXml(user.name)}"/>
<input type="password" name="password" placeholder="unchanged"/>
<input type="text" name="role" value="${fn:escapeXml(user.role)}"/>
<input type="submit" name="action" value="updateUser" class="btnMouseOut"/>
<a href="NoSQLService?action=removeUser&id=${user.id}">Delete</a>
</form>
</c:forEach>
<h3>New user</h3>
<form action="NoSQLService" method="post">
User ID: <input type="text" name="userid"/><br/>
Password: <input type="password" name="password"/><br/>
Name: <input type="text" name="name"/><br/>
Role: <input type="text" name="role"/><br/>
<input type="submit" name="action" value="addUser" class="btnMouseOut"/>
</form>
<a href="inventory.jsp">View inventory</a>/<a href="index.jsp">Login</a>
</center></body></html>
