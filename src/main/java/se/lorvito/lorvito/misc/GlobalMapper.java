package se.lorvito.lorvito.misc;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * One ObjectMapper for the whole app; fields the app does not know are skipped.
 */
public class GlobalMapper {
    private static ObjectMapper instance;

    public static synchronized ObjectMapper getInstance() {
        if (instance == null) {
            instance = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        }
        return instance;
    }
}
