/*
 * Stand-in for the platform's multi-language text: one text, no translations.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class LocaleString implements ILocaleString, Serializable {
    private static final long serialVersionUID = 1L;

    private final String text;

    public LocaleString(String text) {
        this.text = text;
    }

    @Override
    public String getLocaleValue() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
