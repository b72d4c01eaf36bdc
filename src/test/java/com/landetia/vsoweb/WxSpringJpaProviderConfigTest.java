/*
 * Tests WxSpringJpaProviderConfig by starting a fresh Spring context on it, with chosen properties
 * placed in its environment. Each test reads the beans of that context: the vendor adapter's
 * property map, the persistence provider and the map stored under JPA_PROPERTIES. The tests fix
 * how vendor keys become Hibernate settings, what happens when they are unset or invalid, and
 * which prefixed keys reach the JPA properties.
 */
package com.landetia.vsoweb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import javax.persistence.spi.PersistenceProvider;

import org.hibernate.dialect.H2Dialect;
import org.hibernate.jpa.HibernatePersistenceProvider;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.CompositePropertySource;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.orm.jpa.JpaVendorAdapter;

class WxSpringJpaProviderConfigTest {

  /**
   * Full key under the prefix; the JPA properties bean is expected to hold it as plain
   * hibernate.format_sql.
   */
  private static final String FORMAT_SQL = "datasource.jpa.properties.hibernate.format_sql";

  /** Starts a context on the configuration, with the given properties first and other sources last. */
  private static AnnotationConfigApplicationContext start(Map<String, Object> properties,
      PropertySource<?>... lowerSources) {
    // Sources must be added before refresh, because the beans read the environment while refresh
    // creates them.
    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    // addFirst makes these test values outrank the system and environment sources, while addLast
    // puts the extra sources below everything.
    context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", properties));
    for (PropertySource<?> source : lowerSources) {
      context.getEnvironment().getPropertySources().addLast(source);
    }
    context.register(WxSpringJpaProviderConfig.class);
    // An invalid property value fails here as BeanCreationException, so tests of bad values wrap
    // the whole start call.
    context.refresh();
    return context;
  }

  private static Map<String, ?> vendorMap(Map<String, Object> properties) {
    return start(properties).getBean(JpaVendorAdapter.class).getJpaPropertyMap();
  }

  private static Object jpaProperties(Map<String, Object> properties, PropertySource<?> lowerSource) {
    return start(properties, lowerSource).getBean(WxSpringJpaProviderConfig.JPA_PROPERTIES);
  }

  @Test
  void vendorAdapterIsSetFromVendorKeys() {
    Map<String, ?> jpa = vendorMap(Map.of("datasource.vendor.show.sql", "true",
        "datasource.vendor.generate.ddl", "true", "datasource.vendor.database", "H2"));
    assertEquals("true", jpa.get("hibernate.show_sql"));
    // generate.ddl set to true becomes the update mode of hbm2ddl.auto.
    assertEquals("update", jpa.get("hibernate.hbm2ddl.auto"));
    assertEquals(H2Dialect.class.getName(), jpa.get("hibernate.dialect"));
    assertEquals("my.Dialect",
        vendorMap(Map.of("datasource.vendor.database.platform", "my.Dialect")).get("hibernate.dialect"));
  }

  @Test
  void vendorAdapterDefaultsWhenUnsetAndFailsStartOnBadValues() {
    Map<String, ?> jpa = vendorMap(Map.of());
    // Unset flags leave their keys absent rather than set to false.
    assertFalse(jpa.containsKey("hibernate.show_sql"));
    assertFalse(jpa.containsKey("hibernate.hbm2ddl.auto"));
    assertTrue(jpa.get("hibernate.dialect").toString().contains("PostgreSQL"));
    assertThrows(BeanCreationException.class, () -> vendorMap(Map.of("datasource.vendor.show.sql", "maybe")));
    // The upper-case H2 is accepted but the lower-case postgresql is rejected.
    assertThrows(BeanCreationException.class, () -> vendorMap(Map.of("datasource.vendor.database", "postgresql")));
  }

  @Test
  void persistenceProviderIsHibernates() {
    assertInstanceOf(HibernatePersistenceProvider.class, start(Map.of()).getBean(PersistenceProvider.class));
  }

  @Test
  void jpaPropertiesHoldPrefixedKeysOfMapSourcesStripped() {
    // The prefixed key here sits inside a composite source, and the expected map lacks it, so only
    // direct map sources are read.
    CompositePropertySource notMap = new CompositePropertySource("notMap");
    notMap.addPropertySource(new MapPropertySource("inner", Map.of("datasource.jpa.properties.hibernate.use_sql_comments", "true")));
    assertEquals(Map.of("hibernate.format_sql", "true"),
        jpaProperties(Map.of(FORMAT_SQL, "true", "other.hibernate.format_sql", "false"), notMap));
  }

  @Test
  void jpaPropertiesTakeTheHigherSourcesValue() {
    // The test source, added first, outranks the file source, so true wins over false.
    assertEquals(Map.of("hibernate.format_sql", "true"),
        jpaProperties(Map.of(FORMAT_SQL, "true"), new MapPropertySource("file", Map.of(FORMAT_SQL, "false"))));
  }
}
