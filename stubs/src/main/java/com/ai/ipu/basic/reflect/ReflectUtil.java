package com.ai.ipu.basic.reflect;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.reflect.MethodUtils;

/**
 * Stand-in for the maker's ipu-basic ReflectUtil, which no registry serves: only what ipu-nacos calls,
 * handed on to commons-beanutils and commons-lang3.
 */
public class ReflectUtil {

    /** The bean's property value; null when the bean has no such property. */
    public static Object getProperty(Object bean, String name) {
        try {
            return PropertyUtils.getProperty(bean, name);
        } catch (Exception e) {
            return null;
        }
    }

    /** Sets the property, converting a String to the property's type. */
    public static void setProperty(Object bean, String name, Object value) throws Exception {
        BeanUtils.setProperty(bean, name, value);
    }

    public static Object invokeMethod(Object object, String methodName, Object[] args) throws Exception {
        return MethodUtils.invokeMethod(object, methodName, args);
    }

    public static Object invokeStaticMethod(String className, String methodName, Object[] args) throws Exception {
        return MethodUtils.invokeStaticMethod(Class.forName(className), methodName, args);
    }
}
