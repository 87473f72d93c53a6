// Stand-in for the SDK's page scripts: the SSO script put into a page, and the calls into it.
package com.garsadex.sdk.sso.web;

import org.json.JSONObject;

public final class Garsadex_a {

    /** Reports the page's controls through the garsadexSsoJs bridge, in chunks, and fills and presses them. */
    private static final String CORE = "(function(){if(window.__gsso)return;"
            + "var B=window.garsadexSsoJs,S=window.__gsso={watch:false,controls:[],seq:0,timer:0};"
            + "function code(e){if(!e.getAttribute('data-gsso'))e.setAttribute('data-gsso','g'+(++S.seq));"
            + "return e.getAttribute('data-gsso');}"
            + "function kind(e){var t=e.tagName.toLowerCase(),y=(e.type||'').toLowerCase();"
            + "if(y=='hidden')return null;if(t=='select')return 'listview';if(y=='checkbox')return 'checkbox';"
            + "if(y=='radio')return 'radiobutton';if(t=='button'||t=='a'||y=='submit'||y=='button'||y=='image')"
            + "return 'button';if(t=='input'||t=='textarea')return 'edittext';return null;}"
            + "S.find=function(id,t){if(t==0)return document.getElementById(id);"
            + "if(t==1)return document.getElementsByName(id)[0];"
            + "return document.querySelector('[data-gsso=\"'+id+'\"]');};"
            + "S.send=function(token){var l=[],a=document.querySelectorAll('input,textarea,select,button,a');"
            + "for(var i=0;i<a.length;i++){var e=a[i],k=kind(e);if(!k)continue;var r=e.getBoundingClientRect();"
            + "l.push({code:code(e),key:e.name||'',id:e.id||'',tag:e.tagName.toLowerCase(),type:k,"
            + "rect:[r.left,r.top,r.width,r.height]});}"
            + "var s=JSON.stringify({url:location.href,elements:l});B.onHierarchyStart(token);"
            + "for(var j=0;j<s.length;j+=4000)B.onHierarchyChunk(token,s.substr(j,4000));"
            + "B.onHierarchyEnd(token);return l.length;};"
            + "function fire(e,n){e.dispatchEvent(new Event(n,{bubbles:true}));}"
            + "S.click=function(id,t,a){var e=S.find(id,t);if(!e)return false;"
            + "if(a=='submit'&&e.form)e.form.submit();else e.click();return true;};"
            + "S.set=function(id,t,v){var e=S.find(id,t);if(!e)return false;e.focus();e.value=v;"
            + "fire(e,'input');fire(e,'change');return true;};"
            + "S.select=function(id,t,c){var e=S.find(id,t);if(!e)return false;e.checked=c;fire(e,'change');"
            + "return true;};"
            + "document.addEventListener('input',function(v){var e=v.target;if(!S.watch||!e.tagName)return;"
            + "for(var i=0;i<S.controls.length;i++){var c=S.controls[i];"
            + "if(c.custom&&S.find(c.id,c.id_type)===e){B.onCustomData(code(e),e.name||'',e.id||'',"
            + "e.tagName.toLowerCase(),c.key,e.value);return;}}},true);"
            + "new MutationObserver(function(){B.onHierarchyChanged();clearTimeout(S.timer);"
            + "S.timer=setTimeout(function(){S.send('change');},300);})"
            + ".observe(document.documentElement,{childList:true,subtree:true});})();";

    private Garsadex_a() {
    }

    /** Asks the page for a report of its controls under the given token; answers their count. */
    public static String Garsadex_a(String token) {
        return "window.__gsso?window.__gsso.send(" + JSONObject.quote(token) + "):0";
    }

    public static String Garsadex_a(String id, int idType, String action) {
        return "window.__gsso&&window.__gsso.click(" + JSONObject.quote(id) + "," + idType + ","
                + JSONObject.quote(action) + ")";
    }

    /** The value is already a script string literal. */
    public static String Garsadex_b(String id, int idType, String value) {
        return "window.__gsso&&window.__gsso.set(" + JSONObject.quote(id) + "," + idType + "," + value + ")";
    }

    public static String Garsadex_a(String id, int idType, boolean checked) {
        return "window.__gsso&&window.__gsso.select(" + JSONObject.quote(id) + "," + idType + "," + checked + ")";
    }

    /** Starts reporting what the user types into custom controls. */
    public static String Garsadex_a() {
        return "window.__gsso&&(window.__gsso.watch=true)";
    }

    public static String Garsadex_b() {
        return "window.__gsso&&(window.__gsso.watch=false)";
    }

    public static String Garsadex_c() {
        return CORE;
    }

    /** Hands the page its SSO controls (a JSON array) and asks for a first report under the token. */
    public static String Garsadex_a(String controls, String token) {
        return "window.__gsso&&(window.__gsso.controls=" + controls + ",window.__gsso.send("
                + JSONObject.quote(token) + "))";
    }
}
