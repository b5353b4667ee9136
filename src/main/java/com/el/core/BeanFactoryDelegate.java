package com.el.core;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.util.ClassUtils;

/**
 * Creates beans of classes given by name.
 */
public class BeanFactoryDelegate {

  /**
   * @return an instance of the class, created and autowired by the bean factory
   */
  public Object createBean(String className, AutowireCapableBeanFactory beanFactory) throws ClassNotFoundException {
    return beanFactory.createBean(ClassUtils.forName(className, ClassUtils.getDefaultClassLoader()));
  }
}
