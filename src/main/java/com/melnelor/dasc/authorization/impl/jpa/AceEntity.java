/*
 * JPA entity linking a subject guid to a resource guid; the tests use user and role subjects with
 * function resources.
 */
package com.melnelor.dasc.authorization.impl.jpa;

import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.Data;

@Data
@Entity
public class AceEntity {

    @Id
    private String guid;
    private String subjectGuid;
    private String resourceGuid;
}
