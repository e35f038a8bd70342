package renretia.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AttributeUtilsTest {

    @Test
    public void namedKeyThenStarListsEachPairOnce() {

        List<KeyValuePair<String, String>> master = Arrays.asList(
                new KeyValuePair<>("title", "A title"),
                new KeyValuePair<>("author", "Ann"),
                new KeyValuePair<>("hidden", "secret"));

        List<KeyValuePair<String, String>> named =
                new AttributeUtils<String>().namedListFromCollection("title,*,-hidden", master);

        assertEquals(Arrays.asList(new KeyValuePair<>("title", "A title"), new KeyValuePair<>("author", "Ann")), named);
    }

}
