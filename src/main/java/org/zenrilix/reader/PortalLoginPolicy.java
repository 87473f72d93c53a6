/*
 * Checks and page scripts for the portal's login form. PROBE reports the form's shape as JSON,
 * accepts compares that report with the expected page through binding, and submitScript fills and
 * submits the form only if the same form is still there. account and password bound what may be
 * filled in.
 */
package org.zenrilix.reader;

import java.net.URI;
import java.util.Locale;

import org.json.JSONObject;

final class PortalLoginPolicy {
    /**
     * Returns '{}' when neither form id is present. challenge is true when any visible input other
     * than username, password or a hidden, submit, button, checkbox or radio type exists. error is
     * true when a visible error element has text.
     */
    static final String PROBE = "(function(){var f=document.querySelector('form#loginForm,"
            + "form#casLoginForm');if(!f)return '{}';var visible=function(e){return !!(e.offsetWidth"
            + "||e.offsetHeight||e.getClientRects().length)};var extra=Array.prototype.some.call"
            + "(f.querySelectorAll('input'),function(e){return visible(e)&&['hidden','submit',"
            + "'button','checkbox','radio'].indexOf(e.type)<0&&e.name!=='username'&&"
            + "e.name!=='password'});var err=Array.prototype.some.call(document.querySelectorAll"
            + "('.error,.errors,#msg,#errorMsg,.alert-danger'),function(e){return visible(e)&&"
            + "e.textContent.trim().length>0});return JSON.stringify({page:location.href,"
            + "action:f.action,id:f.id,method:f.method,users:f.querySelectorAll('input[name=username]').length,"
            + "passwords:f.querySelectorAll('input[name=password][type=password]').length,"
            + "execution:!!f.querySelector('input[name=execution]'),"
            + "event:!!f.querySelector('input[name=_eventId]'),challenge:extra,error:err});})()";

    static String binding(String value) {
        try {
            URI uri = URI.create(value);
            // The URL must be https with a host, no user info, no fragment, and no port other than
            // 443.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getUserInfo() != null || uri.getFragment() != null
                    || uri.getPort() != -1 && uri.getPort() != 443)
                throw new IllegalArgumentException();
            String path = uri.getRawPath();
            if (path == null || !path.endsWith("/login")) throw new IllegalArgumentException();
            return "https://" + uri.getHost().toLowerCase(Locale.ROOT) + path;
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("需要已识别的 HTTPS 统一认证登录页");
        }
    }

    static boolean accepts(String current, String expected, String id, String method,
                           int users, int passwords, boolean execution, boolean event) {
        try {
            // A page that fails binding yields false. The form also needs POST, exactly one
            // username field and one password field, and both execution and _eventId inputs.
            return binding(current).equals(binding(expected)) &&
                    ("loginForm".equals(id) || "casLoginForm".equals(id)) &&
                    "post".equalsIgnoreCase(method) && users == 1 && passwords == 1 && execution && event;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    static String account(String value, String expected) {
        // The value is trimmed before the comparison, so it must equal expected exactly once
        // trimmed.
        String result = value == null ? "" : value.trim();
        if (result.isEmpty() || result.length() > 128 || !result.equals(expected))
            throw new IllegalArgumentException("请使用当前选择的门户学工号");
        return result;
    }

    static String password(String value) {
        // Passwords are not trimmed and must be 1 to 1024 characters long.
        if (value == null || value.isEmpty() || value.length() > 1024)
            throw new IllegalArgumentException("请输入门户密码");
        return value;
    }

    static String submitScript(String page, String action, String id, String account, String password) {
        // Every inserted value goes through JSONObject.quote, so it becomes a JavaScript string
        // literal. The script returns false without filling anything if the URL, action, method,
        // field counts or submit button differ, or if extra visible inputs appear. It fires input
        // and change events so the page's own scripts see the values.
        return "(function(){var f=document.getElementById(" + JSONObject.quote(id) + ");"
                + "if(location.href!==" + JSONObject.quote(page) + "||!f||f.action!=="
                + JSONObject.quote(action) + "||f.method.toLowerCase()!=='post')return false;"
                + "var u=f.querySelectorAll('input[name=username]'),p=f.querySelectorAll("
                + "'input[name=password][type=password]');if(u.length!==1||p.length!==1)return false;"
                + "var b=f.querySelector('button[type=submit],input[type=submit]');"
                + "if(!b||b.hasAttribute('formaction')||b.disabled)return false;"
                + "var extra=Array.prototype.some.call(f.querySelectorAll('input'),function(e){"
                + "return !!(e.offsetWidth||e.offsetHeight||e.getClientRects().length)&&"
                + "['hidden','submit','button','checkbox','radio'].indexOf(e.type)<0&&"
                + "e.name!=='username'&&e.name!=='password'});if(extra)return false;"
                + "u[0].value=" + JSONObject.quote(account) + ";p[0].value=" +
                JSONObject.quote(password) + ";[u[0],p[0]].forEach(function(e){"
                + "e.dispatchEvent(new Event('input',{bubbles:true}));e.dispatchEvent("
                + "new Event('change',{bubbles:true}))});b.click();return true;})()";
    }
}
