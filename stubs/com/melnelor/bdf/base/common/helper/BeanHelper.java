// Stand-in for the framework's BeanHelper (not served by any registry): copies beans with Spring's BeanUtils.
package com.melnelor.bdf.base.common.helper;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.BeanUtils;

public class BeanHelper {

    public static <T> List<T> copyProperties(List<?> sources, Class<T> targetClass) {
        List<T> targets = new ArrayList<>();
        for (Object source : sources) {
            T target = BeanUtils.instantiateClass(targetClass);
            BeanUtils.copyProperties(source, target);
            targets.add(target);
        }
        return targets;
    }
}
