// Stand-in for the framework's BeanUtil (not served by any registry): field lookup with Spring's ReflectionUtils.
package com.melnelor.bdf.util.base;

import java.lang.reflect.Field;

import org.springframework.util.ReflectionUtils;

public class BeanUtil {

    /**
     * 按名称在类及其父类中查找属性，并设为可访问
     */
    public static Field getField(Class<?> clazz, String name) {
        Field field = ReflectionUtils.findField(clazz, name);
        ReflectionUtils.makeAccessible(field);
        return field;
    }
}
