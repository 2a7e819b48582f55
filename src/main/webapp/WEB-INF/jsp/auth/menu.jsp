<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<p><a href="user_list.htm">用户</a> | <a href="role_list.htm">角色</a> | <a href="acl2.htm">整个系统的授权</a> | <a href="clearCache.htm">清管理员缓存</a></p>
<form action="acl2.htm">分类ID：<input type="text" name="resourceId"/><input type="submit" value="查看分类授权"/></form>
