/*
 * JPA entity linking a managing user's guid to a realm's guid, one row per link.
 */
package com.melnelor.dasc.account.impl.jpa;

import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.Data;

@Data
@Entity
public class RealmManagerEntity {

    @Id
    private String guid;
    private String userGuid;
    private String realmGuid;
}
