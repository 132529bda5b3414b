/*
 * Checks through reflection that the entries list, declared on LowerCaseStringList, of the
 * TextualExtensions singleton holds txt and sql.
 */
package cn.milerio.networktestlibrary.ftp.extensions;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;

public class TextualExtensionsTest {

  @Test
  public void fillsItsListFromTheResource() throws Exception {
    Field entries = LowerCaseStringList.class.getDeclaredField("entries");
    // Lets the test read entries despite its access modifier.
    entries.setAccessible(true);
    List<?> list = (List<?>) entries.get(TextualExtensions.getInstance());
    assertTrue(list.contains("txt"));
    assertTrue(list.contains("sql"));
  }
}
