// Stand-in for the security API's PwdChangeDTO (not served by any registry).
package com.melnelor.dcc.security.api.account;

import lombok.Data;

@Data
public class PwdChangeDTO {

    private String userGuid;
    private String newLoginPwd;
    private String confirmLoginPwd;
    private String newSignPwd;
    private String confirmSignPwd;
}
