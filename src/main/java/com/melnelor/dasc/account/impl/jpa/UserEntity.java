/*
 * JPA entity for a user, exposed through the User interface, whose getGuid comes from Lombok's
 * getter. Login and sign passwords hold the prefixed form, and reservedStr1 holds the bare MD5 hex
 * written alongside the login password.
 */
package com.melnelor.dasc.account.impl.jpa;

import com.melnelor.dcc.security.api.account.User;

import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.Data;

@Data
@Entity
public class UserEntity implements User {

    @Id
    private String guid;
    private String userName;
    private String loginName;
    private String loginPwd;
    private String signPwd;
    private String reservedStr1;
    private Integer status;
}
