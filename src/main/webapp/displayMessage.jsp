<html xmlns="http://www.w3.org/1999/xhtml">
<head><title>CSC8711-Project 4</title><link rel="stylesheet" href="css/style.css" type="text/css"/></head>
<body><center>
<b>${message.message}</b><br/>
<a href="inventory.jsp">View inventory</a>/<a href="index.jsp">Login</a>
</center></body></html>
