package com.melnelor.dasc.account.impl;

import com.melnelor.dasc.account.api.SyncUserSvc;

import org.springframework.stereotype.Service;

/**
 * Registers the method-less SyncUserSvc as a Spring service bean.
 */
@Service
public class SyncUserSvcImpl implements SyncUserSvc {
}
