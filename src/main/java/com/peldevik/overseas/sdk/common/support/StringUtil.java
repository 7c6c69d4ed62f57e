/*
 * Static string helpers: extracting text between markers, testing for blank text, mapping
 * full-width characters to half-width, and checking for a short positive integer. They hold no
 * state. Most return a neutral value ("", true or false) on null input instead of throwing.
 */
package com.peldevik.overseas.sdk.common.support;

import java.util.regex.Pattern;

/**
 * 字符串工具类
 */
public class StringUtil {

	public static String substringBetween(String str, String open, String close) {
		try {
			if (str == null || "".equals(open) || !str.contains(open))
				return "";

			String temp = str.substring(str.indexOf(open) + open.length());

			// For example, ("a[b]c", "[", "]") gives "b". When close is absent, indexOf returns -1
			// and substring throws, which the catch turns into "".
			return temp.substring(0, temp.indexOf(close));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}


	/**
	 * 判断指定字符串是否不存在内容
	 * 
	 * @param str
	 * @return true：不存在内容，false：存在内容
	 */
	public static boolean isBlank(String str) {
		int strLen;
		if (str == null || (strLen = str.length()) == 0) {
			return true;
		}
		if ("".equals(str.trim())) {
			return true;
		}
		for (int i = 0; i < strLen; i++) {
			char c = str.charAt(i);
			if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 全角转半角
	 */
    public static String toHalfWidth(String input) {
    	
    	if ( input == null ) return null;
    	
    	char c[] = input.toCharArray();
    	
        for ( int i = 0; i < c.length; i ++ ) {
        	
            if ( c[i] == '\u3000' ) {
                c[i] = ' ';
            } else if ( c[i] > '\uFF00' && c[i] < '\uFF5F' ) {
                // 65248 is the offset between the full-width forms U+FF01–U+FF5E and ASCII, so
                // full-width 'Ａ' (U+FF21) becomes 'A' (U+0041).
                c[i] = (char) (c[i] - 65248);
            }
        }
        
        return new String(c);
    }
    
    /**  
     * 判断字符串是否为正整数 -- 正则  
     */   
    public static boolean isNumeric(String str) {
    	
    	if ( (str == null || "".equals(str)) ) return false;
    	
    	// At most four characters are allowed, so "9999" passes and "10000" fails; a leading '+'
    	// counts toward the four, and the pattern rejects zero and leading zeros.
    	if ( str.length() > 4 ) {
    		return false;
    	}

    	Pattern pattern = Pattern.compile("^\\+?[1-9][0-9]*$");

    	if ( pattern.matcher(str).matches() ) {
    		return true;
    	}

    	return false;
    }
	
}
