/*
 * JPA entity holding one stored password string, identified by its own guid.
 */
package com.melnelor.dasc.account.impl.jpa;

import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.Data;

@Data
@Entity
public class PwdHistoryEntity {

    @Id
    private String guid;
    private String pwd;
}
