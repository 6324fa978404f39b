package com.lanraria.ui.view.web;

/**
 * Carries the response text that could not be parsed.
 */
public class ParseException extends RuntimeException {

    public String response;

    ParseException(String responseToStore){
        response = responseToStore;
    }

}
