/*
 * JPA entity for a realm, carrying only its guid identifier.
 */
package com.melnelor.dasc.account.impl.jpa;

import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.Data;

@Data
@Entity
public class RealmEntity {

    @Id
    private String guid;
}
