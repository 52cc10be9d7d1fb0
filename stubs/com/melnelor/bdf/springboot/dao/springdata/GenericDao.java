// Stand-in for the framework's GenericDao (not served by any registry): runs JPQL on the JPA EntityManager.
package com.melnelor.bdf.springboot.dao.springdata;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class GenericDao {

    @Autowired
    EntityManager entityManager;

    public <T> List<T> query(Class<T> clazz, String jpql) {
        return entityManager.createQuery(jpql, clazz).getResultList();
    }

    /**
     * 统计 "from X where ..." 形式的JPQL所查到的行数，参数按位置(?1, ?2 ...)传入
     */
    public long count(String jpql, Object... params) {
        TypedQuery<Long> query = entityManager.createQuery("select count(*) " + jpql, Long.class);
        for (int i = 0; i < params.length; i++) {
            query.setParameter(i + 1, params[i]);
        }
        return query.getSingleResult();
    }
}
