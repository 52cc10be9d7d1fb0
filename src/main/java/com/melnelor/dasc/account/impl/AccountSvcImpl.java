/*
 * Validates a password change request, then writes hashed passwords onto the stored user inside
 * one transaction. Both checks run before the user is loaded, so a refused request touches
 * nothing. The loaded user is a managed JPA entity, so the setters are written on commit without a
 * save call.
 */
package com.melnelor.dasc.account.impl;

import com.melnelor.dasc.account.api.AccountSvc;
import com.melnelor.dasc.account.api.UserDmn;
import com.melnelor.dasc.account.impl.jpa.UserEntity;
import com.melnelor.dasc.util.PwdUtil;
import com.melnelor.dcc.security.api.account.PwdChangeDTO;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AccountSvcImpl implements AccountSvc {

    @Autowired
    UserDmn userDmn;

    @Autowired
    PwdUtil pwdUtil;

    /**
     * 修改登录密码，changeSignPwd为true时同时修改签名密码；密码为空或与确认密码不一致时拒绝，不做任何修改
     */
    @Override
    @Transactional
    public void changePwd(PwdChangeDTO pwdChangeDTO, boolean changeSignPwd) {
        checkPwd(pwdChangeDTO.getNewLoginPwd(), pwdChangeDTO.getConfirmLoginPwd());
        if (changeSignPwd) {
            checkPwd(pwdChangeDTO.getNewSignPwd(), pwdChangeDTO.getConfirmSignPwd());
        }
        // A guid that matches no user throws NoSuchElementException, and the transaction rolls
        // back.
        UserEntity user = userDmn.findById(pwdChangeDTO.getUserGuid()).orElseThrow();
        // The login password is stored in prefixed form, e.g. "{MD5}" plus 32 hex chars, and
        // reservedStr1 gets the bare hex of the same password.
        user.setLoginPwd(pwdUtil.encryptByStrategy(pwdChangeDTO.getNewLoginPwd()));
        user.setReservedStr1(pwdUtil.md5(pwdChangeDTO.getNewLoginPwd()));
        if (changeSignPwd) {
            user.setSignPwd(pwdUtil.encryptByStrategy(pwdChangeDTO.getNewSignPwd()));
        }
    }

    void checkPwd(String pwd, String confirmPwd) {
        // Blank covers null, empty and whitespace-only input, so " " is refused; a non-blank pwd
        // with a null confirmation fails the equals check.
        if (StringUtils.isBlank(pwd) || !pwd.equals(confirmPwd)) {
            throw new IllegalArgumentException("密码为空或与确认密码不一致");
        }
    }
}
