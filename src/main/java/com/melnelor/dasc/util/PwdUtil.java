/*
 * Password helpers that tag a stored password with its algorithm in a {NAME} prefix, read that tag
 * back, and compute MD5 hex.
 */
package com.melnelor.dasc.util;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.DigestUtils;

@Component
public class PwdUtil {

    private static final String STRATEGY = "MD5";

    /**
     * 密文前缀{NAME}所标的算法；没有前缀的是旧的AES密文
     */
    public String getPwdAlgorithm(String pwd) {
        // For example, "{MD5}ab" gives "MD5", "{}x" gives an empty name, and "{x" or untagged text
        // falls through to "AES"; a null pwd throws NullPointerException.
        if (pwd.startsWith("{") && pwd.contains("}")) {
            return StringUtils.substringBetween(pwd, "{", "}");
        }
        return "AES";
    }

    /**
     * 按当前密码策略生成密文
     */
    public String encryptByStrategy(String plainPwd) {
        // Always yields "{MD5}" plus 32 lowercase hex chars, which getPwdAlgorithm reads back as
        // MD5.
        return "{" + STRATEGY + "}" + md5(plainPwd);
    }

    public String md5(String plainPwd) {
        // Hashes the UTF-8 bytes, so non-ASCII passwords give the same hex on every platform; a
        // null argument throws.
        return DigestUtils.md5DigestAsHex(plainPwd.getBytes(StandardCharsets.UTF_8));
    }
}
