/*
 * Spring Data repository for users keyed by guid, with a query for status-1 users typed as the
 * User interface and a default method that overwrites a stored user from a DTO.
 */
package com.melnelor.dasc.account.api;

import com.melnelor.dasc.account.impl.jpa.UserEntity;
import com.melnelor.dcc.security.api.account.User;
import com.melnelor.dcc.security.api.account.UserDTO;

import java.util.List;

import org.springframework.beans.BeanUtils;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface UserDmn extends JpaRepository<UserEntity, String> {

    /**
     * 状态正常(status = 1)的用户
     */
    @Query("from UserEntity where status = 1")
    List<User> findNormal();

    /**
     * 把DTO的属性写回同一guid的用户
     */
    default void modify(UserDTO userDTO) {
        // Throws NoSuchElementException when no user has the DTO's guid, so nothing is copied or
        // saved.
        UserEntity user = findById(userDTO.getGuid()).orElseThrow();
        // Copies every same-named property, nulls included, so a null in the DTO clears the stored
        // field; status and signPwd have no DTO counterpart and keep their values.
        BeanUtils.copyProperties(userDTO, user);
        save(user);
    }
}
