// Stand-in for the security API's UserDTO (not served by any registry).
package com.melnelor.dcc.security.api.account;

import lombok.Data;

@Data
public class UserDTO implements User {

    private String guid;
    private String userName;
    private String loginName;
    private String loginPwd;
    private String reservedStr1;
}
