<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>org.quademex.web</title><link rel="stylesheet" href="${cdnUrl}static/app.css"></head>
<body>
<p>ctx: [${ctx}]</p>
<p>baseUrl: ${baseUrl}</p>
<p>cdnUrl: ${cdnUrl}</p>
<p>locale: <%= org.quademex.web.ServletUtils.getLocale() %></p>
<p><a href="SetLocale/?locale=zh_CN&amp;refUrl=/">中文</a> | <a href="SetLocale/?locale=en_US&amp;refUrl=/">English</a></p>
<p><a href="admin/">admin</a></p>
</body>
</html>
