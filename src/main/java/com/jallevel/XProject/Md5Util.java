/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the 16-byte digest as lowercase hex. If the
 * algorithm or encoding lookup throws, the stack trace is printed and whatever was built so far is
 * returned.
 */
package com.jallevel.XProject;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util
{
    public static String getMd5(String str)
    {
        StringBuilder builder = new StringBuilder();
        try
        {
            // 拿到一个MD5转换器（如果想要SHA1参数换成”SHA1”）
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // 输入的字符串转换成字节数组
            messageDigest.update(str.getBytes("UTF-8"));
            // 转换并返回结果，也是字节数组，包含16个元素
            byte[] byteArray = messageDigest.digest();

            for (byte aByteArray : byteArray)
            {
                // Masking lifts a signed byte into 0–255, e.g. -1 becomes 255 ("ff"); a value
                // below 16 such as 10 gives the single digit "a", padded to "0a", so each byte
                // adds exactly two characters.
                int tempInt = aByteArray & 0xff;  // 将字节变成16进制形式
                String tempStr = Integer.toHexString(tempInt);
                if (tempStr.length() == 1)
                { // 1得到一位的进行补0操作
                    builder.append("0");
                }
                builder.append(tempStr);
            }
        } catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return builder.toString();
    }
}
