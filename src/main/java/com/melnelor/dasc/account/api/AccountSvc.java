/*
 * Contract for changing a user's login password and, when asked, the sign password as well.
 */
package com.melnelor.dasc.account.api;

import com.melnelor.dcc.security.api.account.PwdChangeDTO;

public interface AccountSvc {

    void changePwd(PwdChangeDTO pwdChangeDTO, boolean changeSignPwd);
}
