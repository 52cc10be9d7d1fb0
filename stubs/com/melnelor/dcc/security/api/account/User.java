// Stand-in for the security API's User (not served by any registry): what MiscSvcImpl calls on it.
package com.melnelor.dcc.security.api.account;

public interface User {

    String getGuid();
}
