<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>编辑分类</title></head>
<body><jsp:include page="/WEB-INF/jsp/common/top.jsp"/>
<h2>${command.categoryId == 0 ? '新建分类' : '编辑分类'}</h2>
<form action="editcategory.htm" method="post"><input type="hidden" name="id" value="${command.categoryId}"/><input type="hidden" name="parentId" value="${command.parentId}"/>
<table border="1">
<tr><td>编码</td><td><input type="text" name="code" value="<c:out value="${command.code}"/>"/></td></tr>
<tr><td>名称</td><td><input type="text" name="name" value="<c:out value="${command.name}"/>"/></td></tr>
<tr><td>标题</td><td><input type="text" name="title" value="<c:out value="${command.title}"/>" size="60"/></td></tr>
<tr><td>关键字</td><td><input type="text" name="keyword" value="<c:out value="${command.keyword}"/>" size="60"/></td></tr>
<tr><td>描述</td><td><textarea name="description" rows="4" cols="60"><c:out value="${command.description}"/></textarea></td></tr>
<tr><td>页面模板</td><td><select name="htmlTemplateId"><option value="0"></option><c:forEach var="t" items="${htmlTemplateList}">
<option value="${t.htmlTemplateId}" ${t.htmlTemplateId == command.htmlTemplateId ? 'selected' : ''}><c:out value="${t.name}"/></option></c:forEach></select></td></tr>
<tr><td>图片模板</td><td><select name="defaultTemplateId"><option value="0"></option><c:forEach var="t" items="${templateList}">
<option value="${t.templateId}" ${t.templateId == command.defaultTemplateId ? 'selected' : ''}><c:out value="${t.name}"/></option></c:forEach></select>
<c:out value="${template_name}"/></td></tr>
<tr><td>计数</td><td><input type="text" name="counter" value="${command.counter}"/></td></tr>
</table>
<input type="submit" value="保存"/> <a href="list.htm?id=${command.parentId}">返回</a></form>
</body></html>
