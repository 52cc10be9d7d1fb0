/*
 * JPA entity linking a role guid to a member guid; the tests use both user and role guids as
 * members.
 */
package com.melnelor.dasc.account.impl.jpa;

import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.Data;

@Data
@Entity
public class RoleMemberEntity {

    @Id
    private String guid;
    private String roleGuid;
    private String memberGuid;
}
