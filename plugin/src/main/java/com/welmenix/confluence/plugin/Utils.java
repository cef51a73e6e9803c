package com.welmenix.confluence.plugin;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class Utils {

    private Utils() {
        throw new IllegalStateException("Utility class");
    }
    
    /* Generic method to map from Json to class */
    public static <T> T mapToClass(String sJson, Class<T> aClass)
            throws IOException {
        // use Jackson library to map the json string to an instance of the given class
        ObjectMapper mapper = new ObjectMapper();
        return mapper.readValue(sJson, aClass);
    }

}
