<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>模板</title></head>
<body><jsp:include page="/WEB-INF/jsp/common/top.jsp"/>
<c:if test="${command.templateId != 0}"><p>修改时只保存“处理命令”。</p></c:if>
<form action="edittemplate.htm" method="post"><input type="hidden" name="id" value="${command.templateId}"/>
<table border="1"><tr><td>名称</td><td><input type="text" name="name" value="<c:out value="${command.name}"/>"/></td></tr>
<tr><td>生成</td><td><label><input type="checkbox" name="needThumb" value="1"<c:if test="${command.needThumb == 1}"> checked</c:if>/>缩略图</label>
<label><input type="checkbox" name="needSource" value="1"<c:if test="${command.needSource == 1}"> checked</c:if>/>原图</label>
<label><input type="checkbox" name="needWap" value="1"<c:if test="${command.needWap == 1}"> checked</c:if>/>WAP图</label>
<label><input type="checkbox" name="needNormalWater" value="1"<c:if test="${command.needNormalWater == 1}"> checked</c:if>/>正常图加水印</label></td></tr>
<tr><td>缩略图 宽x高</td><td><input type="text" name="thumbWidth" value="${command.thumbWidth}" size="5"/>x<input type="text" name="thumbHeight" value="${command.thumbHeight}" size="5"/></td></tr>
<tr><td>正常图 宽x高</td><td><input type="text" name="normalWidth" value="${command.normalWidth}" size="5"/>x<input type="text" name="normalHeight" value="${command.normalHeight}" size="5"/></td></tr>
<tr><td>WAP图 宽x高</td><td><input type="text" name="wapWidth" value="${command.wapWidth}" size="5"/>x<input type="text" name="wapHeight" value="${command.wapHeight}" size="5"/></td></tr>
<tr><td>原图 宽x高</td><td><input type="text" name="sourceWidth" value="${command.sourceWidth}" size="5"/>x<input type="text" name="sourceHeight" value="${command.sourceHeight}" size="5"/></td></tr>
<tr><td>裁剪方式</td><td><input type="text" name="cropType" value="<c:out value="${command.cropType}"/>"/></td></tr>
<tr><td>水印位置</td><td><input type="text" name="watermarkPosition" value="<c:out value="${command.watermarkPosition}"/>"/></td></tr>
<tr><td>处理命令（逗号分隔）</td><td><input type="text" name="commands" value="<c:out value="${command.commands}"/>" size="60"/></td></tr>
</table><input type="submit" value="保存"/></form>
</body></html>
