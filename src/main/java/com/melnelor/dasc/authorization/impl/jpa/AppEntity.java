/*
 * JPA entity for an application, carrying only its guid identifier.
 */
package com.melnelor.dasc.authorization.impl.jpa;

import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.Data;

@Data
@Entity
public class AppEntity {

    @Id
    private String guid;
}
