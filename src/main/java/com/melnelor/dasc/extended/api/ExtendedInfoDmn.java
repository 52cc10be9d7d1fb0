/*
 * Empty Spring component bean with no state or methods.
 */
package com.melnelor.dasc.extended.api;

import org.springframework.stereotype.Component;

@Component
public class ExtendedInfoDmn {
}
