<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html xmlns="http://www.w3.org/1999/xhtml">
<head><title>CSC8711-Project 4</title><link rel="stylesheet" href="css/style.css" type="text/css"/></head>
<body><center>
<h3>Update category</h3>
<form action="NoSQLService" method="post">
<input type="hidden" name="id" value="${fn:escapeXml(param.id)}"/>
Category: <input type="text" name="category" value="${fn:escapeXml(param.category)}"/><br/>
Description: <input type="text" name="description" value="${fn:escapeXml(param.description)}"/><br/>
<input type="submit" name="action" value="updateCategory" class="btnMouseOut"/>
<input type="submit" name="action" value="cancel" class="btnMouseOut"/>
</form>
</center></body></html>
