<html xmlns="http://www.w3.org/1999/xhtml">
<head><title>CSC8711-Project 4</title><link rel="stylesheet" href="css/style.css" type="text/css"/></head>
<body><center>
<h3>Login</h3>
<form action="NoSQLService" method="post">
User ID: <input type="text" name="userid"/><br/>
Password: <input type="password" name="password"/><br/>
<input type="submit" name="action" value="login" class="btnMouseOut"/>
</form>
<a href="user.jsp">Users</a>
</center></body></html>
