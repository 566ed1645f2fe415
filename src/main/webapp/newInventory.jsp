<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html xmlns="http://www.w3.org/1999/xhtml">
<head><title>CSC8711-Project 4</title><link rel="stylesheet" href="css/style.css" type="text/css"/></head>
<body><center>
<h3>New inventory</h3>
<form action="NoSQLService" method="post">
Name: <input type="text" name="name"/><br/>
Description: <input type="text" name="description"/><br/>
Category: <select name="category">
<c:forEach var="cat" items="${categories.categories}"><option>${fn:escapeXml(cat.category)}</option></c:forEach>
</select><br/>
Price: <input type="text" name="price"/><br/>
Count: <input type="text" name="count"/><br/>
<input type="submit" name="action" value="addInventory" class="btnMouseOut"/>
<input type="submit" name="action" value="cancel" class="btnMouseOut"/>
</form>
</center></body></html>
