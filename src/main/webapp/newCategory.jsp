<html xmlns="http://www.w3.org/1999/xhtml">
<head><title>CSC8711-Project 4</title><link rel="stylesheet" href="css/style.css" type="text/css"/></head>
<body><center>
<h3>New category</h3>
<form action="NoSQLService" method="post">
Category: <input type="text" name="category"/><br/>
Description: <input type="text" name="description"/><br/>
<input type="submit" name="action" value="addCategory" class="btnMouseOut"/>
<input type="submit" name="action" value="cancel" class="btnMouseOut"/>
</form>
</center></body></html>
