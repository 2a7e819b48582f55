<%@ page contentType="text/plain; charset=UTF-8" pageEncoding="UTF-8" %><% response.setStatus((Integer) request.getAttribute("code")); %>${code}
