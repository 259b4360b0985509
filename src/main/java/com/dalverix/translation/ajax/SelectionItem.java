package com.dalverix.translation.ajax;

/**
 * One option of a selection list, written as {"value": ..., "text": ...} by Jackson.
 */
public class SelectionItem {
    private final String value;
    private final String text;

    public SelectionItem(String value, String text) {
        this.value = value;
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public String getText() {
        return text;
    }
}
