package com.landetia.vsoweb;

import java.util.Properties;

import javax.persistence.spi.PersistenceProvider;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.orm.jpa.JpaVendorAdapter;

/**
 * Example host: starts a Spring context on WxSpringJpaProviderConfig, whose environment takes the
 * -D system properties, and prints what its three beans hold.
 */
public class JpaProviderExample {

  public static void main(String[] args) {
    try (AnnotationConfigApplicationContext context =
        new AnnotationConfigApplicationContext(WxSpringJpaProviderConfig.class)) {
      System.out.println("JpaVendorAdapter: " + context.getBean(JpaVendorAdapter.class).getJpaPropertyMap());
      System.out.println("PersistenceProvider: " + context.getBean(PersistenceProvider.class).getClass().getName());
      System.out.println("JpaProperties: "
          + context.getBean(WxSpringJpaProviderConfig.JPA_PROPERTIES, Properties.class));
    }
  }
}
