// Stand-in for the kd.bos host: a multi-language text, reduced to one text
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.Objects;

public class LocaleString implements Serializable {
    private String localeValue;

    public LocaleString() { }

    public LocaleString(String text) { this.localeValue = text; }

    public String getLocaleValue() { return localeValue; }

    public void setLocaleValue(String localeValue) { this.localeValue = localeValue; }

    @Override
    public String toString() { return localeValue; }

    @Override
    public boolean equals(Object o) { return o instanceof LocaleString && Objects.equals(localeValue, ((LocaleString) o).localeValue); }

    @Override
    public int hashCode() { return Objects.hashCode(localeValue); }
}
