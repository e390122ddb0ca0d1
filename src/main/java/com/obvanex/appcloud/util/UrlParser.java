/*
 * Static helpers for comparing and picking apart url strings. baseUrl and parseQuery both trim and
 * lower-case the url and split it on ?. isSameUrl builds on them by comparing the part before ?
 * and then the query parameters the two urls share. extractDomain pulls out a host with regexes.
 */
package com.obvanex.appcloud.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Url解析器，包含多个静态方法，用于URL解析。
 *
 */
public final class UrlParser {

    // 获取URL中?之前的部分
    private static String baseUrl(String url) {
        url = url.trim().toLowerCase();
        // Only the text before the first ? is kept.
        String[] segs = url.split("[?]");
        if (url.length() <= 0 || segs.length <= 0 || segs[0] == null)
            return null;
        return segs[0];

    }

    /**
     * 获取URL参数Map
     *
     * @param url
     * @return
     */
    public static Map<String, String> parseQuery(String url) {
        Map<String, String> heads = new HashMap<String, String>();
        String queryStr = null;
        url = url.trim().toLowerCase();
        String[] segs = url.split("[?]");
        // Only the text between the first and second ? is read as the query.
        if (url.length() > 1 && segs.length > 1 && segs[1] != null)
            queryStr = segs[1];
        if (queryStr != null) {
            String[] nameAndValues = queryStr.split("[&]");
            for (String element : nameAndValues) {
                // An item such as b=1=2 keeps just b=1, and an item with no value maps its name to
                // an empty string, e.g. a?b=1&c gives b=1 and c empty.
                String[] nv = element.split("[=]");
                if (nv.length > 1) {
                    heads.put(nv[0], nv[1]);
                } else if (nv[0] != "") {
                    heads.put(nv[0], "");
                }
            }
        }

        return heads;
    }

    /**
     * 是否是同一URL.
     *
     * @param url1
     * @param url2
     * @return
     */
    public static boolean isSameUrl(String url1, String url2) {
        if (url1 == null || url1.length() == 0)
            return false;
        if (url2 == null || url2.length() == 0)
            return false;
        String burl1 = baseUrl(url1);
        String burl2 = baseUrl(url2);
        // Both sides were lower-cased, so case never matters here, parameter values included.
        if (burl1.equals(burl2)) {
            Map<String, String> params1 = parseQuery(url1);
            Map<String, String> params2 = parseQuery(url2);
            for (Map.Entry<String, String> entry: params1.entrySet()) {
                String key = entry.getKey();
                String val = entry.getValue();
                // Only keys present in both urls are compared, so a?x=1 and a?y=2 count as the
                // same url, while a?x=1 and a?x=2 do not.
                if (params2.containsKey(key)) {
                    if (!params2.get(key).equals(val)) {
                        return false;
                    }
                }
            }

            return true;
        }

        return false;
    }
    
       /**
     * 获取用户的域名
     * 
     * @param url
     * @return
     */
    public static String extractDomain(String url){        
        String domain = null;
        try{
            //handle case of like www.taobao.com; and return like taobao.com
            Pattern pattern = Pattern.compile("(?<=http://|https://|\\.)[^.]*?\\.(com|cn|net|org|biz|info|cc|tv)", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(url);  
            matcher.find(); 
            // When find matched nothing, group throws IllegalStateException, which moves on to the
            // ip:port pattern. A null url also ends up in the catch.
            domain = matcher.group();
        }catch(Exception e){
            try{
                //handle case of like "ip:port"
                Pattern pattern = Pattern.compile("(?<=http://|https://|\\.)([0-9]+)\\.([0-9]+)\\.([0-9]+)\\.([0-9]+)\\:([0-9]+)", Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(url);  
                matcher.find(); 
                domain = matcher.group();
            }catch(Exception ex){
                // 无法匹配时返回null
            }
        }
        
        // Null when neither pattern matched.
        return domain;

    }    
    /**
     * URL字串是否有值.
     *
     * @param url
     * @return
     */
    public static boolean isNonEmpty(String url) {
        // Whitespace alone still counts as a value.
        if (url == null || url.length() <= 0)
            return false;
        return true;
    }

}
