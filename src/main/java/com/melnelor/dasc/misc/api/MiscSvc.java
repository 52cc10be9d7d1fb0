/*
 * Maintenance operations: version lookup, in-place table rewrite, data consistency report, and
 * bulk password reset, conversion and check.
 */
package com.melnelor.dasc.misc.api;

public interface MiscSvc {

    String getVersion();

    void rewriteTable(String table, String identityColumn, String rewriteColumns);

    Object inspectErrorData();

    void initUserPwd(String pwd);

    String[] batchConvertAESPwd();

    String checkUserPwdWithoutChange();
}
