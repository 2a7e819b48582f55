<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<p><a href="${ctx}/group/list.htm">图集</a> | <a href="${ctx}/category/list.htm">分类</a> | <a href="${ctx}/group/search_group.htm">图集查询</a>
| <a href="${ctx}/tag/list.htm">标签</a> | <a href="${ctx}/title/list.htm">标题</a> | <a href="${ctx}/config/list.htm">系统配置</a>
| <a href="${ctx}/template/list.htm">模板</a> | <a href="${ctx}/picsize/list.htm">图片尺寸</a> | <a href="${ctx}/type/list.htm">类型</a>
| <a href="${ctx}/log/list.htm">日志</a> | <a href="${ctx}/report/group.htm">报表</a> | <a href="${ctx}/auth/user_list.htm">权限</a>
| <a href="${ctx}/login/logout.htm">退出</a></p>
<c:if test="${not empty sessionScope.flash_notice}"><p><b><c:out value="${sessionScope.flash_notice}"/></b></p><c:remove var="flash_notice" scope="session"/></c:if>
