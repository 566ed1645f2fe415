<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html xmlns="http://www.w3.org/1999/xhtml">
<head><title>CSC8711-Project 4</title><link rel="stylesheet" href="css/style.css" type="text/css"/></head>
<body><center>
<h3>Update inventory</h3>
<form action="NoSQLService" method="post">
<input type="hidden" name="id" value="${param.id}"/>
Name: <input type="text" name="name" value="${param.name}"/><br/>
Description: <input type="text" name="description" value="${param.description}"/><br/>
Category: <select name="category">
<c:forEach var="cat" items="${categories.categories}"><option ${cat.category == param.category ? 'selected' : ''}>${cat.category}</option></c:forEach>
</select><br/>
Price: <input type="text" name="price" value="${param.price}"/><br/>
Count: <input type="text" name="count" value="${param.count}"/><br/>
<input type="submit" name="action" value="updateInventory" class="btnMouseOut"/>
<input type="submit" name="action" value="cancel" class="btnMouseOut"/>
</form>
</center></body></html>
