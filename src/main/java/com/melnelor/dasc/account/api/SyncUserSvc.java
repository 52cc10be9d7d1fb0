/*
 * Interface with no methods; SyncUserSvcImpl registers it as a Spring bean.
 */
package com.melnelor.dasc.account.api;

public interface SyncUserSvc {
}
