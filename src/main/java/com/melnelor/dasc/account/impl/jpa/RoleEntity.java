/*
 * JPA entity for a role, identified by guid, with a parentGuid reference.
 */
package com.melnelor.dasc.account.impl.jpa;

import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.Data;

@Data
@Entity
public class RoleEntity {

    @Id
    private String guid;
    private String parentGuid;
}
