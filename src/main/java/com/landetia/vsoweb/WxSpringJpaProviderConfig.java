package com.landetia.vsoweb;

import java.util.Map;
import java.util.Properties;

import javax.persistence.spi.PersistenceProvider;

import org.hibernate.jpa.HibernatePersistenceProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.AbstractEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.orm.jpa.JpaVendorAdapter;
import org.springframework.orm.jpa.vendor.Database;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;

@Configuration
public class WxSpringJpaProviderConfig {

  public static final String JPA_PROPERTIES = "JpaProperties";

  /**
   * JPA configuration.
   * 
   * @param environment application properties
   * @return - The JpaVendorAdapter
   * 
   */
  @Bean
  public JpaVendorAdapter jpaVendorAdapter(Environment environment) {

    HibernateJpaVendorAdapter jpaVendorAdapter = new HibernateJpaVendorAdapter();
    jpaVendorAdapter.setDatabasePlatform(environment.getProperty(DATASOURCE_VENDOR_DATABASE_PLATFORM_KEY));
    // Unset means false. A value that cannot be converted to Boolean fails at startup.
    jpaVendorAdapter.setGenerateDdl(environment.getProperty(DATASOURCE_VENDOR_GENERATE_DDL_KEY, Boolean.class, false));
    jpaVendorAdapter.setShowSql(environment.getProperty(DATASOURCE_VENDOR_SHOW_SQL_KEY, Boolean.class, false));
    // Defaults to POSTGRESQL when unset. A value must match a Database constant exactly, including
    // case, or valueOf throws IllegalArgumentException.
    jpaVendorAdapter.setDatabase(Database.valueOf(environment.getProperty(DATASOURCE_VENDOR_DATABASE_KEY, Database.POSTGRESQL.name())));

    return jpaVendorAdapter;
  }

  /**
   * Sets the PersistenceProvider.
   * 
   * @return - The PersistenceProvider
   */
  @Bean
  public PersistenceProvider persistenceProvider() { // NOSONAR
    return new HibernatePersistenceProvider();
  }

  /**
   * Bean of JPA properties that are used at WX.
   * 
   * @param environment application properties
   * @return - Properties that are used at WX.
   */
  @Bean(name = JPA_PROPERTIES)
  public Properties wxJpaProperties(Environment environment) {
    Properties properties = new Properties();
    fillDynamicProperties(environment, properties);
    return properties;
  }

  /**
   * Fill properties with all datasource.jpa.properties.
   * 
   * @param env application environment
   * @param properties to be filled with datasource.jpa.properties
   */
  void fillDynamicProperties(Environment env, Properties properties) {
    // Only works when the Environment is an AbstractEnvironment; any other implementation fails
    // with a ClassCastException. Only MapPropertySource entries are read and other source types
    // are skipped. Sources are met from the highest precedence down, so when a key appears in
    // several sources, the first one met keeps its value, as the environment resolves it.
    for (PropertySource<?> propertySource : ((AbstractEnvironment) env).getPropertySources()) {
      if (propertySource instanceof MapPropertySource) {
        Map<String, Object> sources = ((MapPropertySource) propertySource).getSource();
        for (Map.Entry<String, Object> entry : sources.entrySet()) {
          if (entry.getKey().startsWith(DATASOURCE_JPA_PROPERTIES_KEY)) {
            // Strips the prefix, so "datasource.jpa.properties.hibernate.format_sql" becomes
            // "hibernate.format_sql".
            String key = entry.getKey().substring(DATASOURCE_JPA_PROPERTIES_KEY.length());
            properties.putIfAbsent(key, entry.getValue().toString());
          }
        }
      }
    }
  }

  static final String DATASOURCE_VENDOR_DATABASE_PLATFORM_KEY = "datasource.vendor.database.platform";
  static final String DATASOURCE_VENDOR_GENERATE_DDL_KEY      = "datasource.vendor.generate.ddl";
  static final String DATASOURCE_VENDOR_SHOW_SQL_KEY          = "datasource.vendor.show.sql";
  static final String DATASOURCE_VENDOR_DATABASE_KEY          = "datasource.vendor.database";
  /**
   * The trailing dot belongs to the prefix, so stripped keys never start with a dot.
   */
  static final String DATASOURCE_JPA_PROPERTIES_KEY           = "datasource.jpa.properties.";
}
